/*
 * Gives a null content type for every program, whatever its fields.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.EpgProgramEntity

internal object ProgramItemsNullContentType : Function1<EpgProgramEntity, Long?> {
    override operator fun invoke(item: EpgProgramEntity): Long? = null
}

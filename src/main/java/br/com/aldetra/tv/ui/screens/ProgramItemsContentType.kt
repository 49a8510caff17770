/*
 * Maps a list index to the content type that the given function returns for the program at that
 * index.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.EpgProgramEntity

internal class ProgramItemsContentType(val contentType: Function1<@ParameterName("item") EpgProgramEntity, Any?>, val items: List<EpgProgramEntity>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

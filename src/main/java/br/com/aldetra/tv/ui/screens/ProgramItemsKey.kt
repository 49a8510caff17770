/*
 * Maps an index to the key that the key function gives for the program there.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.EpgProgramEntity

internal class ProgramItemsKey(val key: Function1<EpgProgramEntity, Any>, val items: List<EpgProgramEntity>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}

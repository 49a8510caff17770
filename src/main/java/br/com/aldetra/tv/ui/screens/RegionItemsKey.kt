/*
 * Maps an index to the key of the region code there.
 */
package br.com.aldetra.tv.ui.screens

internal class RegionItemsKey(val key: Function1<String, Any>, val items: List<String>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Maps a list index to the key computed for that element.
 */
package br.com.aldetra.tv.ui.screens

class KeyedItemsThree(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}

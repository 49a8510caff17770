/*
 * Maps a list index to the content type of that element.
 */
package br.com.aldetra.tv.ui.screens

class ContentTypedItemsOne(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

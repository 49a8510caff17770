/*
 * Turns a content-type function on items into a lookup by list index.
 */
package br.com.aldetra.tv.ui.screens

private class HomeScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a lazy list index into its item's content type by applying the supplied function.
 */
package br.com.aldetra.tv.ui.screens

internal class VodItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

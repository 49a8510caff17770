/*
 * Gives the lazy list each index's content type by applying contentType to items[index].
 */
package br.com.aldetra.tv.ui.screens

class CategoryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

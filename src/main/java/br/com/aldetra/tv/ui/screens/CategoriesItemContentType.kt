/*
 * Maps an index to contentType of the list element at that position, for any element type.
 */
package br.com.aldetra.tv.ui.screens

class CategoriesItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}

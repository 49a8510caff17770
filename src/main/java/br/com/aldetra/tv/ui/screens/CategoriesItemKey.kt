/*
 * Maps an index to the key of the list element at that position, for any element type.
 */
package br.com.aldetra.tv.ui.screens

class CategoriesItemKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}

/*
 * Adapts a per-item content-type function to index-based lookup by applying it to the item at that
 * position.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.RawLiveCategoryEntity

class CategoriesScreenContentTypeLookup(
    private val contentType: Function1<RawLiveCategoryEntity, Any?>,
    private val items: List<RawLiveCategoryEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

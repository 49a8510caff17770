/*
 * Adapts a per-item key function to index-based lookup by applying it to items[index].
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.RawLiveCategoryEntity

class CategoriesScreenKeyLookup(
    private val key: Function1<RawLiveCategoryEntity, Any>,
    private val items: List<RawLiveCategoryEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

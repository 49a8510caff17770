/*
 * Turns a per-category key function into an index-based one by reading the captured list at each
 * position.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CustomCategoryEntity

class AdultContentCategoryKey(
    private val key: (CustomCategoryEntity) -> Any?,
    private val items: List<CustomCategoryEntity>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}

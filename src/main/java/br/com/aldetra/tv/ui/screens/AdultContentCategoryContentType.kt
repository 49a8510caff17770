/*
 * Turns a per-category content-type function into an index-based one by reading the captured list
 * at each position.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CustomCategoryEntity

class AdultContentCategoryContentType(
    private val contentType: (CustomCategoryEntity) -> Any?,
    private val items: List<CustomCategoryEntity>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}

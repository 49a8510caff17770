/*
 * Orders items by ascending sortOrder, casting both items to CustomCategoryEntity whatever T is.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CustomCategoryEntity

class CategorySortOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = (a as CustomCategoryEntity)
        .sortOrder.compareTo((b as CustomCategoryEntity).sortOrder)
}

/*
 * Sorts raw live categories by the name the user sees, taking a matching customization's
 * customName over the category's own name.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.State

import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity

import kotlin.comparisons.compareValues

private class CategoryNameComparator(
    private val catCustom: State<List<CategoryCustomizationEntity>>,
) : Comparator<RawLiveCategoryEntity> {
    override fun compare(a: RawLiveCategoryEntity, b: RawLiveCategoryEntity): Int {
        val nameA = catCustom.value.find { it.categoryId == a.categoryId }?.customName ?: a.name
        val nameB = catCustom.value.find { it.categoryId == b.categoryId }?.customName ?: b.name
        // compareValues uses plain String ordering, so uppercase letters sort before lowercase
        // ones.
        return compareValues(nameA, nameB)
    }
}

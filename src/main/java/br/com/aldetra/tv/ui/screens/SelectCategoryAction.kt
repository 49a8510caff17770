package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Holds one category key, so each row's callback selects its own category.
 */
private class SelectCategoryAction(
    private val key: String,
    private val category: MutableState<String>,
    private val focusedChannelId: MutableState<String>,
    private val showCategories: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectCategory(category, focusedChannelId, showCategories, pendingListFocus, key)
    }
}

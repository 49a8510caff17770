package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Closes the category panel and returns to the channel list, with focus pending there.
 */
private class CloseCategoriesAction(
    private val showCategories: MutableState<Boolean>,
    private val pendingListFocus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeCategoriesToList(showCategories, pendingListFocus)
    }
}

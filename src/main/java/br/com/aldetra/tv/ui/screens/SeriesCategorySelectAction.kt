/*
 * Wraps the selection of one series category as a no-argument callback. Invoking it passes
 * requestCategory that category's id together with the locked-category set and the screen state
 * holders it was built with. Each holder is a MutableState shared with the screen, so any writes
 * requestCategory makes through them are seen by the composables that read those states. The
 * category id goes last, after all the state.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.database.SeriesCategoryEntity

private class SeriesCategorySelectAction(
    private val c: SeriesCategoryEntity,
    private val lockedCategoryIds: Set<String>,
    private val pendingProtectedCategory: MutableState<String?>,
    private val category: MutableState<String>,
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>,
    private val categoryTransitionReady: MutableState<Boolean>,
    private val focusedItemId: MutableState<String?>,
    private val pendingScrollTop: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        requestCategory(
            lockedCategoryIds,
            pendingProtectedCategory,
            category,
            panel,
            pendingListFocus,
            categoryTransitionReady,
            focusedItemId,
            pendingScrollTop,
            c.categoryId
        )
    }
}

/*
 * Packs a jump to one letter as a no-argument callback. Invoking it passes jumpToLetter the
 * visible series list, the coroutine scope, the list state and the focus and panel state holders,
 * followed by the captured letter. The holders are shared with the screen, so any change made
 * through them is seen there.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.database.SeriesItemEntity

import kotlinx.coroutines.CoroutineScope

private class SeriesJumpToLetterAction(
    private val letter: String,
    private val visible: List<SeriesItemEntity>,
    private val scope: CoroutineScope,
    private val focusedItemId: MutableState<String?>,
    private val listState: LazyListState,
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        jumpToLetter(
            visible,
            scope,
            focusedItemId,
            listState,
            panel,
            pendingListFocus,
            letter
        )
    }
}

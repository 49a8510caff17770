/*
 * Stores the series id, the list's first visible index and scroll offset, and a restoreAfterDetail
 * flag in shared state. Then it navigates to that series' detail route.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.Routes

internal class SeriesOpenDetailAction(
    private val series: SeriesItemEntity,
    private val listState: LazyListState,
    private val nav: NavHostController,
    private val focusedItemId: MutableState<String?>,
    private val savedListIndex: MutableIntState,
    private val savedListOffset: MutableIntState,
    private val restoreAfterDetail: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * The saves come before navigate, so they read the list position of the screen being left. For
     * example, first visible item 12 scrolled by 40 px stores 12 and 40.
     */
    override fun invoke() {
        focusedItemId.value = series.id
        savedListIndex.intValue = listState.firstVisibleItemIndex
        savedListOffset.intValue = listState.firstVisibleItemScrollOffset
        restoreAfterDetail.value = true
        nav.navigate(Routes.seriesDetail(series.id))
    }
}

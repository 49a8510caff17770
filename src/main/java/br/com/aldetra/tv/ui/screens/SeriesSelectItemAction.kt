/*
 * Marks one series as the focused item by its id and sets the list-focused flag. Both values live
 * in state shared with the screen.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.database.SeriesItemEntity

internal class SeriesSelectItemAction(
    private val series: SeriesItemEntity,
    private val focusedItemId: MutableState<String?>,
    private val listFocused: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        focusedItemId.value = series.id
        listFocused.value = true
    }
}

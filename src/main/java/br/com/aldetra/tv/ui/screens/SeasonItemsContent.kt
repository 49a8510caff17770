/*
 * Draws one season button per list index. A button is selected when the shared seasonState equals
 * its season number, and clicking it writes that number into seasonState.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import br.com.aldetra.tv.ui.components.FocusButton

internal class SeasonItemsContent(
    private val items: List<Any?>,
    private val seasonState: MutableIntState
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Items are typed Any?, so a null or non-Int entry makes this cast throw.
        val season = items[index] as Int
        FocusButton(
            label = "Temporada $season",
            selected = seasonState.intValue == season,
            onClick = {
                seasonState.intValue = season
            }
        )
    }
}

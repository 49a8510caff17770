/*
 * Handles back from the series list. It clears the list-focused flag and then shows the letters
 * panel.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class SeriesListBackAction(
    private val listFocused: MutableState<Boolean>,
    private val panel: MutableState<CatalogSidePanel>
) : Function0<Unit> {
    override fun invoke() {
        listFocused.value = false
        panel.value = CatalogSidePanel.LETTERS
    }
}

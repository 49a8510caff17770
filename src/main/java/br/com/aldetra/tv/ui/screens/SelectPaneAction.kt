/*
 * Click handler that makes its pane the selected settings pane by writing the shared state.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectPaneAction(
    private val pane: SettingsPane,
    private val selected: MutableState<SettingsPane>,
) : () -> Unit {
    override fun invoke() {
        selected.value = pane
    }
}

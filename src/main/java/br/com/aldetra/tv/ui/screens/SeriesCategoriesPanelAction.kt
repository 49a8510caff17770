/*
 * Sets the shared side-panel state to the categories panel when invoked.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

private class SeriesCategoriesPanelAction(
    private val panel: MutableState<CatalogSidePanel>
) : Function0<Unit> {
    override fun invoke() {
        panel.value = CatalogSidePanel.CATEGORIES
    }
}

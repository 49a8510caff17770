/*
 * Wraps returnToList as a no-argument callback. Invoking it passes the shared panel and
 * pending-list-focus holders.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

private class SeriesReturnToListAction(
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        returnToList(
            panel,
            pendingListFocus
        )
    }
}

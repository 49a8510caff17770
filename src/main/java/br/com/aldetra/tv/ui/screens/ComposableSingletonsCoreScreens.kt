/*
 * Two fixed pieces of text: a title slot for confirming server removal, and an empty-state message
 * for the Minha TV category that points the user to sync or to Settings.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import br.com.aldetra.tv.ui.theme.AppColors

internal val removeServerDialogTitle: @Composable () -> Unit = {
    Text("Remover servidor?")
}
internal val emptyMyTvMessage: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "A categoria Minha TV está vazia. Sincronize ou ajuste a grade em Configurações.",
        color = AppColors.textSecondary,
    )
}

/*
 * Fixed labels and a spacer for editor lists and option pickers, held as top-level values so every
 * caller shares one lambda instance.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.ui.theme.AppColors

internal val automaticOptionLabel: @Composable () -> Unit = {
    Text(
        text = "Automático", color = AppColors.textPrimary,
    )
}

/**
 * Label asking where to add an item; its 13dp top and 4dp end padding are its only spacing.
 */
internal val addToLabelItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Adicionar em:",
        modifier = Modifier.padding(top = 13.dp, end = 4.dp),
        color = AppColors.textSecondary
    )
}
/**
 * A blank 24dp item, usable as trailing space in a lazy list.
 */
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

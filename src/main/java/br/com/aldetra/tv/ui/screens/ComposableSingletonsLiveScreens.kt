/*
 * The live TV category heading and the title for a blocked-content dialog, kept as shared
 * composable lambdas.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.ui.theme.AppColors

/**
 * Same text, colour, typography and 8dp padding as the movie and series category headers, but kept
 * as a separate copy.
 */
internal val liveCategoriesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Categorias", color = AppColors.textSecondary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(8.dp)
    )
}
internal val blockedContentTitle: @Composable () -> Unit = {
    Text("Conteúdo bloqueado")
}

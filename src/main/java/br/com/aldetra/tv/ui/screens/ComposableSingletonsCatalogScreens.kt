/*
 * Fixed header lambdas for the movie and series lists, each passed as the body of a LazyItemScope
 * item. The movie and series pairs match in text and styling, so a change to the look has to be
 * made in both copies.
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
 * Heading above the category list: titleMedium with 8dp padding, one step larger than the A-Z
 * header.
 */
internal val movieCategoriesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Categorias", color = AppColors.textSecondary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(8.dp)
    )
}
/**
 * Heading for the alphabetical section, drawn smaller (labelLarge, 6dp padding) than the
 * categories heading.
 */
internal val movieAzHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "A-Z", color = AppColors.textSecondary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(6.dp)
    )
}

internal val seriesCategoriesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Categorias", color = AppColors.textSecondary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(8.dp)
    )
}
internal val seriesAzHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "A-Z", color = AppColors.textSecondary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(6.dp)
    )
}

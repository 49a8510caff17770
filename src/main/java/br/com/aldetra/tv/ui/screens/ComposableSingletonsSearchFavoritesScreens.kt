/*
 * Wraps SectionTitle in four LazyItemScope lambdas, one for each result group: TV, movies, series
 * and programme guide. A list can add each heading as its own item.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import br.com.aldetra.tv.ui.components.SectionTitle

internal val tvSectionTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "TV")
}
internal val moviesSectionTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "Filmes")
}
internal val seriesSectionTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "Séries")
}
internal val programmeSectionTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(title = "Programação")
}

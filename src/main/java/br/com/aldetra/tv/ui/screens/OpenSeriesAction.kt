/*
 * A click handler tied to one series; calling it navigates to that series' detail route by its id.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.Routes

internal class OpenSeriesAction(
    private val nav: NavHostController,
    private val series: SeriesItemEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.seriesDetail(series.id))
    }
}

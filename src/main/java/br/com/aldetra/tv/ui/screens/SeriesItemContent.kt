/*
 * Renders one series entry of a lazy list as a poster card with the genre as its subtitle.
 * Clicking the card opens that series.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.ui.components.TvCard

internal class SeriesItemContent(
    private val items: List<Any?>,
    private val posterCard: Dp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each element at this index must be a SeriesItemEntity.
        val s = items[index] as SeriesItemEntity
        // The card is posterCard wide with a 2:3 image that is fitted over a backdrop. The
        // OpenSeriesAction is remembered and is recreated only when nav or the series changes.
        TvCard(s.name, s.genre, s.cover, Modifier.width(posterCard), 2f / 3f, contentScale = ContentScale.Fit, backdrop = true, onClick = remember(nav, s) { OpenSeriesAction(nav, s) })
    }
}

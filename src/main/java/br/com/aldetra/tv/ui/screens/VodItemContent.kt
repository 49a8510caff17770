/*
 * Renders one movie entry of a lazy list as a poster card that opens that movie on click.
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

import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.components.TvCard

internal class VodItemContent(
    private val items: List<Any?>,
    private val posterCard: Dp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each element at this index must be a VodItemEntity.
        val vod = items[index] as VodItemEntity
        TvCard(
            title = vod.name,
            subtitle = listOfNotNull(vod.year, vod.rating).joinToString(" · "),
            imageUrl = vod.streamIcon,
            modifier = Modifier.width(posterCard),
            imageRatio = 2f / 3f,
            contentScale = ContentScale.Fit,
            backdrop = true,
            onClick = remember(nav, vod) { OpenMovieAction(nav, vod) },
        )
    }
}

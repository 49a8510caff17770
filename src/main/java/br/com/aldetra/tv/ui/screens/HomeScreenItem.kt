/*
 * Shows one watch-history entry as a TvCard in the home screen's lazy list. It looks up the latest
 * artwork from the library and the in-memory lists, and sizes the card by entry type. A click
 * opens the matching player route.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.TvCard

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun LazyItemScope.HomeScreenItem(
    items: List<WatchHistoryEntity>,
    idx: Int,
    customById: Map<String, ChannelCustomizationEntity>,
    virtualMyTvChannels: State<List<CanonicalChannelEntity>>,
    live: State<List<CanonicalChannelEntity>>,
    movies: State<List<VodItemEntity>>,
    vm: AppViewModel,
    posterCard: Dp,
    liveCard: Dp,
    nav: NavHostController,
    myTvMembership: List<String>,
    myTvKey: String?,
    seriesList: State<List<SeriesItemEntity>>
) {
    val h = items[idx]
    // Starts with the stored history image. The lookup runs again when the entry id, the live,
    // virtual or movie lists, the series list or the customizations change, because those are its
    // keys.
    val imageUrl by produceState(initialValue = h.imageUrl, h.id, Triple(live.value, virtualMyTvChannels.value, movies.value), Pair(seriesList.value, customById)) {
        // For LIVE, a custom logo comes first, then the virtual My TV channel logo, then the
        // regular live logo, then the stored image; unknown types keep the stored image.
        value = when (h.type) {
            "EPISODE" -> {
                // Prefers the series cover, then the episode image.
                val episode = vm.container.library.episode(h.itemId)
                // A missing episode or series gives null here, so the chain falls back until it
                // reaches the history image.
                val series = episode?.let { vm.container.library.seriesItem(it.seriesId) }
                series?.cover ?: episode?.imageUrl ?: h.imageUrl
            }
            "VOD" -> movies.value.firstOrNull { it.id == h.itemId }?.streamIcon ?: h.imageUrl
            "LIVE" -> customById[h.itemId]?.customLogoUrl
                ?: virtualMyTvChannels.value.firstOrNull { it.id == h.itemId }?.logoUrl
                ?: live.value.firstOrNull { it.id == h.itemId }?.logoUrl
                ?: h.imageUrl
            else -> h.imageUrl
        }
    }
    // Movies and episodes get the poster width and a 2:3 ratio; every other type gets the live
    // width and 16:9.
    val isPoster = h.type == "VOD" || h.type == "EPISODE"
    val typeLabel = when (h.type) {
        "LIVE" -> "TV ao vivo"
        "EPISODE" -> "Série"
        "VOD" -> "Filme"
        else -> h.type
    }
    // A click on an unknown type does nothing. A live channel passes myTvKey only when its id is
    // in myTvMembership, and null otherwise.
    TvCard(
        title = h.title,
        subtitle = typeLabel,
        imageUrl = imageUrl,
        modifier = Modifier.width(if (isPoster) posterCard else liveCard),
        imageRatio = if (isPoster) 2f / 3f else 16f / 9f,
        null,
        contentScale = ContentScale.Fit,
        backdrop = true,
        onClick = {
            when (h.type) {
                "EPISODE" -> nav.navigate(Routes.episodePlayer(h.itemId))
                "VOD" -> nav.navigate(Routes.vodPlayer(h.itemId))
                "LIVE" -> nav.navigate(Routes.player(h.itemId, if (h.itemId in myTvMembership) myTvKey else null))
            }
        }
    )
}

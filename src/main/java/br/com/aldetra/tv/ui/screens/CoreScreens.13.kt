package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes

// Navigation actions and the home screen's list rows.

private fun LazyListScope.addRecentHistoryRow(
    history: List<WatchHistoryEntity>,
    itemWidth: Dp,
    logoLookup: Map<String, String>,
    liveLookup: List<CanonicalChannelEntity>,
    vodLookup: List<VodItemEntity>,
    seriesLookup: List<SeriesItemEntity>,
    model: AppViewModel,
    controller: NavHostController,
    liveCategories: List<String>,
    activeServerId: String,
    resolveContentHistory: (WatchHistoryEntity) -> Unit
) {
    // Shows at most the first 12 entries, in list order. Keys are the history row ids, and Compose
    // requires keys to be unique within the list, so a repeated id throws.
    items(
        items = history.take(12),
        key = ::watchHistoryKey
    ) { item ->
        val logo = when {
            // The logo is picked by media type: first the catalogue row whose numeric id matches,
            // then the lowercased title in logoLookup. itemId must parse as a Long, or toLong()
            // throws NumberFormatException.
            item.mediaType in seriesMediaTypes -> seriesLookup.firstOrNull { it.id == item.itemId.toLong() }?.logo ?: logoLookup[item.title.lowercase()]
            item.mediaType in vodMediaTypes -> vodLookup.firstOrNull { it.id == item.itemId.toLong() }?.logo ?: logoLookup[item.title.lowercase()]
            else -> liveLookup.firstOrNull { it.id == item.itemId.toLong() }?.logo ?: logoLookup[item.title.lowercase()]
        }
        MediaTile(
            logo = logo,
            title = item.title,
            width = itemWidth,
            height = 64.dp,
            onClick = { resolveContentHistory(item) },
            onLongPress = null
        )
    }
}

private fun watchHistoryKey(item: WatchHistoryEntity): Any = item.id

private fun NavHostController.navigateToPlayer(channel: CanonicalChannelEntity, activeServerId: String) {
    // The player route carries both the canonical channel id and the active server id.
    navigate(Routes.player(channel.id, activeServerId))
}

private fun NavHostController.navigateToChannelEditor(channel: CanonicalChannelEntity) {
    navigate(Routes.channelEditor(channel.id))
}

private fun NavHostController.navigateToLive() {
    navigate("live")
}

private fun NavHostController.navigateToGuide() {
    navigate("guide")
}

private fun NavHostController.navigateToSearch() {
    navigate("search")
}

private fun LazyListScope.addVodRow(
    items: List<VodItemEntity>,
    itemWidth: Dp,
    controller: NavHostController
) {
    // Caps the row at 18 tiles. Item ids double as lazy-list keys, so they must be unique within
    // the list.
    items(
        items = items.take(18),
        key = ::vodItemKey
    ) { item ->
        MediaTile(
            logo = item.logo,
            title = item.title,
            width = itemWidth,
            height = 64.dp,
            onClick = { controller.navigate(Routes.vodDetails(item.id)) },
            onLongPress = null
        )
    }
}

private fun LazyListScope.addSeriesRow(
    items: List<SeriesItemEntity>,
    itemWidth: Dp,
    controller: NavHostController
) {
    // Same 18-tile cap and key rule as the VOD row.
    items(
        items = items.take(18),
        key = ::seriesItemKey
    ) { item ->
        MediaTile(
            logo = item.logo,
            title = item.title,
            width = itemWidth,
            height = 64.dp,
            onClick = { controller.navigate(Routes.seriesDetails(item.id)) },
            onLongPress = null
        )
    }
}

private fun vodItemKey(item: VodItemEntity): Any = item.id

private fun seriesItemKey(item: SeriesItemEntity): Any = item.id

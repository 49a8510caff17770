package br.com.aldetra.tv.ui

import android.net.Uri
import androidx.navigation.NavHostController

/**
 * Routes of the NavHost in SmartIPTVApp.kt that carry arguments. Ids hold ':' and may hold '/',
 * so each is encoded for the path; the NavHost decodes the arguments again.
 */
object Routes {
    private fun arg(value: String) = Uri.encode(value)

    /** Without a category key the player zaps through all channels. */
    fun player(channelId: String, categoryKey: String?) =
        if (categoryKey == null) "player/${arg(channelId)}" else "player/${arg(channelId)}/category/${arg(categoryKey)}"

    fun region(serverId: String) = "region/${arg(serverId)}"
    fun sync(serverId: String?) = "sync/${arg(serverId.orEmpty())}"
    fun movie(itemId: String) = "movie/${arg(itemId)}"
    fun vodPlayer(itemId: String, restart: Boolean = false) = "vod-player/${arg(itemId)}?restart=$restart"
    fun seriesDetail(itemId: String) = "series-detail/${arg(itemId)}"
    fun episodePlayer(itemId: String) = "episode-player/${arg(itemId)}"
    fun channelEditor(channelId: String) = "channel-editor/${arg(channelId)}"
    fun merge(channelId: String) = "merge/${arg(channelId)}"
    fun variantTest(variantId: Long) = "variant-test/$variantId"
    fun variantMove(variantId: Long) = "variant-move/$variantId"
    fun categoryEditor(type: String, categoryId: String) = "category-editor/${arg(type)}/${arg(categoryId)}"
}

/**
 * Clears the whole back stack, including the start destination, so Back cannot return to earlier
 * screens; launchSingleTop avoids stacking a duplicate of the route.
 */
fun NavHostController.resetTo(route: String) {
    navigate(route) {
        popUpTo(graph.startDestinationId) { inclusive = true }
        launchSingleTop = true
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel

// Wires the view model's flows into filtered lists (hidden and blocked content, my-tv, history)
// and lays out the home screen.
@Composable
fun HomeScreen(vm: AppViewModel, nav: NavHostController) {
    val liveCol by vm.live.collectAsStateWithLifecycle()
    val myTvCanonical by vm.myTvChannels.collectAsStateWithLifecycle()
    val moviesCol by vm.movies.collectAsStateWithLifecycle()
    val seriesCol by vm.series.collectAsStateWithLifecycle()
    val historyCol by vm.history.collectAsStateWithLifecycle()
    val customCol by vm.customCategories.collectAsStateWithLifecycle()
    val customizationsCol by vm.channelCustomizations.collectAsStateWithLifecycle()
    val categoryCustomizationsCol by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val technicalState by vm.technical.collectAsStateWithLifecycle()
    val activeColState by vm.activeServer.collectAsStateWithLifecycle()
    val blockedLiveChannelsCol by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedLiveCategoriesCol by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val blockedCustomCategoriesCol by vm.blockedCustomCategories.collectAsStateWithLifecycle()
    val blockedVodCategoriesCol by vm.blockedVodCategories.collectAsStateWithLifecycle()
    val blockedSeriesCategoriesCol by vm.blockedSeriesCategories.collectAsStateWithLifecycle()

    val myTvGroup = remember(customCol) {
        // The first custom category whose id ends in ":my-tv" is treated as the My TV group; any
        // others are ignored.
        customCol.firstOrNull { it.id.endsWith(":my-tv") }
    }
    // A group with id "g:my-tv" gives "custom:g:my-tv".
    val myTvGroupId = myTvGroup?.let { "custom:${it.id}" }
    val myTvChannels = myTvCanonical
    val myTvChannelIds = remember(myTvChannels) { myTvChannels.map { it.id } }
    val activeServer = activeColState
    val technicalSettings = technicalState
    val hideBlockedContentEnabled = technicalSettings.hideBlockedContent
    // Blocked keys are stored as "serverId:categoryId"; only the active server's keys survive,
    // with the prefix stripped. With active server "s1", "s1:42" becomes "42" and "s2:42" is
    // dropped. Nothing is hidden unless the setting is on and a PIN exists.
    val hiddenLiveCategoryIds = remember(blockedLiveCategoriesCol, activeServer?.id, hideBlockedContentEnabled) {
        if (!hideBlockedContentEnabled || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${activeServer.id}:"
            blockedLiveCategoriesCol.mapNotNull { key ->
                if (key.startsWith(prefix)) key.removePrefix(prefix) else null
            }.toSet()
        }
    }
    val hiddenVodCategoryIds = remember(blockedVodCategoriesCol, activeServer?.id, hideBlockedContentEnabled) {
        if (!hideBlockedContentEnabled || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${activeServer.id}:"
            blockedVodCategoriesCol.mapNotNull { key ->
                if (key.startsWith(prefix)) key.removePrefix(prefix) else null
            }.toSet()
        }
    }
    val hiddenSeriesCategoryIds = remember(blockedSeriesCategoriesCol, activeServer?.id, hideBlockedContentEnabled) {
        if (!hideBlockedContentEnabled || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${activeServer.id}:"
            blockedSeriesCategoriesCol.mapNotNull { key ->
                if (key.startsWith(prefix)) key.removePrefix(prefix) else null
            }.toSet()
        }
    }
    val blockedCustomCategoryIds = blockedCustomCategoriesCol
    // Unlike the per-server sets above, this compares the raw group id with the blocked custom
    // category set.
    val myTvHiddenByParentalFilter = hideBlockedContentEnabled &&
        vm.container.pinManager.hasPin() &&
        myTvGroup?.id in blockedCustomCategoryIds
    val continueWatching = historyCol
    val channelOverrides = customizationsCol
    val blockedLiveChannelIds = blockedLiveChannelsCol
    val liveChannels = remember(myTvChannels, channelOverrides, myTvGroupId, blockedLiveChannelIds, myTvHiddenByParentalFilter, technicalSettings.hideBlockedContent) {
        // No My TV group, a hidden group or a parentally blocked group all yield an empty row.
        if (myTvGroupId == null || myTvGroup?.hidden == true || myTvHiddenByParentalFilter) emptyList() else {
            val base = myTvChannels
            base.filter { channel ->
                val override = channelOverrides.find { it.logicalChannelId == channel.id }
                // Blocked channels are hidden only when the setting is on and a PIN exists.
                val visibleByLock = !technicalSettings.hideBlockedContent || !vm.container.pinManager.hasPin() || channel.id !in blockedLiveChannelIds
                // A channel with no override stays visible.
                override?.hidden != true && visibleByLock
            }
        }
    }
    // Movies with a null category are never in the hidden set, so they stay visible.
    val movies = remember(moviesCol, hiddenVodCategoryIds, technicalSettings.hideBlockedContent) {
        if (!technicalSettings.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            moviesCol
        } else {
            moviesCol.filter { it.categoryId !in hiddenVodCategoryIds }
        }
    }
    val series = remember(seriesCol, hiddenSeriesCategoryIds, technicalSettings.hideBlockedContent) {
        if (!technicalSettings.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            seriesCol
        } else {
            seriesCol.filter { it.categoryId !in hiddenSeriesCategoryIds }
        }
    }
    // Drops history entries whose channel, movie or series is blocked, hidden or no longer present.
    val filteredContinueWatching by produceState(
        initialValue = continueWatching,
        continueWatching,
        technicalSettings.hideBlockedContent,
        blockedLiveChannelIds,
        hiddenLiveCategoryIds,
        hiddenVodCategoryIds,
        hiddenSeriesCategoryIds,
        myTvChannels
    ) {
        // Without the setting or a PIN, the full history is shown unfiltered.
        value = if (!technicalState.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            historyCol
        } else {
            historyCol.filter { entry ->
                when (entry.type) {
                    "LIVE" -> {
                        // A My TV channel is checked only against the blocked channel ids, never a
                        // category; any other live entry is dropped when its channel is gone or
                        // its original category is hidden.
                        val virtualChannel = myTvCanonical.find { it.id == entry.itemId }
                        if (virtualChannel != null) {
                            virtualChannel.id !in blockedLiveChannelsCol
                        } else {
                            val channel = liveCol.find { it.id == entry.itemId }
                            channel != null && channel.id !in blockedLiveChannelsCol && channel.originalCategoryId !in hiddenLiveCategoryIds
                        }
                    }
                    "VOD" -> {
                        // A movie no longer in the list drops the entry; one with no category is
                        // always kept.
                        val movie = moviesCol.find { it.id == entry.itemId } ?: return@filter false
                        movie.categoryId == null || movie.categoryId !in hiddenVodCategoryIds
                    }
                    "EPISODE" -> {
                        // The entry is dropped if either the episode or its series can't be found.
                        val episode = vm.container.library.episode(entry.itemId) ?: return@filter false
                        val seriesItem = vm.container.library.seriesItem(episode.seriesId) ?: return@filter false
                        seriesItem.categoryId == null || seriesItem.categoryId !in hiddenSeriesCategoryIds
                    }
                    else -> true
                }
            }
        }
    }

    // If several overrides share a logical channel id, associateBy keeps the last one.
    val overridesById = remember(channelOverrides) { channelOverrides.associateBy { it.logicalChannelId } }
    Column(Modifier.fillMaxSize()) {
        MainNav(nav, "home")
        BoxWithConstraints(Modifier.fillMaxSize()) {
            homeScreenContent(
                vm = vm, nav = nav,
                myTvGroupId = myTvGroupId,
                myTvChannelIds = myTvChannelIds, myTvChannels = myTvChannels,
                liveChannels = liveChannels, movies = movies, series = series,
                allLiveChannels = liveCol, allMovies = moviesCol, allSeries = seriesCol,
                continueWatching = filteredContinueWatching,
                overridesById = overridesById
            )
        }
    }
}

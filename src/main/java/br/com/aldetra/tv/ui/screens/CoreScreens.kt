package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.resetTo
import kotlinx.coroutines.flow.first

@Composable
fun BootstrapScreen(vm: AppViewModel, nav: NavHostController) {
    LoadingState("Abrindo biblioteca...")
    LaunchedEffect(Unit) {
        val servers = vm.container.database.serverDao().allNow()
        if (servers.isEmpty()) {
            nav.resetTo("servers")
            return@LaunchedEffect
        }
        // If no server is active, the first one is used and activated before the remaining
        // lookups.
        val activeServer = servers.firstOrNull { it.isActive } ?: servers.first()
        if (!activeServer.isActive) vm.activateServer(activeServer.id)
        val technical = vm.container.settings.technical.first()
        val profileId = when (technical.startupDestination) {
            StartupDestination.HOME -> { nav.resetTo("home"); return@LaunchedEffect }
            StartupDestination.LIVE -> { nav.resetTo("live"); return@LaunchedEffect }
            // Only this branch falls through to the last-channel logic; the others navigate and
            // return.
            StartupDestination.LAST_CHANNEL -> vm.container.library.activeProfileId()
        }
        val lastChannelId = vm.container.library.lastLiveChannelId(profileId, activeServer.id)
        if (lastChannelId == null) {
            nav.resetTo("live")
            return@LaunchedEffect
        }
        // Only channels from the "my TV" list carry a custom context into the player
        val contextId = if (vm.container.library.isMyTvChannel(lastChannelId)) "custom:$profileId:my-tv" else null
        // Short-circuits, so block keys are only looked up when hiding is on and a PIN is set.
        val blocked = technical.hideBlockedContent &&
            vm.container.pinManager.hasPin() &&
            vm.container.library.liveBlockKeys(profileId, lastChannelId, contextId).isNotEmpty()
        // Live is reset as the base so leaving the player returns there; a blocked last channel
        // stops on live and is never opened.
        nav.resetTo("live")
        if (!blocked) nav.navigate(Routes.player(lastChannelId, contextId)) { launchSingleTop = true }
    }
}

@Composable
fun ProfileSelectScreen(vm: AppViewModel, nav: NavHostController) {
    val profilesState = vm.profiles.collectAsStateWithLifecycle()
    
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        profileSelectContent(profilesState, vm, nav, this)
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

@Composable private fun SyncError(state: OperationState, model: AppViewModel, scope: String, controller: NavHostController) {
    Column(Modifier.padding(horizontal = 30.dp, vertical = 26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Sincronização interrompida", style = MaterialTheme.typography.headlineLarge, color = AppColors.error)
        // The cast throws unless the caller passes an OperationState.Error, so this screen must
        // only be shown for that state.
        Spacer(Modifier.height(12.dp)); Text((state as OperationState.Error).message, style = MaterialTheme.typography.bodyLarge, color = AppColors.textPrimary)
        Spacer(Modifier.height(8.dp)); Text("Os dados já salvos foram preservados. O diagnóstico registra a etapa e o erro técnico.", color = AppColors.textSecondary)
        // Retrying resends the same scope, so the sync restarts with what failed.
        Spacer(Modifier.height(22.dp)); Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { FocusButton("Tentar novamente", { model.sync(scope) }); FocusButton("Ver diagnóstico", { controller.navigate("diagnostics") }); FocusButton("Voltar") { controller.popBackStack() } }
    }
}
@Composable fun MainNav(nav: NavHostController, current: String, currentFocusRequester: FocusRequester? = null, onItemFocused: (() -> Unit)? = null) {
    // Each label maps to a route, and the route is what navigate() receives.
    val items = listOf("INÍCIO" to "home", "TV" to "live", "FILMES" to "movies", "SÉRIES" to "series", "FAVORITOS" to "favorites", "BUSCA" to "search", "CONFIGURAÇÕES" to "settings")
    // A detail route keeps FILMES highlighted and any route starting with "player/live" keeps TV
    // highlighted. The focus requester and focus callback attach only to the INÍCIO item, and only
    // when both are given. launchSingleTop stops a second copy of a route being pushed when it is
    // already on top.
    Surface(color = AppColors.backgroundElevated, contentColor = AppColors.textPrimary, shadowElevation = 3.dp) { LazyRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(items) { (label, route) -> val selected = current == route || (current == "movie_detail" && route == "movies") || (current.startsWith("player/live") && route == "live"); val modifier = if (route == "home" && currentFocusRequester != null && onItemFocused != null) Modifier.focusRequester(currentFocusRequester).onFocusChanged { if (it.isFocused) onItemFocused() } else Modifier; FocusButton(label, { nav.navigate(route) { launchSingleTop = true } }, modifier = modifier, selected = selected) } } }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors

// Region selection content and the sync screen. The sync panel contents are declared
// elsewhere in this file:
// @Composable fun ColumnScope.syncWorkingContent(state: OperationState, model: AppViewModel, controller: NavHostController)
// @Composable fun ColumnScope.syncSuccessContent(state: OperationState, model: AppViewModel, controller: NavHostController)
// @Composable fun syncErrorContent(state: OperationState, model: AppViewModel, serverId: String, controller: NavHostController)

// Content of the region selection panel shown by RegionScreen.
@Composable
internal fun ColumnScope.regionScreenContent(model: AppViewModel, serverId: String?, controller: NavHostController) {
    TvPageHeader("Qual é seu estado?", "Isso prioriza afiliadas regionais. Você pode alterar a preferência por canal depois.")
    Spacer(Modifier.height(22.dp))
    // Passing null stores no region preference. This path and the state buttons both go to the
    // sync route for the same serverId.
    FocusButton("Não definir região", { model.setRegion(serverId, null); controller.navigate(Routes.sync(serverId)) }, Modifier.fillMaxWidth())
    Spacer(Modifier.height(12.dp))
    // Six fixed columns. The height cap gives the lazy grid a bounded height inside the column, so
    // extra rows scroll within the grid rather than pushing content off screen.
    LazyVerticalGrid(GridCells.Fixed(6), Modifier.fillMaxWidth().heightIn(max = 340.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(BrazilianStates.codes) { code ->
            FocusButton(code, { model.setRegion(serverId, code); controller.navigate(Routes.sync(serverId)) }, primary = false)
        }
    }
}

@Composable
fun SyncScreen(model: AppViewModel, controller: NavHostController, serverId: String) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val operation by model.operation.collectAsStateWithLifecycle()
    // Keyed on serverId, so sync runs once when the screen enters composition and again only if
    // serverId changes. Recomposition does not restart it.
    LaunchedEffect(serverId) { model.sync(serverId) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Binding the delegated state to a local lets each branch smart-cast it, which a delegated
        // property does not allow. Any other state shows the loading view.
        when (val current = operation) {
            is OperationState.Working -> TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) { syncWorkingContent(current, model, controller) }
            is OperationState.Success -> TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) { syncSuccessContent(current, model, controller) }
            is OperationState.Error -> Surface(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp), RoundedCornerShape(18.dp), AppColors.surface, AppColors.textPrimary, border = BorderStroke(1.dp, AppColors.error.copy(alpha = 0.7f))) { syncErrorContent(current, model, serverId, controller) }
            else -> LoadingState()
        }
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel

// Category editor screen: resolves the edited category from the live, customized and
// custom lists and shows its header, a back button, and either an empty state or the
// editing panel.
@Composable
fun CategoryEditorScreen(model: AppViewModel, navController: NavHostController, kind: String, categoryId: String) {
    val liveCategories by model.liveCategories.collectAsStateWithLifecycle()
    val customizations by model.categoryCustomizations.collectAsStateWithLifecycle()
    val customCategories by model.customCategories.collectAsStateWithLifecycle()
    val server by model.activeServer.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Each lookup runs only for its own kind, so the other two stay null.
    val custom = remember(customCategories, kind, categoryId) { if (kind == "custom") customCategories.find { it.id == categoryId } else null }
    val live = remember(liveCategories, kind, categoryId) { if (kind == "server") liveCategories.find { it.categoryId == categoryId } else null }
    val override = remember(customizations, kind, categoryId) { if (kind == "server") customizations.find { it.categoryId == categoryId } else null }
    // Precedence is the custom name, then the override's customName, then the server name. A null
    // customName falls through, and no match at all gives an empty string.
    val initialName = custom?.name ?: override?.customName ?: live?.name.orEmpty()
    val initialHidden = custom?.hidden ?: override?.hidden ?: false
    // Keyed on initialName, so when the underlying lists change and the resolved name differs, the
    // field resets to it and any unsaved typing is discarded.
    val name = remember(kind, categoryId, initialName) { mutableStateOf(initialName) }
    val hidden = remember(kind, categoryId, initialHidden) { mutableStateOf(initialHidden) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 30.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Among non-server categories, an id ending in ":my-tv" is titled "Minha TV".
        Row(verticalAlignment = Alignment.CenterVertically) { TvPageHeader("Editar categoria", if (kind == "server") "Categoria do servidor" else if (categoryId.endsWith(":my-tv")) "Minha TV" else "Categoria personalizada"); Spacer(Modifier.weight(1f)); FocusButton("Voltar",{navController.popBackStack()}) }
        Spacer(Modifier.height(18.dp))
        // A server category counts as missing only when the live list lacks it, so an override
        // alone does not keep it. Any kind other than "custom" or "server" reaches the panel with
        // every lookup null.
        if ((kind == "custom" && custom == null) || (kind == "server" && live == null)) EmptyState("Categoria não encontrada", "Ela pode ter sido removida ou o servidor atual foi alterado.", "Voltar") { navController.popBackStack() } else TvPanel(modifier = Modifier.fillMaxWidth()) { categoryEditorPanel(name, hidden, scope, kind, custom, model, server, live, override, navController, this) }
    }
}

private fun readStringState(state: MutableState<String>): String {
    return state.value
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import kotlinx.coroutines.flow.flowOf

@Composable
fun AdultContentScreen(vm: AppViewModel, nav: NavHostController) {
    val activeProfileState = vm.activeProfile.collectAsStateWithLifecycle()
    val activeProfile by activeProfileState
    val activeServerState = vm.activeServer.collectAsStateWithLifecycle()
    val active by activeServerState
    val categories = vm.liveCategories.collectAsStateWithLifecycle()
    val customCategories = vm.customCategories.collectAsStateWithLifecycle()
    val allChannels by vm.live.collectAsStateWithLifecycle()

    // Coleta categorias de VOD/Series do servidor ativo.
    val serverId = active?.id
    // Keyed on the server id so the flow is rebuilt only when the active server changes, not on
    // every recomposition. With no active server, it yields an empty list.
    val movieCategoriesFlow = remember(serverId) {
        active?.let { vm.container.library.movieCategories(it.id) } ?: flowOf(emptyList())
    }
    val seriesCategoriesFlow = remember(serverId) {
        active?.let { vm.container.library.seriesCategories(it.id) } ?: flowOf(emptyList())
    }
    // This stays empty until the first emission, so the category sections start empty.
    val vodCategories by movieCategoriesFlow.collectAsState(initial = emptyList())
    val seriesCategories by seriesCategoriesFlow.collectAsState(initial = emptyList())
    val filteredVodCategories = remember(vodCategories) {
        // Remove entradas-agregadoras genericas ("Todos", "All", ...) que nao
        // sao categorias reais do catalogo.
        val genericBlockedNames = setOf(
            "todos", "todas",
            "all", "all movies", "todos os filmes"
        )
        vodCategories.filter { category ->
            category.name.trim().lowercase() !in genericBlockedNames
        }
    }
    val filteredSeriesCategories = remember(seriesCategories) {
        val genericBlockedNames = setOf(
            "todos", "todas", "todas as séries", "todas as series",
            "all", "all series"
        )
        seriesCategories.filter { category ->
            category.name.trim().lowercase() !in genericBlockedNames
        }
    }
    val customizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val pinManager = vm.container.pinManager
    val context = LocalContext.current
    val technical = vm.technical.collectAsStateWithLifecycle()
    val parentalUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    // The unlock key is per profile, so switching profile locks the screen again. For example,
    // profile id 7 gives "7:PARENTAL_ADMIN", and having no profile gives "default:PARENTAL_ADMIN".
    val parentalSessionKey = remember(activeProfile?.id) { "${activeProfile?.id ?: "default"}:PARENTAL_ADMIN" }
    val parentalUnlocked = parentalUnlocks.contains(parentalSessionKey)
    // This reads hasPin() once, when the screen first composes. Later PIN changes show up only if
    // this state is updated by the code that makes them.
    val pinEnabled = remember { mutableStateOf(pinManager.hasPin()) }
    val pinInput = remember { mutableStateOf("") }
    val pinConfirm = remember { mutableStateOf("") }
    val searchState = remember { mutableStateOf("") }
    val search by searchState
    // If two customizations share a logicalChannelId, associateBy keeps the last one.
    val customizationsById = remember(customizations) { customizations.associateBy { it.logicalChannelId } }

    // A channel matches on its custom name or its original display name, so a renamed channel can
    // still be found by its old name. A blank or whitespace-only search returns the full list.
    val filteredLive = remember(allChannels, search, customizationsById) {
        val q = search.trim()
        if (q.isBlank()) allChannels else allChannels.filter {
            val custom = customizationsById[it.id]?.customName
            val response = custom ?: it.displayName
            response.contains(q, ignoreCase = true) || it.displayName.contains(q, ignoreCase = true)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvPageHeader("Conteúdos adultos", "Defina o PIN e escolha categorias de TV, filmes e séries que exigirão desbloqueio.")
            Spacer(Modifier.weight(1f))
            FocusButton("Voltar", { navigateBack(nav) })
        }
        Spacer(Modifier.height(16.dp))
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 30.dp)
        ) {
            // Some values are passed as State objects rather than read values, so the list reads
            // their current value itself.
            buildAdultContentList(
                filteredVodCategories = filteredVodCategories,
                filteredSeriesCategories = filteredSeriesCategories,
                filteredLive = filteredLive,
                pinEnabled = pinEnabled,
                pinInput = pinInput,
                pinConfirm = pinConfirm,
                pinManager = pinManager,
                context = context,
                vm = vm,
                technical = technical,
                parentalUnlocked = parentalUnlocked,
                customCategories = customCategories,
                parentalSessionKey = parentalSessionKey,
                activeProfile = activeProfileState,
                liveCategories = categories,
                activeServer = activeServerState,
                searchState = searchState,
                customizationsById = customizationsById,
                scope = this
            )
        }
    }
}

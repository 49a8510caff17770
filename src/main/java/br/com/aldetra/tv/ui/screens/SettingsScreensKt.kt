package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads state.value when the toggle fires, not when it is composed, so the copy keeps every other
 * setting current and changes only showQuality.
 */
internal fun LazyListScope.qualityToggle(
    model: AppViewModel,
    state: State<TechnicalSettings>
) = item {
    TvSettingToggle(
        title = "Mostrar qualidade no overlay",
        subtitle = null,
        checked = state.value.showQuality,
        onCheckedChange = { model.updateSettings(state.value.copy(showQuality = it)) }
    )
}

internal fun LazyListScope.autoplayToggle(
    model: AppViewModel,
    state: State<TechnicalSettings>
) = item {
    // Same pattern as qualityToggle: only autoplayNextEpisode changes in the copied settings.
    TvSettingToggle(
        title = "Próximo episódio automático",
        subtitle = null,
        checked = state.value.autoplayNextEpisode,
        onCheckedChange = { model.updateSettings(state.value.copy(autoplayNextEpisode = it)) }
    )
}

// A null preferred region means the region is chosen automatically.
internal fun LazyListScope.regionPanel(
    appState: ServerProfileEntity,
    scope: CoroutineScope,
    model: AppViewModel
) {
    item {
        SettingsPanel("Região geral") {
            Text(
                "Prioriza afiliadas do estado escolhido. A configuração pode ser sobrescrita por canal.",
                color = AppColors.textSecondary
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Selecionado: ${appState.preferredRegion ?: "Automático"}",
                color = AppColors.primary,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // Kept apart from the state list so the null choice always comes first and is
                // selected only when no region is stored.
                item {
                    FocusButton(
                        label = "Automático",
                        selected = appState.preferredRegion == null,
                        onClick = {
                            scope.launch {
                                // Launched on the caller's scope so the click handler returns at
                                // once; the profile passed is the one from the last composition.
                                model.setRegionCascade(appState, null)
                            }
                        }
                    )
                }
                // Each code is both the label and the stored value, so selection is a plain
                // equality check against preferredRegion.
                items(BrazilianStates.codes) { region ->
                    FocusButton(
                        label = region,
                        selected = appState.preferredRegion == region,
                        onClick = {
                            scope.launch {
                                model.setRegionCascade(appState, region)
                            }
                        }
                    )
                }
            }
        }
    }
}

internal fun LazyListScope.organizationPanel(nav: NavHostController) {
    item {
        SettingsPanel("Organização") {
            SettingsActionRow {
                // Routes are plain strings; navigate throws if no destination with that route
                // exists in the graph.
                FocusButton(
                    "Categorias / Minha TV",
                    onClick = { nav.navigate("categories") }
                )
                FocusButton(
                    "Mapeamentos",
                    onClick = { nav.navigate("mapping-diagnostics") }
                )
            }
        }
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * The ColumnScope receiver means this can only be called inside a column.
 */
@Composable
private fun ColumnScope.optionalUpdatesToggle(
    model: AppViewModel,
    settingsState: State<TechnicalSettings>,
) {
    // The toggle reads its value from settingsState.value and builds its update from a fresh copy
    // of it, so only showOptionalUpdatesAutomatically changes.
    TvSettingToggle(
        "Mostrar atualizações opcionais automaticamente",
        "Quando desativado, o aviso sobreposto não abre sozinho. Atualizações obrigatórias continuam aparecendo e as opcionais podem ser consultadas aqui em Verificar agora.",
        settingsState.value.showOptionalUpdatesAutomatically,
    ) { enabled ->
        model.updateSettings(settingsState.value.copy(showOptionalUpdatesAutomatically = enabled))
    }
}

/**
 * The LazyItemScope receiver limits this to use as an item of a lazy list.
 */
@Composable
private fun LazyItemScope.updatesPanelItem(
    model: AppViewModel,
    updateState: State<br.com.aldetra.tv.updater.UpdateState>,
) {
    SettingsPanel("Atualizador do AldeTra") {
        // Reading updateState.value here makes the panel recompose whenever the update state
        // changes.
        UpdateSettingsContent(model.container.updates, updateState.value)
    }
}

@Composable
private fun LazyItemScope.startupPanelItem(
    model: AppViewModel,
    settingsState: State<TechnicalSettings>,
) {
    SettingsPanel("Página inicial do app") {
        Text(
            "Escolha o que o AldeTra deve abrir depois que a biblioteca estiver pronta.",
            color = AppColors.textSecondary,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each button copies settingsState.value when clicked rather than when composed, so
            // settings changed meanwhile are kept and only startupDestination changes. The
            // selected flag compares against the stored destination, so the highlight follows the
            // saved value.
            FocusButton(
                label = "Guia Início",
                onClick = {
                    model.updateSettings(
                        settingsState.value.copy(startupDestination = StartupDestination.HOME),
                    )
                },
                selected = settingsState.value.startupDestination == StartupDestination.HOME,
            )
            FocusButton(
                label = "Guia TV",
                onClick = {
                    model.updateSettings(
                        settingsState.value.copy(startupDestination = StartupDestination.LIVE),
                    )
                },
                selected = settingsState.value.startupDestination == StartupDestination.LIVE,
            )
            FocusButton(
                label = "Último canal",
                onClick = {
                    model.updateSettings(
                        settingsState.value.copy(startupDestination = StartupDestination.LAST_CHANNEL),
                    )
                },
                selected = settingsState.value.startupDestination == StartupDestination.LAST_CHANNEL,
            )
        }
    }
}

@Composable
private fun LazyItemScope.qualityPanelItem(model: AppViewModel, settingsState: State<TechnicalSettings>) {
    SettingsPanel("Qualidade preferida") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button per QualityPreference entry, in declaration order. The LazyRow scrolls if
            // the buttons outgrow the width.
            items(QualityPreference.entries) { quality ->
                FocusButton(
                    label = quality.label,
                    selected = settingsState.value.preferredQuality == quality,
                    onClick = { model.updateSettings(settingsState.value.copy(preferredQuality = quality)) },
                )
            }
        }
    }
}

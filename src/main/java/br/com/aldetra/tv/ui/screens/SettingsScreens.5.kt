package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle

// One section of the settings screen: the codec picker and the toggles for
// regional fallback, failover, upgrade, manual downgrade and circular zapping.
fun LazyListScope.technicalSettingsItems(
    model: AppViewModel,
    state: State<TechnicalSettings>
) {
    // Each item reads state.value inside its own lambda, so a settings change recomposes these
    // rows, not the caller that builds the list.
    item {
        SettingsPanel("Codec preferido") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button per CodecPreference entry, in declaration order; selection compares
                // against the current codec, so at most one is highlighted.
                for (preference in CodecPreference.entries) {
                    FocusButton(
                        preference.name,
                        onClick = { model.updateSettings(state.value.copy(codec = preference)) },
                        selected = state.value.codec == preference
                    )
                }
            }
        }
    }

    // Every handler copies state.value at click time and changes only its own field, so the other
    // settings keep their current values in the object passed to updateSettings.
    item {
        TvSettingToggle(
            "Fallback regional",
            "Se a sua região falhar, permite utilizar outra afiliada disponível.",
            state.value.allowRegionalFallback
        ) { model.updateSettings(state.value.copy(allowRegionalFallback = it)) }
    }

    item {
        TvSettingToggle(
            "Failover automático",
            "Troca de variante quando a transmissão realmente falha.",
            state.value.autoFailover
        ) { model.updateSettings(state.value.copy(autoFailover = it)) }
    }

    item {
        TvSettingToggle(
            "Retornar à qualidade superior",
            "Após estabilização e cooldown, tenta voltar à variante preferida.",
            state.value.autoUpgrade
        ) { model.updateSettings(state.value.copy(autoUpgrade = it)) }
    }

    item {
        TvSettingToggle(
            "Reduzir qualidade em seleção manual",
            "Permite fallback para resolução inferior se a variante escolhida falhar.",
            state.value.manualQualityCanDowngrade
        ) { model.updateSettings(state.value.copy(manualQualityCanDowngrade = it)) }
    }

    item {
        TvSettingToggle(
            "Zapping circular",
            "Ao chegar no último canal, continua novamente pelo primeiro.",
            state.value.circularZapping
        ) { model.updateSettings(state.value.copy(circularZapping = it)) }
    }
}

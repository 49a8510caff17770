/*
 * Click handler that saves the settings with one quality preference applied.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.State
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel

private class UpdateQualityAction(
    private val vm: AppViewModel,
    private val quality: QualityPreference,
    private val settings: State<TechnicalSettings>,
) : () -> Unit {
    override fun invoke() {
        // Settings are read at click time, so the copy keeps the newest values; quality replaces
        // the first property.
        vm.updateSettings(settings.value.copy(quality))
    }
}

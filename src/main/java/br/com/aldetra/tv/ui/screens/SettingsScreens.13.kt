package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.ParentalActionButton
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.launch

@Composable
private fun ParentalBlockRow(
    model: AppViewModel,
    profileId: String?,
    title: String,
    categoryId: String,
    sourceId: String?,
    defaultBlocked: Boolean,
    enabled: Boolean,
    pinRequired: Boolean,
    onPinRequired: () -> Unit,
) {
    // Keyed on profile, category and default, so switching any of them drops a local flip and
    // restarts from the caller's defaultBlocked.
    var blockedState by remember(profileId, categoryId, defaultBlocked) { mutableStateOf(defaultBlocked) }
    val scope = rememberCoroutineScope()

    TvPanel {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text all leftover width, keeping the button at the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = AppColors.textPrimary)
                Text(
                    if (blockedState) "Bloqueado por PIN" else "Liberado",
                    color = if (blockedState) AppColors.warning else AppColors.textSecondary,
                )
            }

            // The toggle is only available once a profile is known.
            ParentalActionButton(
                if (blockedState) "Desbloquear" else "Bloquear",
                model.container.pinManager,
                {
                    // With no profile the click does nothing, even though the button is also
                    // disabled then.
                    if (profileId != null) {
                        scope.launch {
                            // The value from before the flip is passed, and the flip runs only
                            // after this call returns, so if the call throws, the label keeps its
                            // old state.
                            model.toggleCategoryBlock(profileId, categoryId, sourceId, blockedState)
                            blockedState = !blockedState
                        }
                    }
                },
                enabled && profileId != null,
                pinRequired,
                onPinRequired,
            )
        }
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.resetTo
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
fun SyncScreen(controller: NavHostController, model: AppViewModel) {
    // Collection follows the lifecycle, so updates stop while the screen is not at least started.
    val operation by model.operation.collectAsStateWithLifecycle()

    // Only the Working and Success states draw a panel; any other state leaves this screen empty.
    when (val state = operation) {
        is OperationState.Working -> TvPanel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(38.dp),
                    color = AppColors.primary,
                )
                Spacer(Modifier.width(18.dp))
                Column {
                    Text(
                        "Atualizando biblioteca",
                        color = AppColors.textPrimary,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Text(state.message, color = AppColors.textSecondary)
                }
            }
            // Progress is only known once the total item count has been reported.
            if (state.total > 0) {
                Spacer(Modifier.height(20.dp))
                // The coerceAtLeast(1) keeps the divisor non-zero; for example, 30 of 120 items
                // done gives 0.25.
                LinearProgressIndicator(
                    progress = { state.done.toFloat() / state.total.coerceAtLeast(1) },
                    modifier = Modifier.fillMaxWidth(),
                    color = AppColors.primary,
                    trackColor = AppColors.surfaceAlt,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "${state.done} / ${state.total}",
                    color = AppColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(20.dp))
            // Cancellation is requested before popping, so it is issued before this screen leaves
            // the back stack.
            FocusButton(
                "Cancelar",
                onClick = {
                    model.cancelSync()
                    controller.popBackStack()
                },
            )
        }
        is OperationState.Success -> TvPanel {
            Text(
                "Biblioteca pronta",
                color = AppColors.success,
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.height(10.dp))
            Text(state.message, color = AppColors.textSecondary)
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The finished operation is cleared before moving to the live route, so this panel
                // is not rebuilt from a stale Success state.
                FocusButton(
                    "Entrar na TV",
                    onClick = {
                        model.clearOperation()
                        controller.resetTo("live")
                    },
                )
                // The operation is not cleared here, so going back from diagnostics shows this
                // same Success panel.
                FocusButton(
                    "Ver organização",
                    onClick = { controller.navigate("mapping-diagnostics") },
                )
            }
        }
        else -> Unit
    }
}

package br.com.aldetra.tv.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Backup panel: the buttons stay disabled until a profile is loaded.
fun LazyListScope.backupSettingsItem(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    profile: State<UserProfileEntity?>,
    restoreCustomizationsRequested: MutableState<Boolean>
) {
    item {
        SettingsPanel(title = "Backup e restauração") {
            SettingsActionRow {
                // Keyed on the launcher so the click lambda keeps the same identity across
                // recompositions; a new launcher rebuilds it. The string is the suggested file
                // name.
                val exportJson = remember(exportLauncher) { { exportLauncher.launch("aldetra-customizacoes.json") } }
                // Reading profile.value here makes the row recompose when the profile loads,
                // enabling all three buttons together.
                FocusButton(label = "Exportar", onClick = exportJson, enabled = profile.value != null)
                // The picker accepts both JSON and plain text, so backups saved as text/plain can
                // still be chosen.
                val importJson = remember(importLauncher) { { importLauncher.launch(arrayOf("application/json", "text/plain")) } }
                FocusButton(label = "Importar", onClick = importJson, enabled = profile.value != null)
                // Only raises the shared flag to true; nothing in this panel resets it.
                val showRestoreDialog = remember { { restoreCustomizationsRequested.value = true } }
                FocusButton(label = "Restaurar ajustes", onClick = showRestoreDialog, enabled = profile.value != null)
            }
            Spacer(Modifier.height(8.dp))
            Text("Credenciais Xtream não são exportadas por padrão.", color = AppColors.textSecondary)
        }
    }
}

fun LazyListScope.controlParentalSettingsItem(
    viewModel: AppViewModel,
    navController: NavHostController
) {
    item {
        SettingsPanel(title = "Controle parental") {
            Text(
                text = if (viewModel.container.pinManager.hasPin()) "PIN configurado" else "PIN ainda não configurado",
                color = if (viewModel.container.pinManager.hasPin()) AppColors.success else AppColors.warning,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Defina o PIN e escolha quais categorias ou canais exigirão desbloqueio para assistir.",
                color = AppColors.textSecondary
            )
            Spacer(Modifier.height(12.dp))
            // Route strings must match the destinations registered on this NavHostController, or
            // navigate throws.
            val openParentalControl = remember(navController) { { navController.navigate("adult-content") } }
            FocusButton(label = "Configurar conteúdos adultos", onClick = openParentalControl)
        }
    }
}

fun LazyListScope.diagnosticsSettingsItem(
    navController: NavHostController
) {
    item {
        SettingsPanel(title = "Diagnóstico") {
            SettingsActionRow {
                val openServerDiagnostics = remember(navController) { { navController.navigate("diagnostics") } }
                FocusButton(label = "Servidor", onClick = openServerDiagnostics)
                val openEpgDiagnostics = remember(navController) { { navController.navigate("epg-diagnostics") } }
                FocusButton(label = "EPG", onClick = openEpgDiagnostics)
                val openMappingDiagnostics = remember(navController) { { navController.navigate("mapping-diagnostics") } }
                FocusButton(label = "Mapeamentos", onClick = openMappingDiagnostics)
            }
        }
    }
}

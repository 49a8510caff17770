package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.licensing.LicenseSnapshot
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Sync is only offered when a server is selected.
@Composable
private fun connectionActionsItem(navController: NavHostController, selectedServer: State<ServerProfileEntity?>) {
    SettingsActionRow {
        FocusButton("Servidores", { navController.navigate("servers") })
        // The sync route is built from the selected server's id, read when this row is composed.
        selectedServer.value?.let { server ->
            FocusButton("Sincronizar agora", { navController.navigate(Routes.sync(server.id)) })
        }
        FocusButton("Perfis", { navController.navigate("profiles") })
    }
}

@Composable
private fun currentProfileItem(selectedUserProfile: State<UserProfileEntity?>) = SettingsPanel("Perfil atual") {
    // A null profile shows the default-profile label instead of an empty title.
    val currentProfile = selectedUserProfile.value
    Text(
        currentProfile?.name ?: "Perfil padrão",
        color = AppColors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "Favoritos, histórico e continuar assistindo são separados por perfil.",
        color = AppColors.textSecondary,
    )
}

@Composable
private fun licenseItem(
    viewModel: AppViewModel,
    licenseState: State<LicenseSnapshot>,
) = SettingsPanel("Licenciamento do AldeTra") {
    Text(
        when (licenseState.value.code) {
            LicenseCode.TRIAL -> "Teste gratuito"
            LicenseCode.ACTIVE -> "Licença ativa"
            else -> licenseState.value.code.name
        },
        color = AppColors.primary,
        style = MaterialTheme.typography.titleLarge,
    )
    // The spacer sits inside the let, so no gap is left when there is no activation code.
    licenseState.value.activationCode?.let { code ->
        Spacer(Modifier.height(8.dp))
        Text("Código do aparelho", color = AppColors.textSecondary)
        Text(code, color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
    }
    // The expiry line is omitted entirely when no expiry time is set.
    licenseState.value.expiresAtEpochMs?.let { expires ->
        Spacer(Modifier.height(8.dp))
        Text("Validade: ${licenseDate(expires)}", color = AppColors.textSecondary)
    }
    // A warning-coloured notice is shown only when this snapshot came from the cache.
    if (licenseState.value.fromCache) {
        Spacer(Modifier.height(6.dp))
        Text("Usando validação assinada em cache (grace period).", color = AppColors.warning)
    }
    Spacer(Modifier.height(12.dp))
    FocusButton("Verificar licença agora", onClick = { viewModel.container.licensing.refreshNow() })
    Spacer(Modifier.height(8.dp))
    Text(
        "A licença do aplicativo é independente das credenciais e do servidor Xtream.",
        color = AppColors.textSecondary,
    )
}

@Composable
private fun updateNoticesItem(viewModel: AppViewModel, licenseState: State<LicenseSnapshot>) {
    SettingsPanel("Avisos de atualização") {
        // The panel's receiver scope is passed on so the shared content lays out inside this
        // panel.
        settingsUpdateNoticesContent(viewModel, licenseState, this)
    }
}

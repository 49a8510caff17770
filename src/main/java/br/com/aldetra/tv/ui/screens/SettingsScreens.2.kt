package br.com.aldetra.tv.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvPageHeader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading value during composition makes callers recompose when the pane changes.
 */
internal fun currentPane(state: MutableState<SettingsPane>): SettingsPane = state.value

private fun flagOf(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Runs when the export file picker returns; does nothing without a target or a signed-in user.
private fun exportProfile(
    scope: CoroutineScope,
    context: android.content.Context,
    uri: Uri?,
    model: AppViewModel,
    userState: State<UserProfileEntity?>
) {
    // A null uri means the picker returned no file, so nothing is written.
    if (uri == null) return
    val user = userOf(userState) ?: return
    scope.launch {
        // syncProfiles is read when the coroutine runs, not when the picker returned.
        AutomationRepository(context).exportProfile(uri, user, model.state.value.syncProfiles)
    }
}

// Runs when the import file picker returns; does nothing without a source or a signed-in user.
private fun importProfile(
    scope: CoroutineScope,
    context: android.content.Context,
    uri: Uri?,
    model: AppViewModel,
    userState: State<UserProfileEntity?>
) {
    // A null uri means the picker returned no file, so nothing is read.
    if (uri == null) return
    val user = userOf(userState) ?: return
    // Sync profiles are reloaded only after importProfile returns in the same coroutine, so the
    // refresh does not run ahead of the import.
    scope.launch {
        AutomationRepository(context).importProfile(uri, user)
        model.refreshSyncProfiles(user.id)
    }
}

@Composable
private fun ColumnScope.settingsPanelContent(
    serverState: State<ServerProfileEntity?>,
    paneState: MutableState<SettingsPane>
) {
    val server = serverOf(serverState)
    TvPageHeader(
        title = "Configurações",
        subtitle = server?.let { "${it.name} · ${it.status ?: "status desconhecido"}" }
    )
    Spacer(Modifier.height(14.dp))
    LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentPadding = PaddingValues(bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Keying by enum name keeps each row's identity stable across recompositions. The index
        // passed on is the entry's position in SettingsPane.entries.
        items(
            items = SettingsPane.entries,
            key = { it.name }
        ) { pane ->
            paneItemContent(SettingsPane.entries, paneState, SettingsPane.entries.indexOf(pane))
        }
    }
}

// Builds the header and the items of the currently selected settings pane.
private fun LazyListScope.settingsPaneItems(
    paneState: MutableState<SettingsPane>,
    navController: NavHostController,
    serverState: State<ServerProfileEntity?>,
    userState: State<UserProfileEntity?>,
    model: AppViewModel,
    licenseState: State<*>,
    settingsState: State<*>,
    updatesState: State<*>,
    scope: CoroutineScope,
    importServerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importServerJsonLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    serverTransferResult: MutableState<String>,
    context: android.content.Context
) {
    // The header always comes first, ahead of the pane-specific items.
    item {
        TvPageHeader(
            title = currentPane(paneState).label,
            subtitle = currentPane(paneState).subtitle
        )
        Spacer(Modifier.height(4.dp))
    }

    // This when has no else branch, so adding a SettingsPane entry fails to compile until it gets
    // a branch here.
    when (currentPane(paneState)) {
        SettingsPane.ACCOUNT -> {
            item {
                SettingsPanel("Conexão Xtream") {
                    xtreamPanelContent(
                        navController = navController,
                        serverState = serverState
                    )
                }
            }
            item { accountStatusItem(userState) }
        }

        SettingsPane.APPEARANCE -> item { appearanceSection() }

        SettingsPane.LICENSE -> {
            item { licenseItem(model, licenseState) }
        }

        SettingsPane.ABOUT -> item { aboutSection() }

        SettingsPane.PERSONALIZATION -> {
            item { personalizationItem(navController) }
            item {
                launcherItem(
                    importServerLauncher = importServerLauncher,
                    importServerJsonLauncher = importServerJsonLauncher,
                    userState = userState,
                    serverTransferResult = serverTransferResult
                )
            }
        }

        SettingsPane.LIVE -> {
            item { liveItem1(model, settingsState) }
            item { liveItem2(model, settingsState) }
            item { liveItem3(model, settingsState) }
            item { liveItem4(model, settingsState) }
            item { liveItem5(model, settingsState) }
            item { liveItem6(model, settingsState) }
            item { liveItem7(model, settingsState) }
            item { liveItem8(model, settingsState) }
            item { liveItem9(model, settingsState) }
            item { liveItem10(model, settingsState) }
            // The profile row is added only while a server profile is present. With no server the
            // LIVE pane shows just the ten live items.
            serverOf(serverState)?.let { profile ->
                item {
                    profileItem(
                        profile = profile,
                        scope = scope,
                        model = model
                    )
                }
            }
        }

        SettingsPane.PARENTAL -> {
            item { parentalItem(model, navController) }
        }

        SettingsPane.UPDATES -> {
            item { updatesItem(model, settingsState) }
            item { updatesDetailItem(model, updatesState) }
        }

        SettingsPane.DIAGNOSTICS -> {
            item { diagnosticsItem(navController) }
        }

        SettingsPane.STORAGE -> {
            item {
                storageItem(
                    context = context,
                    serverState = serverState,
                    scope = scope,
                    model = model
                )
            }
        }
    }
}

/*
 * Builds the Compose settings area of the TV app: the settings screen with its side list of panes,
 * plus the profile, adult-content, category list and category editor screens, and the update and
 * licence notices. Each screen collects the view model's flows as State objects and passes those
 * State objects down to LazyListScope builders and panels. The builders read `.value` where they
 * compose or inside click lambdas, so a click always sees the latest settings. User actions write
 * back through `vm.updateSettings` with a copied TechnicalSettings, or through container services
 * such as the library, `pinManager`, licensing and updates. The new values then flow back in as
 * recompositions. Screen-local MutableStates, such as the selected pane, dialog flag, PIN inputs
 * and search text, are remembered once at the top of a screen and shared by reference with the
 * helpers that read and write them.
 */
package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.licensing.LicenseSnapshot
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.ParentalActionButton
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors
import br.com.aldetra.tv.updater.AppUpdateManager
import br.com.aldetra.tv.updater.UpdateState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Settings screen: a fixed side panel lists the panes, and the LazyColumn to its right shows the
 * items of the selected pane. The pane and the restore-dialog flag use plain `remember`, not
 * `rememberSaveable`. They start again at ACCOUNT and closed whenever this screen is composed
 * afresh.
 */
@Composable
fun SettingsScreen(
    vm: AppViewModel,
    nav: NavHostController
) {
    // `collectAsStateWithLifecycle` stops collecting while the lifecycle is below STARTED. The
    // State objects themselves, not their values, are handed to the helpers, so each helper reads
    // the current value when it composes or when a button is clicked.
    val technical = vm.technical.collectAsStateWithLifecycle()
    val activeServer = vm.activeServer.collectAsStateWithLifecycle()
    val activeProfile = vm.activeProfile.collectAsStateWithLifecycle()
    // Licence and update state come straight from the container's licensing and updater services
    // rather than from the view model's own flows. Calling `refreshNow`, `checkNow`, `download` or
    // `install` changes these states, and the change recomposes the panels that read them.
    val licenseState = vm.container.licensing.state.collectAsStateWithLifecycle()
    val updateState = vm.container.updates.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Every coroutine launched from this screen runs in this scope: export, import, region change,
    // EPG clearing and the customization reset. All of them are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val pane = remember { mutableStateOf(SettingsPane.ACCOUNT) }
    val showDialog = remember { mutableStateOf(false) }

    // The launcher must be registered during composition before it can be launched. Its input is
    // the suggested file name, supplied at `exportJson`. On cancel the callback gets a null Uri,
    // and `exportProfile` then returns at once.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> exportProfile(scope, context, uri, vm, activeProfile) }

    // For OpenDocument the launch input is the array of accepted MIME types. The chosen document's
    // Uri comes back here, or null on cancel.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> importProfile(scope, context, uri, vm, activeProfile) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MainNav(nav, "settings")
        Row(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 18.dp), horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            // The side panel has a fixed width of 300dp. The pane content on the right takes all
            // the remaining width through `weight(1f)`.
            TvPanel(Modifier.width(300.dp).fillMaxHeight()) {
                settingsPanelContent(activeServer, pane)
            }
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(bottom = 36.dp)) {
                // `settingsPaneItems` is not a composable. It adds items to this LazyListScope.
                // Because it reads the pane state inside the LazyColumn's content lambda, changing
                // the pane rebuilds the whole item list for the new pane.
                settingsPaneItems(pane, nav, activeServer, activeProfile, vm, licenseState, technical, updateState, scope, exportLauncher, importLauncher, showDialog, context)
            }
        }
    }
    // The confirmation dialog sits outside the Column and shows while the flag is true. The flag
    // is set by "Restaurar ajustes" in the backup panel. It is cleared by the dismiss request, by
    // Cancelar, and by Restaurar before the reset starts.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = { RestoreButton(showDialog, activeProfile, scope, vm) },
            dismissButton = { CancelButton(showDialog) },
            title = resetCustomizationsTitle,
            text = resetCustomizationsText,
            containerColor = AppColors.surface,
            titleContentColor = AppColors.textPrimary,
            textContentColor = AppColors.textSecondary
        )
    }
}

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
    // Two early returns cover a cancelled picker (null Uri) and having no active profile. In
    // either case nothing is written and no toast appears.
    if (uri == null) return
    val user = userOf(userState) ?: return
    scope.launch {
        try {
            // The JSON is produced for the active profile's id inside the coroutine, so any
            // exception thrown while building or writing it ends in the catch block's error toast.
            val json = model.container.library.exportCustomizations(user.id)
            // `String.toByteArray()` with no argument encodes as UTF-8, the same charset
            // `importProfile` decodes with. `use` closes the stream even if the write throws.
            context.contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(json.toByteArray())
            }
            // `rememberCoroutineScope` runs on the composition's main-thread dispatcher, so
            // showing a Toast from inside `launch` stays on the UI thread.
            Toast.makeText(context, "Configurações exportadas", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Erro na exportação: ${e.message}", Toast.LENGTH_SHORT).show()
        }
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
    // Mirrors the export guards: without a Uri or an active profile nothing is read and no
    // coroutine starts.
    if (uri == null) return
    val user = userOf(userState) ?: return
    scope.launch {
        try {
            // A null stream is not treated as an error here: it becomes an empty string,
            // so importCustomizations decides what empty input means.
            val json = context.contentResolver.openInputStream(uri)?.use { stream ->
                stream.readBytes().toString(Charsets.UTF_8)
            } ?: ""
            // The imported customizations are bound to the currently active profile's id, not to
            // whatever profile produced the file.
            model.container.library.importCustomizations(user.id, json)
            Toast.makeText(context, "Configurações importadas com sucesso", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Erro na importação: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

@Composable
private fun ColumnScope.settingsPanelContent(
    serverState: State<ServerProfileEntity?>,
    paneState: MutableState<SettingsPane>
) {
    // The server is read once per composition of the panel. Without an active server the header
    // subtitle is null.
    val server = serverOf(serverState)
    // With a server named "Casa" whose status is null, the subtitle becomes "Casa · status
    // desconhecido". With no server there is no subtitle at all.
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
        // Rows are keyed by the enum constant's name, which is unique. Focus and position
        // therefore stay attached to the same pane when the list recomposes.
        items(
            items = SettingsPane.entries,
            key = { it.name }
        ) { pane ->
            paneItemContent(SettingsPane.entries, paneState, SettingsPane.entries.indexOf(pane))
        }
    }
}

// One row of the side list; choosing it makes its pane the current one.
@Composable
private fun paneItemContent(entries: List<SettingsPane>, paneState: MutableState<SettingsPane>, index: Int) {
    // The row receives the full entries list plus an index. The index comes from `indexOf` on the
    // same list, so for unique enum constants it always maps back to the pane being drawn.
    val pane = entries[index]
    FocusButton(
        pane.label,
        remember(pane, paneState) { SelectPaneAction(pane, paneState) },
        Modifier.fillMaxWidth(),
        selected = currentPane(paneState) == pane,
        alignStart = true,
    )
}

// Builds the header and the items of the currently selected settings pane.
private fun LazyListScope.settingsPaneItems(
    paneState: MutableState<SettingsPane>,
    navController: NavHostController,
    serverState: State<ServerProfileEntity?>,
    userState: State<UserProfileEntity?>,
    model: AppViewModel,
    licenseState: State<LicenseSnapshot>,
    settingsState: State<TechnicalSettings>,
    updatesState: State<UpdateState>,
    scope: CoroutineScope,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    restoreCustomizationsRequested: MutableState<Boolean>,
    context: android.content.Context
) {
    // The header is always the first item. Its title and subtitle come from the current pane, so
    // they change together with the items below it.
    item {
        TvPageHeader(
            title = currentPane(paneState).label,
            subtitle = currentPane(paneState).subtitle
        )
        Spacer(Modifier.height(4.dp))
    }

    // Each branch adds only the items of its own pane. Some panes add single `item` blocks and
    // others call builders that add several items. There is no else branch.
    when (currentPane(paneState)) {
        // The account pane shows the connection actions wrapped in an "Conexão Xtream" panel,
        // followed by the active profile's name.
        SettingsPane.ACCOUNT -> {
            item {
                SettingsPanel("Conexão Xtream") {
                    connectionActionsItem(navController, serverState)
                }
            }
            item { currentProfileItem(userState) }
        }

        SettingsPane.APPEARANCE -> item { tvInterfacePanelItem() }

        SettingsPane.LICENSE -> {
            item { licenseItem(model, licenseState) }
        }

        SettingsPane.ABOUT -> item { aboutPanelItem() }

        // The personalization pane adds the organization shortcuts and then the backup panel. The
        // backup panel receives the dialog flag so its restore button can open the confirmation
        // dialog.
        SettingsPane.PERSONALIZATION -> {
            organizationPanel(navController)
            backupSettingsItem(
                exportLauncher,
                importLauncher,
                userState,
                restoreCustomizationsRequested
            )
        }

        SettingsPane.LIVE -> {
            item { startupPanelItem(model, settingsState) }
            item { qualityPanelItem(model, settingsState) }
            // The codec picker and five toggles, then the overlay and autoplay toggles.
            technicalSettingsItems(model, settingsState)
            qualityToggle(model, settingsState)
            autoplayToggle(model, settingsState)
            // The region panel is only added while a server is active. The chosen region is stored
            // on that server profile and is passed in by value.
            serverOf(serverState)?.let { profile ->
                regionPanel(
                    profile,
                    scope,
                    model
                )
            }
        }

        SettingsPane.PARENTAL -> {
            // The parental pane only shows the PIN status and a link to the adult-content route.
            // Protections themselves are edited on that other screen.
            controlParentalSettingsItem(model, navController)
        }

        SettingsPane.UPDATES -> {
            // The updates pane shows the optional-notice preference first and the updater panel
            // below it. Both read the same TechnicalSettings and UpdateState holders passed in
            // from SettingsScreen.
            item { updateNoticesItem(model, settingsState) }
            item { updatesPanelItem(model, updatesState) }
        }

        SettingsPane.DIAGNOSTICS -> {
            diagnosticsSettingsItem(navController)
        }

        SettingsPane.STORAGE -> {
            // The storage pane receives the Context, because clearing the image cache deletes a
            // folder under the app's cache directory.
            settingsTempDataSection(
                context,
                serverState,
                scope,
                model
            )
        }
    }
}

// Sync is only offered when a server is selected.
@Composable
private fun connectionActionsItem(navController: NavHostController, selectedServer: State<ServerProfileEntity?>) {
    // Every button navigates to a route. All of them use fixed route strings except sync, whose
    // route is built from the server id through `Routes.sync`.
    SettingsActionRow {
        FocusButton("Servidores", { navController.navigate("servers") })
        // "Sincronizar agora" needs a server id, so the button only appears while a server is
        // selected.
        selectedServer.value?.let { server ->
            FocusButton("Sincronizar agora", { navController.navigate(Routes.sync(server.id)) })
        }
        FocusButton("Perfis", { navController.navigate("profiles") })
        // The profile selection ("Quem está assistindo?") is reached from here.
        FocusButton("Trocar perfil", { navController.navigate("profile-select") })
    }
}

@Composable
private fun currentProfileItem(selectedUserProfile: State<UserProfileEntity?>) = SettingsPanel("Perfil atual") {
    // When no profile is active the name falls back to "Perfil padrão". The text below it always
    // explains that data is kept per profile.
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
    // TRIAL and ACTIVE get Portuguese labels. Any other licence code is shown as its raw enum
    // constant name.
    Text(
        when (licenseState.value.code) {
            LicenseCode.TRIAL -> "Teste gratuito"
            LicenseCode.ACTIVE -> "Licença ativa"
            else -> licenseState.value.code.name
        },
        color = AppColors.primary,
        style = MaterialTheme.typography.titleLarge,
    )
    // The device activation code block appears only when the snapshot carries a code. The same
    // holds for the expiry line below.
    licenseState.value.activationCode?.let { code ->
        Spacer(Modifier.height(8.dp))
        Text("Código do aparelho", color = AppColors.textSecondary)
        Text(code, color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
    }
    // The expiry is in epoch milliseconds and goes through `licenseDate`, which formats it as
    // day/month/year plus 24-hour time in the device's time zone.
    licenseState.value.expiresAtEpochMs?.let { expires ->
        Spacer(Modifier.height(8.dp))
        Text("Validade: ${licenseDate(expires)}", color = AppColors.textSecondary)
    }
    // `fromCache` marks a snapshot taken from a stored signed validation rather than a fresh
    // answer, and the panel warns about it.
    if (licenseState.value.fromCache) {
        Spacer(Modifier.height(6.dp))
        Text("Usando validação assinada em cache (grace period).", color = AppColors.warning)
    }
    Spacer(Modifier.height(12.dp))
    // The refresh result is not returned here. It arrives through the licensing state collected in
    // SettingsScreen, and the panel then recomposes with the new snapshot.
    FocusButton("Verificar licença agora", onClick = { viewModel.container.licensing.refreshNow() })
    Spacer(Modifier.height(8.dp))
    Text(
        "A licença do aplicativo é independente das credenciais e do servidor Xtream.",
        color = AppColors.textSecondary,
    )
}

@Composable
private fun updateNoticesItem(viewModel: AppViewModel, settingsState: State<TechnicalSettings>) {
    SettingsPanel("Avisos de atualização") {
        // The panel's receiver scope lays the toggle out inside this panel.
        optionalUpdatesToggle(viewModel, settingsState)
    }
}

@Composable
private fun ColumnScope.optionalUpdatesToggle(
    model: AppViewModel,
    settingsState: State<TechnicalSettings>,
) {
    // The toggle writes a full copy of the settings with only the optional-update flag changed.
    // `settingsState.value` is read at click time, so every other field keeps its latest value.
    TvSettingToggle(
        "Mostrar atualizações opcionais automaticamente",
        "Quando desativado, o aviso sobreposto não abre sozinho. Atualizações obrigatórias continuam aparecendo e as opcionais podem ser consultadas aqui em Verificar agora.",
        settingsState.value.showOptionalUpdatesAutomatically,
    ) { enabled ->
        model.updateSettings(settingsState.value.copy(showOptionalUpdatesAutomatically = enabled))
    }
}

@Composable
private fun LazyItemScope.updatesPanelItem(
    model: AppViewModel,
    updateState: State<br.com.aldetra.tv.updater.UpdateState>,
) {
    SettingsPanel("Atualizador do AldeTra") {
        // The updater panel reads `updateState.value` at composition and passes the manager along,
        // so its buttons act on the same AppUpdateManager whose state is shown.
        UpdateSettingsContent(model.container.updates, updateState.value)
    }
}

/**
 * The updater's panel: installed and offered version, check now, download with its progress,
 * install of the downloaded file, and the last error. Each button calls AppUpdateManager, whose
 * state comes back through updateState.
 */
@Composable
fun UpdateSettingsContent(updates: AppUpdateManager, state: UpdateState) {
    Text("Versão instalada: ${state.currentVersion}", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
    // The order of the checks matters. While a check runs, "Verificando" wins even if an update is
    // already known. For example, `latestVersion` "2.1.0" with `required` true gives "Nova versão
    // disponível: 2.1.0 (obrigatória)".
    Text(
        when {
            state.checking -> "Verificando atualizações..."
            state.updateAvailable -> "Nova versão disponível: ${state.latestVersion}" + if (state.required) " (obrigatória)" else ""
            // A non-null `latestVersion` without an available update means a check has finished
            // and the app is current. Null means no check has completed yet.
            state.latestVersion != null -> "O aplicativo está atualizado."
            else -> "Nenhuma verificação concluída ainda."
        },
        color = if (state.updateAvailable) AppColors.warning else AppColors.textSecondary,
    )
    state.notes?.let { Text(it, color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
    // The bar and the percentage both come from `state.progress` as a fraction. `toInt` truncates,
    // so a progress of 0.427 shows "Baixando... 42%".
    if (state.downloading) {
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth(), color = AppColors.primary)
        Text("Baixando... ${(state.progress * 100).toInt()}%", color = AppColors.textSecondary)
    }
    state.error?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, color = AppColors.error)
    }
    Spacer(Modifier.height(12.dp))
    SettingsActionRow {
        // While a check or a download runs, both "Verificar agora" and "Baixar atualização" are
        // disabled, so neither action can be started twice at once. "Instalar" is not covered by
        // this flag.
        val busy = state.checking || state.downloading
        FocusButton("Verificar agora", { updates.checkNow() }, enabled = !busy)
        // The download button only exists while an update is available and nothing is downloaded
        // yet. Once `downloadedFile` is set, "Instalar" replaces it.
        if (state.updateAvailable && state.downloadedFile == null) {
            FocusButton("Baixar atualização", { updates.download() }, enabled = !busy)
        }
        if (state.downloadedFile != null) FocusButton("Instalar", { updates.install() })
    }
}

@Composable
private fun LazyItemScope.startupPanelItem(
    model: AppViewModel,
    settingsState: State<TechnicalSettings>,
) {
    // The three buttons form a single choice. Each one writes its destination into a copy of the
    // settings, and `selected` marks the button that matches the stored `startupDestination`.
    SettingsPanel("Página inicial do app") {
        Text(
            "Escolha o que o AldeTra deve abrir depois que a biblioteca estiver pronta.",
            color = AppColors.textSecondary,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The selection moves only after the updated settings come back through the technical
            // flow. The click itself does not change any local state.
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
            // One button is created for each QualityPreference constant, labelled with its
            // `label`. Clicking one stores that constant as `preferredQuality`.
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

// One section of the settings screen: the codec picker and the toggles for
// regional fallback, failover, upgrade, manual downgrade and circular zapping.
fun LazyListScope.technicalSettingsItems(
    model: AppViewModel,
    state: State<TechnicalSettings>
) {
    // Codec buttons use the enum constant's `name` as their label, with no translation. The button
    // whose constant equals the stored codec is drawn as selected.
    item {
        SettingsPanel("Codec preferido") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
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

    // Each toggle is its own lazy item. Its callback receives the new checked value and stores it
    // in a copy of the current settings read at click time.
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

// Backup panel: the buttons stay disabled until a profile is loaded.
fun LazyListScope.backupSettingsItem(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    profile: State<UserProfileEntity?>,
    restoreCustomizationsRequested: MutableState<Boolean>
) {
    // All three buttons are enabled only while a profile is loaded, which matches the early
    // returns in `exportProfile`, `importProfile` and RestoreButton.
    item {
        SettingsPanel(title = "Backup e restauração") {
            SettingsActionRow {
                // The lambda is remembered per launcher. Launching it opens the system save dialog
                // with this suggested name, and the result goes to the callback registered in
                // SettingsScreen.
                val exportJson = remember(exportLauncher) { { exportLauncher.launch("aldetra-customizacoes.json") } }
                FocusButton(label = "Exportar", onClick = exportJson, enabled = profile.value != null)
                // The open dialog accepts JSON and plain-text documents. Both are read back as
                // UTF-8 text by `importProfile`.
                val importJson = remember(importLauncher) { { importLauncher.launch(arrayOf("application/json", "text/plain")) } }
                FocusButton(label = "Importar", onClick = importJson, enabled = profile.value != null)
                // This button only raises the dialog flag. The reset itself runs from
                // RestoreButton once the user confirms.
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
            // `hasPin()` is called separately for the text and for the colour. Both calls choose
            // the same branch, giving a green "configured" or a warning-coloured "not configured".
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
            // The navigation lambda is remembered per NavHostController and opens the
            // "adult-content" route.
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
            // Each button opens its own route: server, EPG and mapping diagnostics. The lambdas
            // are remembered per controller.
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

// Temporary data section: clears EPG data of the active server and the image cache.
private fun LazyListScope.settingsTempDataSection(
    context: Context,
    server: State<ServerProfileEntity?>,
    scope: CoroutineScope,
    model: AppViewModel,
) = item {
    SettingsPanel("Dados temporários") {
        SettingsActionRow {
            // Clearing EPG data needs the active server, so that button is absent without one. The
            // clearing runs in the screen's coroutine scope.
            serverOf(server)?.let { activeServer ->
                FocusButton(label = "Limpar EPG", onClick = { scope.launch { clearEpgData(model, activeServer) } })
            }
            // Clearing the image cache runs synchronously in the click handler and does not depend
            // on a server.
            FocusButton(label = "Limpar cache de imagens", onClick = { clearImageCache(context) })
        }
        Spacer(Modifier.height(8.dp))
        Text("Favoritos, histórico e personalizações não são removidos por estas ações.", color = AppColors.textSecondary)
    }
}

@Composable
private fun RestoreButton(
    confirmRestore: MutableState<Boolean>,
    user: State<UserProfileEntity?>,
    scope: CoroutineScope,
    model: AppViewModel,
) {
    // The dialog closes before anything else happens. The reset is launched only if a profile is
    // active, so with none the dialog simply closes.
    FocusButton(
        label = "Restaurar",
        onClick = {
            confirmRestore.value = false
            userOf(user)?.let { scope.launch { resetCustomizations(model, it) } }
        },
    )
}

@Composable
private fun CancelButton(confirmRestore: MutableState<Boolean>) {
    FocusButton(
        label = "Cancelar",
        onClick = { confirmRestore.value = false },
    )
}

/**
 * A new formatter is created on every call. It uses the pt-BR locale and the device's default time
 * zone, with the pattern day/month/year hours:minutes on a 24-hour clock.
 */
private fun licenseDate(value: Long) =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(value))

private fun clearImageCache(context: Context) {
    // `runCatching` keeps a failing delete from throwing out of the click handler. The boolean
    // from `deleteRecursively` is not looked at before the toast.
    runCatching { context.cacheDir.resolve("image_cache").deleteRecursively() }
    Toast.makeText(context, "Cache de imagens limpo", Toast.LENGTH_SHORT).show()
}

@Composable
internal fun SettingsPanel(title: String, content: @Composable ColumnScope.() -> Unit) {
    TvPanel(modifier = Modifier.fillMaxWidth()) {
        Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))
        content()
    }
}

@Composable
private fun SettingsActionRow(content: @Composable RowScope.() -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

// Profiles settings screen: its header with a back button,
// the horizontal row of profiles, and the two panels below it.
@Composable fun ProfilesScreen(vm: AppViewModel, nav: NavHostController) {
    // `profiles` is unwrapped with `by` for the LazyRow. `active` stays a State, so the profile
    // cards read the active profile themselves.
    val profiles by vm.profiles.collectAsStateWithLifecycle(); val active = vm.activeProfile.collectAsStateWithLifecycle()
    val newProfileName = remember { mutableStateOf("") }; val childProfile = remember { mutableStateOf(false) }
    // The three requesters chain the form for D-pad focus: name field, then children toggle, then
    // create button. They are used by `newProfileFields`.
    val nameFocus = remember{FocusRequester()}; val kidsToggleFocus = remember{FocusRequester()}; val createFocus = remember{FocusRequester()}
    // Profile cards are keyed by id, and each one is drawn by the ProfileItemContent object
    // invoked with the item scope and the profile's index. Below the cards, the new-profile form
    // and the parental panel share the width equally.
    Column(Modifier.fillMaxSize().padding(horizontal=32.dp,vertical=26.dp)) { Row(verticalAlignment=Alignment.CenterVertically) { TvPageHeader("Perfis e controle parental","Favoritos, histórico e continuar assistindo permanecem separados por perfil."); Spacer(Modifier.weight(1f)); FocusButton("Voltar",{nav.popBackStack()}) }; Spacer(Modifier.height(18.dp)); LazyRow(horizontalArrangement=Arrangement.spacedBy(12.dp)) { items(profiles,key={it.id}) { ProfileItemContent(profiles,vm,active)(this,profiles.indexOf(it)) } }; Spacer(Modifier.height(22.dp)); Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(16.dp),verticalAlignment=Alignment.Top) { TvPanel(Modifier.weight(1f)) { newProfileFields(nameFocus,kidsToggleFocus,vm,createFocus,newProfileName,childProfile) }; TvPanel(Modifier.weight(1f)) { adultContentSection(vm,nav) } } }
}

// Accessors for the screen's remembered new-profile name and children flag.
private fun profileName(state: MutableState<String>): String = state.value
private fun isChildProfile(state: MutableState<Boolean>): Boolean = state.value
private fun setChildProfile(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// The new-profile form and the parental-control entry inside the profiles panel.
@Composable
private fun ColumnScope.newProfileFields(
    nameRequester: FocusRequester,
    toggleRequester: FocusRequester,
    model: AppViewModel,
    createRequester: FocusRequester,
    nameState: MutableState<String>,
    childState: MutableState<Boolean>
) {
    Text(
        text = "Novo perfil",
        style = MaterialTheme.typography.titleLarge,
        color = AppColors.textPrimary,
    )
    Spacer(Modifier.height(12.dp))
    // `nextFocusRequester` sends focus from the name field to the children toggle.
    TvTextField(
        value = profileName(nameState),
        onValueChange = { setProfileName(nameState, it) },
        label = "Nome",
        modifier = Modifier.fillMaxWidth(),
        focusRequester = nameRequester,
        nextFocusRequester = toggleRequester,
    )
    Spacer(Modifier.height(10.dp))
    // The explicit up and down targets replace default D-pad search, so moving from the toggle
    // always lands on the name field or the create button.
    TvSettingToggle(
        title = "Perfil infantil",
        subtitle = "Identifica o perfil como infantil; os bloqueios continuam sob seu controle.",
        checked = isChildProfile(childState),
        onCheckedChange = { setChildProfile(childState, it) },
        modifier = Modifier
            .focusRequester(toggleRequester)
            .focusProperties {
                up = nameRequester
                down = createRequester
            },
    )
    Spacer(Modifier.height(12.dp))
    // Create trims the name before storing it, so "  Kids  " becomes "Kids". It then empties the
    // field and clears the children flag for the next entry. A blank name keeps the button
    // disabled and is also rejected inside the click.
    FocusButton(
        label = "Criar perfil",
        onClick = {
            if (profileName(nameState).isNotBlank()) {
                model.createProfile(profileName(nameState).trim(), isChildProfile(childState))
                setProfileName(nameState, "")
                setChildProfile(childState, false)
            }
        },
        enabled = profileName(nameState).isNotBlank(),
        modifier = Modifier
            .focusRequester(createRequester)
            .focusProperties { up = toggleRequester },
    )
}

@Composable
private fun ColumnScope.adultContentSection(
    model: AppViewModel,
    controller: NavHostController
) {
    Text(
        text = "Controle parental",
        style = MaterialTheme.typography.titleLarge,
        color = AppColors.textPrimary,
    )
    Spacer(Modifier.height(12.dp))
    // As in the settings pane, the PIN status is read by calling `hasPin()` at composition, once
    // for the text and once for the colour.
    Text(
        text = if (model.container.pinManager.hasPin()) "PIN configurado" else "PIN não configurado",
        color = if (model.container.pinManager.hasPin()) AppColors.success else AppColors.warning,
    )
    Text(
        text = "PIN, categorias bloqueadas e canais individuais são configurados em Conteúdos adultos.",
        color = AppColors.textSecondary,
        modifier = Modifier.padding(top = 6.dp),
    )
    Spacer(Modifier.height(12.dp))
    FocusButton(
        label = "Configurar conteúdos adultos",
        onClick = { controller.navigate("adult-content") },
    )
}

@Composable
private fun adultPinSettingsItem(
    parentalPinConfigured: MutableState<Boolean>,
    pinInput: MutableState<String>,
    confirmPinInput: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    viewModel: AppViewModel
) = SettingsPanel("PIN parental") {
    // The PIN section receives the screen-owned states directly, so its edits and `saveNewPin`
    // update the same values that AdultContentScreen reads for `pinEnabled`.
    adultContentPinSection(
        parentalPinConfigured,
        pinInput,
        confirmPinInput,
        pinManager,
        context,
        viewModel
    )
}

private fun popBackStackAction(navController: NavHostController) {
    navController.popBackStack()
}

/**
 * The PIN length range is 4..8 inclusive. The maximum also caps what the input fields accept, and
 * both bounds decide whether the save buttons are enabled.
 */
private const val adultPinMinLength = 4
private const val adultPinMaxLength = 8

// The PIN must be 4 to 8 digits and match its confirmation before it is stored.
private fun saveNewPin(
    context: Context,
    pin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    viewModel: AppViewModel,
    parentalEnabled: MutableState<Boolean>
) {
    // Three checks reject the PIN: length outside 4..8, a non-digit, or a mismatch with the
    // confirmation. For example, "1234" with confirmation "1235" fails the third check, and "123"
    // fails the first.
    if (
        pinValue(pin).length !in adultPinMinLength..adultPinMaxLength ||
        !pinValue(pin).all { it.isDigit() } ||
        pinValue(pin) != confirmPinValue(confirmPin)
    ) {
        Toast.makeText(
            context,
            "Os PINs devem ser iguais e ter de 4 a 8 dígitos",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    // `setPin` is wrapped in `runCatching`. Only on success are both fields emptied, the section
    // marked as having a PIN, and the session unlocks cleared, so protected items ask for the new
    // PIN.
    runCatching { pinManager.setPin(pinValue(pin)) }
        .onSuccess {
            setPinValue(pin, "")
            setConfirmPinValue(confirmPin, "")
            setParentalEnabled(parentalEnabled, true)
            viewModel.clearParentalSessionUnlocks()
            Toast.makeText(context, "PIN parental salvo", Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            Toast.makeText(
                context,
                "Não foi possível salvar o PIN neste dispositivo: ${error.message ?: "erro de segurança"}",
                Toast.LENGTH_LONG
            ).show()
        }
}

// The adult-content list: the PIN panels, then one parental-block row per custom and live
// category, VOD and series category, and channel.
private fun buildAdultContentList(
    filteredVodCategories: List<VodCategoryEntity>,
    filteredSeriesCategories: List<SeriesCategoryEntity>,
    filteredLive: List<CanonicalChannelEntity>,
    pinEnabled: MutableState<Boolean>,
    pinInput: MutableState<String>,
    pinConfirm: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    vm: AppViewModel,
    technical: State<TechnicalSettings>,
    parentalUnlocked: Boolean,
    customCategories: State<List<CustomCategoryEntity>>,
    parentalSessionKey: String,
    activeProfile: State<UserProfileEntity?>,
    liveCategories: State<List<RawLiveCategoryEntity>>,
    activeServer: State<ServerProfileEntity?>,
    searchState: MutableState<String>,
    customizationsById: Map<String, ChannelCustomizationEntity>,
    scope: LazyListScope
) {
    // Builds the adult-content list in a fixed order: PIN panel, display options, the live
    // category intro, then the category sections, and finally the channel search and channel rows.
    scope.item {
        adultPinSettingsItem(
            parentalPinConfigured = pinEnabled,
            pinInput = pinInput,
            confirmPinInput = pinConfirm,
            pinManager = pinManager,
            context = context,
            viewModel = vm
        )
    }

    scope.item { adultContentProtectedSection(vm, technical, parentalUnlocked) }

    scope.item(content = liveCategoriesIntroItem)

    // The warning item is added only while the screen-local PIN flag is false. It disappears as
    // soon as a PIN is saved, because the builder runs again.
    if (!isParentalEnabled(pinEnabled)) {
        scope.item(content = pinRequiredWarningItem)
    }

    // Lazy list keys must be unique across the whole list, so each section prefixes its own keys.
    val customGroupItems = readAdultCustomList(customCategories)
    // Each row object is created once per build and then invoked with the item scope and an index.
    // It receives the session key and unlock flag, so a verified PIN can authorize later toggles.
    val customRow = AdultContentCategoryItem(customGroupItems, vm, parentalUnlocked, parentalSessionKey, activeProfile, pinEnabled)
    // `items(count, key, contentType)` is used with indices. For example, custom category 7 and
    // server category 7 get the keys "custom:7" and "server:7", which do not collide.
    scope.items(
        customGroupItems.size,
        { customCategoryKey(customGroupItems[it]) },
        AdultContentCategoryContentType(AdultContentNullItemType, customGroupItems)
    ) { customRow(this, it) }

    val liveGroupItems = readAdultRawLiveList(liveCategories)
    val liveRow = AdultContentLiveCategoryItem(liveGroupItems, vm, parentalUnlocked, parentalSessionKey, activeServer, activeProfile, pinEnabled)
    // Here the content type comes from a lambda on the index rather than from a prebuilt object.
    // Each live category row derives its type from its own entity.
    scope.items(
        liveGroupItems.size,
        { serverCategoryKey(liveGroupItems[it]) },
        { AdultContentNullLiveItemType(liveGroupItems[it]) }
    ) { liveRow(this, it) }

    scope.item(content = movieCategoriesTitleItem)
    val vodRow = AdultVodCategoryItem(filteredVodCategories, vm, parentalUnlocked, parentalSessionKey, activeServer, activeProfile, pinEnabled)
    // VOD and series rows use the lists already filtered in AdultContentScreen, keyed "vodcat:"
    // and "seriescat:" plus the category id.
    scope.items(filteredVodCategories.size, { vodCategoryKey(filteredVodCategories[it]) }) { vodRow.invoke(this, it) }

    scope.item(content = seriesCategoriesTitleItem)
    val seriesRow = AdultSeriesCategoryItem(filteredSeriesCategories, vm, parentalUnlocked, parentalSessionKey, activeServer, activeProfile, pinEnabled)
    scope.items(filteredSeriesCategories.size, { seriesCategoryKey(filteredSeriesCategories[it]) }) { seriesRow.invoke(this, it) }

    // The search header shows the count of the filtered channel list. Typing in it changes
    // `searchState`, which recomputes `filteredLive` in AdultContentScreen.
    scope.item { ChannelsSearchHeader(filteredLive, searchState) }
    val channelRow = AdultContentChannelItem(filteredLive, customizationsById, vm, parentalUnlocked, parentalSessionKey, activeProfile, pinEnabled)
    // Channel rows are keyed by the channel's `id` with the "channel:" prefix. Their shown names
    // can come from `customizationsById`.
    scope.items(
        filteredLive.size,
        { channelKey(filteredLive[it]) },
        AdultContentChannelContentType(AdultContentNullItemType, filteredLive)
    ) { channelRow(this, it) }
}

private fun adultContentItems(
    vodGenres: List<VodCategoryEntity>,
    seriesGenres: List<SeriesCategoryEntity>,
    liveChannels: List<CanonicalChannelEntity>,
    parentalPinConfigured: MutableState<Boolean>,
    pinInput: MutableState<String>,
    confirmPinInput: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    viewModel: AppViewModel,
    settingsState: State<TechnicalSettings>,
    hasPin: Boolean,
    customGroups: State<List<CustomCategoryEntity>>,
    sourceId: String,
    protectedKeys: State<Set<String>>,
    liveGroups: State<List<RawLiveCategoryEntity>>,
    detectedAdultKeys: State<Set<String>>,
    searchQuery: MutableState<String>,
    channelGroupNames: Map<String, String>,
    scope: LazyListScope
) {
    scope.item {
        adultPinSettingsItem(
            parentalPinConfigured = parentalPinConfigured,
            pinInput = pinInput,
            confirmPinInput = confirmPinInput,
            pinManager = pinManager,
            context = context,
            viewModel = viewModel
        )
    }

    scope.item {
        adultContentProtectedSection(viewModel, settingsState, hasPin)
    }

    scope.item {
        Text(
            "Grupos candidatos",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
        )
    }

    if (!isParentalEnabled(parentalPinConfigured)) {
        scope.item {
            Text(
                "Configure e habilite um PIN válido para editar proteções.",
                color = Color(0xFF94A3B8),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp)
            )
        }
    }

    val customGroupItems = customCategories(customGroups)

    scope.items(
        items = customGroupItems,
        key = ::customCategoryKey
    ) { group ->
        val groupName = group.name
        AdultProtectionRow(
            label = groupName,
            sub = "Grupo customizado",
            checked = groupName in protectedKeys.value,
            canToggle = hasPin && isParentalEnabled(parentalPinConfigured),
            onToggle = { viewModel.toggleLiveGroupAdultProtection(sourceId, groupName, it) }
        )
    }

    val liveGroupItems = rawLiveCategories(liveGroups)

    scope.items(
        items = liveGroupItems,
        key = ::rawLiveCategoryKey
    ) { group ->
        val detected = group.categoryId in detectedAdultKeys.value
        AdultProtectionRow(
            label = group.name,
            sub = "Tipo: Canais",
            checked = detected || group.categoryId in protectedKeys.value,
            canToggle = !detected && hasPin && isParentalEnabled(parentalPinConfigured),
            onToggle = { viewModel.toggleLiveGroupAdultProtection(sourceId, group.categoryId, it) }
        )
    }

    scope.item {
        Text(
            "Categorias VOD",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
        )
    }

    scope.items(
        items = vodGenres,
        key = ::vodCategoryKey
    ) { category ->
        val detected = category.categoryId in detectedAdultKeys.value
        AdultProtectionRow(
            label = category.name,
            sub = "Tipo: Filmes",
            checked = detected || category.categoryId in protectedKeys.value,
            canToggle = !detected && hasPin && isParentalEnabled(parentalPinConfigured),
            onToggle = { viewModel.toggleVodCategoryAdult(sourceId, category.categoryId, it) }
        )
    }

    scope.item {
        Text(
            "Categorias Séries",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
        )
    }

    scope.items(
        items = seriesGenres,
        key = ::seriesCategoryKey
    ) { category ->
        val detected = category.categoryId in detectedAdultKeys.value
        AdultProtectionRow(
            label = category.name,
            sub = "Tipo: Séries",
            checked = detected || category.categoryId in protectedKeys.value,
            canToggle = !detected && hasPin && isParentalEnabled(parentalPinConfigured),
            onToggle = { viewModel.toggleSeriesCategoryAdult(sourceId, category.categoryId, it) }
        )
    }

    scope.item {
        ChannelsSearchHeader(liveChannels, searchQuery)
    }

    scope.items(
        items = liveChannels,
        key = ::canonicalChannelKey
    ) { channel ->
        val channelKey = channel.canonicalKey

        AdultProtectionRow(
            label = channel.displayName,
            sub = if (channel.isAdult) "Protegido por sinalização da origem" else channelGroupNames[channelKey] ?: "Tipo: Canais",
            checked = channel.isAdult || channelKey in protectedKeys.value,
            canToggle = !channel.isAdult && hasPin && isParentalEnabled(parentalPinConfigured),
            onToggle = { viewModel.toggleChannelProtection(sourceId, channelKey, it) }
        )
    }
}

@Composable
private fun AdultProtectionRow(label: String, sub: String, checked: Boolean, canToggle: Boolean, onToggle: (Boolean) -> Unit) =
    TvSettingToggle(label, sub, checked) { if (canToggle) onToggle(it) }

private fun isParentalEnabled(value: MutableState<Boolean>): Boolean = value.value

private fun setParentalEnabled(value: MutableState<Boolean>, enabled: Boolean) {
    value.value = enabled
}

private fun pinValue(value: MutableState<String>): String = value.value

private fun confirmPinValue(value: MutableState<String>): String = value.value

private fun currentPinValue(value: MutableState<String>): String = value.value

private fun setPinValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setConfirmPinValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun customCategories(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> {
    return state.value
}

private fun rawLiveCategories(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> {
    return state.value
}

private fun rawLiveCategoryKey(item: RawLiveCategoryEntity): String {
    return item.categoryId
}

private fun canonicalChannelKey(item: CanonicalChannelEntity): String {
    return item.canonicalKey
}

@Composable
private fun ColumnScope.adultContentPinSection(
    pinSetState: MutableState<Boolean>,
    newPinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    model: AppViewModel,
) {
    // The delegated vars read and write the screen-owned MutableStates directly, so clearing them
    // here also clears them in AdultContentScreen.
    var pinSet by pinSetState
    var newPin by newPinState
    var confirmPin by confirmPinState

    Text(
        if (pinSet) "PIN configurado" else "Nenhum PIN configurado",
        color = if (pinSet) AppColors.success else AppColors.warning,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "Em instalações novas, o PIN inicial é 1234. Recomendamos alterá-lo.",
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // PIN fields keep digits only, at most 8 of them
        TvTextField(
            value = newPin,
            onValueChange = { newPin = it.filter(Char::isDigit).take(adultPinMaxLength) },
            label = if (pinSet) "Novo PIN" else "PIN",
            modifier = Modifier.weight(1f),
            visualTransformation = PasswordVisualTransformation(),
        )
        TvTextField(
            value = confirmPin,
            onValueChange = { confirmPin = it.filter(Char::isDigit).take(adultPinMaxLength) },
            label = "Confirmar PIN",
            modifier = Modifier.weight(1f),
            visualTransformation = PasswordVisualTransformation(),
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With a PIN already stored, the user can change or remove it. Without one, only "Definir
        // PIN" is offered.
        if (pinSet) {
            // Enabling only checks the length of both fields. Whether they match and contain only
            // digits is checked by `saveNewPin` when the button is clicked.
            val pinFieldsValid =
                newPin.length in adultPinMinLength..adultPinMaxLength &&
                confirmPin.length in adultPinMinLength..adultPinMaxLength
            ParentalActionButton(
                "Alterar PIN",
                pinManager,
                onClick = {
                    saveNewPin(context, newPinState, confirmPinState, pinManager, model, pinSetState)
                },
                enabled = pinFieldsValid,
            )
            // Removing the PIN also clears the local flag, both input fields and the session
            // unlocks. As the toast says, blocks stay inactive until a new PIN is set.
            ParentalActionButton(
                "Remover PIN",
                pinManager,
                onClick = {
                    pinManager.clear()
                    pinSet = false
                    newPin = ""
                    confirmPin = ""
                    model.clearParentalSessionUnlocks()
                    Toast.makeText(
                        context,
                        "PIN removido; os bloqueios ficam inativos até definir outro PIN",
                        Toast.LENGTH_LONG,
                    ).show()
                },
            )
        } else {
            val pinFieldsValid =
                newPin.length in adultPinMinLength..adultPinMaxLength &&
                confirmPin.length in adultPinMinLength..adultPinMaxLength
            FocusButton(
                label = "Definir PIN",
                onClick = {
                    saveNewPin(context, newPinState, confirmPinState, pinManager, model, pinSetState)
                },
                enabled = pinFieldsValid,
            )
        }
    }
}

@Composable
private fun LazyItemScope.adultContentProtectedSection(
    model: AppViewModel,
    settingsState: State<TechnicalSettings>,
    sessionAuthorized: Boolean,
) {
    SettingsPanel("Exibição de conteúdo protegido") {
        AdultContentPanel(model, settingsState, sessionAuthorized)
    }
}

// Adult-content panel, channel search header, list item keys and the parental-block row.

@Composable
private fun AdultContentPanel(model: AppViewModel, state: State<TechnicalSettings>, sessionAuthorized: Boolean) {
    // The toggle's checked state uses the settings read at composition. The remembered setter
    // reads the State again at click time, so the copy it writes is based on the latest settings.
    val settings = adultContentSettings(state)
    val setHideBlocked = remember(model, state) {
        { checked: Boolean -> model.updateSettings(adultContentSettings(state).copy(hideBlockedContent = checked)) }
    }
    TvSettingToggle(
        "Ocultar conteúdos bloqueados",
        "Quando ativado, categorias e itens bloqueados deixam de aparecer nas listas. O bloqueio continua ativo mesmo quando oculto.",
        settings.hideBlockedContent,
        onCheckedChange = setHideBlocked
    )
    // The authorized-session note appears only when the profile's session key is in the view
    // model's unlock set.
    if (sessionAuthorized) {
        Text(
            "Sessão de configuração autorizada: novos bloqueios/desbloqueios não pedirão o PIN novamente até o app ser encerrado ou o PIN ser alterado.",
            color = AppColors.success,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Stable per-item keys for the adult-content list sections.
private fun customCategoryKey(it: CustomCategoryEntity) = "custom:${it.id}"
private fun serverCategoryKey(it: RawLiveCategoryEntity) = "server:${it.categoryId}"
private fun vodCategoryKey(it: VodCategoryEntity) = "vodcat:${it.categoryId}"
private fun seriesCategoryKey(it: SeriesCategoryEntity) = "seriescat:${it.categoryId}"

@Composable
private fun LazyItemScope.ChannelsSearchHeader(
    channels: List<CanonicalChannelEntity>,
    searchState: MutableState<String>
) {
    SectionTitle("TV ao vivo — canais individuais")
    val query = adultContentSearch(searchState)
    // The setter is remembered once. It writes into the MutableState owned by AdultContentScreen,
    // which drives the channel filter there.
    val setQuery = remember<(String) -> Unit> {
        { query -> setAdultContentSearch(searchState, query) }
    }
    TvTextField(
        query,
        setQuery,
        "Filtrar pelo nome do canal",
        Modifier.fillMaxWidth(),
        placeholder = "Ex.: Adult, Playboy, Canal X"
    )
    // The count reflects the list passed in, which is the already filtered list. A narrowed query
    // therefore lowers the number shown.
    Text(
        "${channels.size} canais encontrados",
        modifier = Modifier.padding(top = 6.dp),
        color = AppColors.textSecondary
    )
}

/**
 * Channel keys use the channel's `id`, prefixed "channel:", so they cannot collide with category
 * keys in the same lazy list.
 */
private fun channelKey(it: CanonicalChannelEntity) = "channel:${it.id}"

@Composable
internal fun ParentalBlockRow(
    vm: AppViewModel,
    profileId: String?,
    type: String?,
    key: String?,
    itemName: String?,
    configured: Boolean,
    authenticated: Boolean,
    action: () -> Unit
) {
    // The row owns its own coroutine scope, so a toggle launched from it is cancelled if the row
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Starts as unblocked and is then loaded from the library; stays unblocked without a profile.
    val blockedState = remember(profileId, type, key) { mutableStateOf(false) }
    // The effect restarts whenever the profile, type or key changes, cancelling the previous
    // lookup. Because of the short-circuit, `isBlocked` is never called without a profile id.
    LaunchedEffect(profileId, type, key) {
        setParentalBlockedValue(
            blockedState,
            profileId != null && vm.container.library.isBlocked(profileId, type, key)
        )
    }
    TvPanel(Modifier.fillMaxWidth()) {
        parentalBlockRowPanel(
            vm,
            profileId,
            scope,
            blockedState,
            type,
            key,
            configured,
            authenticated,
            action,
            itemName
        )
    }
}

/**
 * The row's title and state, and the button that flips the block through the library. While the
 * session is not authorized the button asks the PIN first, and a verified PIN authorizes it.
 */
@Composable
private fun ColumnScope.parentalBlockRowPanel(
    model: AppViewModel,
    profileId: String?,
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    type: String?,
    itemId: String?,
    enabled: Boolean,
    sessionAuthorized: Boolean,
    onSessionAuthorized: () -> Unit,
    title: String?
) {
    // The label, the colour and the button text all follow the same local blocked flag, which the
    // launched toggle receives as its state holder.
    val blocked = parentalBlockedValue(state)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title.orEmpty(), style = MaterialTheme.typography.titleMedium, color = AppColors.textPrimary)
            Text(
                if (blocked) "Bloqueado por PIN" else "Liberado",
                color = if (blocked) AppColors.warning else AppColors.textSecondary,
            )
        }
        ParentalActionButton(
            if (blocked) "Desbloquear" else "Bloquear",
            model.container.pinManager,
            {
                // All three ids must be present for a toggle. When any is null the click does
                // nothing, while the button still shows.
                if (profileId != null && type != null && itemId != null) {
                    scope.launch { toggleParentalBlock(model, profileId, type, itemId, state) }
                }
            },
            enabled && profileId != null,
            !sessionAuthorized,
            onSessionAuthorized,
        )
    }
}

private fun parentalBlockedValue(state: MutableState<Boolean>): Boolean = state.value

private fun setParentalBlockedValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun CategoryParentalBlockRow(
    model: AppViewModel,
    profileId: String?,
    title: String,
    categoryId: String,
    sourceId: String?,
    defaultBlocked: Boolean,
    enabled: Boolean,
    pinRequired: Boolean,
    onPinVerified: () -> Unit,
) {
    var blockedState by remember(profileId, categoryId, defaultBlocked) { mutableStateOf(defaultBlocked) }
    val scope = rememberCoroutineScope()

    TvPanel {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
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
                    if (profileId != null) {
                        scope.launch {
                            model.toggleCategoryBlock(profileId, categoryId, sourceId, blockedState)
                            blockedState = !blockedState
                        }
                    }
                },
                enabled && profileId != null,
                pinRequired,
                onPinVerified,
            )
        }
    }
}

@Composable
private fun ColumnScope.CategoryCreateRow(model: AppViewModel, categoryName: MutableState<String>) {
    Text(
        "Criar categoria personalizada",
        color = AppColors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The field's value and its setter both go through the MutableState supplied by
        // CategoriesScreen. That state is remembered there, so it survives recomposition of this
        // row.
        TvTextField(
            value = categoryNameOf(categoryName),
            onValueChange = { value: String -> setCategoryName(categoryName, value) },
            label = "Nome da categoria",
            modifier = Modifier.weight(1f),
        )
        FocusButton(
            label = "Criar",
            onClick = {
                if (categoryNameOf(categoryName).isNotBlank()) {
                    // The name is trimmed before creation, then the field is emptied. Blank names
                    // keep the button disabled and are also ignored inside the click.
                    model.createCategory(categoryNameOf(categoryName).trim())
                    setCategoryName(categoryName, "")
                }
            },
            enabled = categoryNameOf(categoryName).isNotBlank(),
        )
    }
}
private fun LazyListScope.categoryItems(
    liveGroups: List<RawLiveCategoryEntity>,
    customCategories: State<List<CustomCategoryEntity>>,
    nav: NavHostController,
    customizations: Map<String, CategoryCustomizationEntity>,
) {
    // The custom section, with its title, is added only when at least one custom category exists.
    // Custom categories are ordered by id using plain string comparison.
    if (readCategoriesCustomList(customCategories).isNotEmpty()) {
        item(content = customCategoriesTitleItem)
        val customs = readCategoriesCustomList(customCategories).sortedBy { it.id }
        val customRow = CategoriesScreenItemContent(customs, nav)
        items(customs.size, { customCategoryKey(customs[it]) }, CategoriesItemContentType(CategoriesNullItemType, customs)) { customRow(this, it) }
    }
    // Server categories always get their own title. They are drawn in the order the caller gives,
    // which in CategoriesScreen is the custom sort order.
    item(content = serverCategoriesTitleItem)
    val serverRow = CategoriesScreenServerItemContent(liveGroups, customizations, nav)
    // Keys and content types come from lookup objects built from the same list. Keys follow the
    // "server:" plus category id form from `serverCategoryKey`.
    items(liveGroups.size, CategoriesScreenKeyLookup(::serverCategoryKey, liveGroups), CategoriesScreenContentTypeLookup(CategoriesScreenNullContentType, liveGroups)) { serverRow(this, it) }
}

// Category editor screen: resolves the edited category from the live, customized and
// custom lists and shows its header, a back button, and either an empty state or the
// editing panel.
@Composable
fun CategoryEditorScreen(model: AppViewModel, navController: NavHostController, kind: String, categoryId: String) {
    val liveCategories by model.liveCategories.collectAsStateWithLifecycle()
    val customizations by model.categoryCustomizations.collectAsStateWithLifecycle()
    val customCategories by model.customCategories.collectAsStateWithLifecycle()
    val server = model.activeServer.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The route's kind decides which list is searched. "custom" looks up by `id`. "server" looks
    // up the live category and its customization by `categoryId`.
    val custom = remember(customCategories, kind, categoryId) { if (kind == "custom") customCategories.find { it.id == categoryId } else null }
    val live = remember(liveCategories, kind, categoryId) { if (kind == "server") liveCategories.find { it.categoryId == categoryId } else null }
    val override = remember(customizations, kind, categoryId) { if (kind == "server") customizations.find { it.categoryId == categoryId } else null }
    // Name precedence runs from custom name, to override `customName`, to server name, to empty.
    // For example, server category "Esportes" with override name "Futebol" starts as "Futebol". An
    // override without a name falls back to "Esportes".
    val initialName = custom?.name ?: override?.customName ?: live?.name.orEmpty()
    val initialHidden = custom?.hidden ?: override?.hidden ?: false
    // The field state is keyed on `initialName`. If the flows later deliver a different stored
    // name, the field resets to it.
    val name = remember(kind, categoryId, initialName) { mutableStateOf(initialName) }
    val hidden = remember(kind, categoryId, initialHidden) { mutableStateOf(initialHidden) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 30.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The subtitle is "Categoria do servidor" for server kinds. For other kinds, an id ending
        // in ":my-tv" shows "Minha TV", and anything else shows "Categoria personalizada".
        Row(verticalAlignment = Alignment.CenterVertically) { TvPageHeader("Editar categoria", if (kind == "server") "Categoria do servidor" else if (categoryId.endsWith(":my-tv")) "Minha TV" else "Categoria personalizada"); Spacer(Modifier.weight(1f)); FocusButton("Voltar",{navController.popBackStack()}) }
        Spacer(Modifier.height(18.dp))
        // A custom kind with no match, or a server kind with no live category, shows the empty
        // state, whose button goes back. Otherwise the editor panel is drawn.
        if ((kind == "custom" && custom == null) || (kind == "server" && live == null)) EmptyState("Categoria não encontrada", "Ela pode ter sido removida ou o servidor atual foi alterado.", "Voltar") { navController.popBackStack() } else TvPanel(modifier = Modifier.fillMaxWidth()) { CategoryEditorContent(name, hidden, scope, kind, custom, model, server, live, override, navController) }
    }
}

private fun categoryEditorName(state: MutableState<String>): String {
    return state.value
}

private fun categoryEditorHidden(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCategoryEditorHidden(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Panel content of the category editor: display name field, hide toggle and save/cancel buttons.
@Composable
fun ColumnScope.CategoryEditorContent(
    nameState: MutableState<String>,
    hiddenState: MutableState<Boolean>,
    scope: CoroutineScope,
    kind: String,
    customEntity: CustomCategoryEntity?,
    model: AppViewModel,
    serverState: State<ServerProfileEntity?>,
    liveCategory: RawLiveCategoryEntity?,
    customization: CategoryCustomizationEntity?,
    controller: NavHostController
) {
    val name = categoryEditorName(nameState)
    TvTextField(
        value = name,
        onValueChange = { setCategoryEditorName(nameState, it) },
        label = "Nome exibido",
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(12.dp))
    // The hint text flips with the hidden flag, telling the user whether the category is currently
    // hidden from lists or visible.
    val hint = if (categoryEditorHidden(hiddenState)) "A categoria está oculta das listas. Desative para torná-la visível novamente." else "A categoria está visível nas listas."
    val hidden = categoryEditorHidden(hiddenState)
    TvSettingToggle(
        title = "Ocultar categoria",
        subtitle = hint,
        checked = hidden,
    ) { setCategoryEditorHidden(hiddenState, it) }
    Spacer(Modifier.height(16.dp))
    Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
        FocusButton("Salvar", {
            // Saving runs only for a non-blank name. It receives the states themselves, so it
            // reads the name and hidden flag as they are when the coroutine runs.
            if (!categoryEditorName(nameState).isBlank()) {
                scope.launch { categoryEditorSave(kind, customEntity, liveCategory, customization, model, controller, nameState, hiddenState, serverState) }
            }
        }, enabled = categoryEditorName(nameState).isNotBlank())
        FocusButton("Cancelar", { controller.popBackStack() })
    }
}

/**
 * Reads the current settings. It is called both at composition and inside click handlers, so the
 * copies written there start from the latest values.
 */
fun adultContentSettings(state: State<TechnicalSettings>): TechnicalSettings = state.value
/**
 * Reads the active server or null. Callers use null to drop server-only controls such as EPG
 * clearing and the region panel.
 */
private fun serverOf(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value
/**
 * Reads the active profile or null. The export, import and restore paths return without doing
 * anything when it is null.
 */
fun userOf(state: State<UserProfileEntity?>): UserProfileEntity? = state.value
private fun readLicense(state: State<LicenseSnapshot>): LicenseSnapshot = state.value
private fun readUpdateState(state: State<UpdateState>): UpdateState = state.value
internal fun setSettingsPane(state: MutableState<SettingsPane?>, pane: SettingsPane?) { state.value = pane }

private fun readProfilesList(state: State<List<UserProfileEntity>>): List<UserProfileEntity> = state.value
fun readProfilesUserProfile(state: State<UserProfileEntity?>): UserProfileEntity? = state.value
private fun setProfileName(state: MutableState<String>, text: String) { state.value = text }

fun readAdultUserProfile(state: State<UserProfileEntity?>): UserProfileEntity? = state.value
fun readAdultServerProfile(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value
private fun readAdultRawLiveList(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> = state.value
private fun readAdultCustomList(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value
private fun readAdultChannelList(state: State<List<CanonicalChannelEntity>>): List<CanonicalChannelEntity> = state.value
private fun readAdultVodList(state: State<List<VodCategoryEntity>>): List<VodCategoryEntity> = state.value
private fun readAdultSeriesList(state: State<List<SeriesCategoryEntity>>): List<SeriesCategoryEntity> = state.value
private fun readAdultCustomizationList(state: State<List<ChannelCustomizationEntity>>): List<ChannelCustomizationEntity> = state.value
private fun readAdultTechnicalSettings(state: State<TechnicalSettings?>): TechnicalSettings? = state.value
private fun adultContentSearch(state: MutableState<String>): String = state.value
private fun setAdultContentSearch(state: MutableState<String>, text: String) { state.value = text }
private fun setAdultTextB(state: MutableState<String>, text: String) { state.value = text }
private fun setAdultTextC(state: MutableState<String>, text: String) { state.value = text }

private fun categoryNameOf(state: MutableState<String>): String = state.value
private fun readCategoriesCustomizationList(state: State<List<CategoryCustomizationEntity>>): List<CategoryCustomizationEntity> = state.value
private fun readCategoriesCustomList(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value
private fun setCategoryName(state: MutableState<String>, text: String) { state.value = text }

private fun readCategoryEditorRawLiveList(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> = state.value
private fun readCategoryEditorCustomizationList(state: State<List<CategoryCustomizationEntity>>): List<CategoryCustomizationEntity> = state.value
private fun readCategoryEditorCustomList(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value
fun readCategoryEditorServerProfile(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value
private fun setCategoryEditorName(state: MutableState<String>, name: String) { state.value = name }

internal fun LazyListScope.qualityToggle(
    model: AppViewModel,
    state: State<TechnicalSettings>
) = item {
    // Neither this toggle nor the autoplay toggle has a subtitle. Each writes its single field
    // into a copy of the settings read at click time.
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
    TvSettingToggle(
        title = "Próximo episódio automático",
        subtitle = null,
        checked = state.value.autoplayNextEpisode,
        onCheckedChange = { model.updateSettings(state.value.copy(autoplayNextEpisode = it)) }
    )
}

// A null preferred region means the region is chosen automatically.
internal fun LazyListScope.regionPanel(
    server: ServerProfileEntity,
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
            // A null `preferredRegion` is shown as "Automático", and the matching button below is
            // the selected one.
            Text(
                "Selecionado: ${server.preferredRegion ?: "Automático"}",
                color = AppColors.primary,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                item {
                    FocusButton(
                        label = "Automático",
                        selected = server.preferredRegion == null,
                        onClick = {
                            scope.launch {
                                // The change is made through `setRegionCascade` in a coroutine.
                                // The new region shows only after the server flow emits the
                                // updated profile and the pane rebuilds.
                                model.setRegionCascade(server, null)
                            }
                        }
                    )
                }
                // One button is created for each code in `BrazilianStates.codes`, labelled with
                // the raw code. The button equal to the stored region is drawn as selected.
                items(BrazilianStates.codes) { region ->
                    FocusButton(
                        label = region,
                        selected = server.preferredRegion == region,
                        onClick = {
                            scope.launch {
                                model.setRegionCascade(server, region)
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
                // Both buttons leave the settings screen: one for the category organizer, one for
                // the same mapping diagnostics route offered in the diagnostics pane.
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
    // The category flows are remembered per server id, so switching servers builds new flows. With
    // no server, an empty-list flow keeps both sections empty.
    val movieCategoriesFlow = remember(serverId) {
        active?.let { vm.container.library.movieCategories(it.id) } ?: flowOf(emptyList())
    }
    val seriesCategoriesFlow = remember(serverId) {
        active?.let { vm.container.library.seriesCategories(it.id) } ?: flowOf(emptyList())
    }
    // These are collected with plain `collectAsState`, starting from empty lists until the first
    // emission.
    val vodCategories by movieCategoriesFlow.collectAsState(initial = emptyList())
    val seriesCategories by seriesCategoriesFlow.collectAsState(initial = emptyList())
    val filteredVodCategories = remember(vodCategories) {
        // Remove entradas-agregadoras genericas ("Todos", "All", ...) que nao
        // sao categorias reais do catalogo.
        val genericBlockedNames = setOf(
            "todos", "todas",
            "all", "all movies", "todos os filmes"
        )
        // Names are trimmed and lowercased before the check. " All Movies " is removed as "all
        // movies", while "Filmes de ação" stays.
        vodCategories.filter { category ->
            category.name.trim().lowercase() !in genericBlockedNames
        }
    }
    // Series use their own set of generic names, which also covers both spellings of "todas as
    // séries".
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
    // The session key combines the profile id with a fixed suffix. Profile "p1" gives
    // "p1:PARENTAL_ADMIN", and no profile gives "default:PARENTAL_ADMIN".
    val parentalSessionKey = remember(activeProfile?.id) { "${activeProfile?.id ?: "default"}:PARENTAL_ADMIN" }
    val parentalUnlocked = parentalUnlocks.contains(parentalSessionKey)
    // Seeded once from `hasPin()` when the screen is first composed. After that, only `saveNewPin`
    // and "Remover PIN" change it.
    val pinEnabled = remember { mutableStateOf(pinManager.hasPin()) }
    val pinInput = remember { mutableStateOf("") }
    val pinConfirm = remember { mutableStateOf("") }
    val searchState = remember { mutableStateOf("") }
    val search by searchState
    // The map is rebuilt only when the customization list changes. Channel rows and the search
    // filter look up custom names in it.
    val customizationsById = remember(customizations) { customizations.associateBy { it.logicalChannelId } }

    // A blank query shows every channel. Otherwise a channel matches, ignoring case, on either its
    // custom name or its original name, so "sport" finds a channel renamed "SporTV 2".
    val filteredLive = remember(allChannels, search, customizationsById) {
        val q = search.trim()
        if (q.isBlank()) allChannels else allChannels.filter {
            val shownName = customizationsById[it.id]?.customName ?: it.displayName
            shownName.contains(q, ignoreCase = true) || it.displayName.contains(q, ignoreCase = true)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvPageHeader("Conteúdos adultos", "Defina o PIN e escolha categorias de TV, filmes e séries que exigirão desbloqueio.")
            Spacer(Modifier.weight(1f))
            FocusButton("Voltar", { popBackStackAction(nav) })
        }
        Spacer(Modifier.height(16.dp))
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 30.dp)
        ) {
            // The builder runs inside the LazyColumn content, so changes to the states it reads
            // rebuild the list.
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

// Lists the live categories, ordered by their custom sort order and then by their shown name, so that each
// one can be renamed or have its visibility changed. CategoryCreateRow and categoryItems build the panel and
// the list.
@Composable
fun CategoriesScreen(vm: AppViewModel, nav: NavHostController) {
    val categories by vm.liveCategories.collectAsStateWithLifecycle()
    val customizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    // Passed on as State, not as its value, so categoryItems reads it itself.
    val customCategories = vm.customCategories.collectAsStateWithLifecycle()
    val newCategoryName = remember { mutableStateOf("") }
    // The map is keyed by `categoryId`. It is used both for sorting here and for the rows built in
    // `categoryItems`.
    val customizationMap = remember(customizations) {
        customizations
            .associateBy { it.categoryId }
    }
    // Sorting is by `sortOrder`, with a missing customization counting as 0, and then by shown
    // name using case-sensitive string order. A category with order 2 comes after an uncustomized
    // one, and "Zeta" sorts before "abc".
    val sortedCategories = remember(categories, customizations) {
        categories
            .sortedWith(compareBy<RawLiveCategoryEntity>({ customizationMap[it.categoryId]?.sortOrder ?: 0 }, { customizationMap[it.categoryId]?.customName ?: it.name }))
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvPageHeader("Categorias / Minha TV", "Selecione uma categoria para renomear ou alterar sua visibilidade.")
            Spacer(Modifier.weight(1f))
            FocusButton("Voltar", { nav.popBackStack() })
        }
        Spacer(Modifier.height(14.dp))
        TvPanel(Modifier.fillMaxWidth()) {
            CategoryCreateRow(vm, newCategoryName)
        }
        Spacer(Modifier.height(14.dp))
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The sorted server list, the custom category State and the customization map are
            // passed down, and `categoryItems` adds both sections.
            categoryItems(sortedCategories, customCategories, nav, customizationMap)
        }
    }
}

/** A required update blocks the whole app, before the licence check, until it is installed. */
@Composable
fun MandatoryUpdateScreen(updates: AppUpdateManager, state: UpdateState) {
    Box(Modifier.fillMaxSize().background(AppColors.background), contentAlignment = Alignment.Center) {
        TvPanel(Modifier.widthIn(max = 760.dp)) {
            TvPageHeader(
                "Atualização obrigatória",
                "Esta versão do AldeTra não pode mais ser usada. Instale a versão ${state.latestVersion ?: "nova"} para continuar.",
            )
            Spacer(Modifier.height(12.dp))
            // The same updater content is reused, so the check, download and install buttons work
            // exactly as in the settings pane.
            UpdateSettingsContent(updates, state)
        }
    }
}

/** The optional-update notice shown over the app; it closes with "Agora não" until the next version. */
@Composable
fun OptionalUpdateNotice(updates: AppUpdateManager, state: UpdateState) {
    // The dismissed flag is saved per `latestVersion`. A newer version gets a fresh false, so the
    // notice appears again.
    var dismissed by rememberSaveable(state.latestVersion) { mutableStateOf(false) }
    // Nothing is drawn when there is no update, when the update is required (the mandatory screen
    // covers that case), or after "Agora não".
    if (!state.updateAvailable || state.required || dismissed) return
    TvPanel(Modifier.padding(24.dp).widthIn(max = 560.dp)) {
        UpdateSettingsContent(updates, state)
        Spacer(Modifier.height(8.dp))
        FocusButton("Agora não", { dismissed = true })
    }
}

/** Tells, once per start, that the app runs on a trial licence and until when. */
@Composable
fun TrialStartupNotice(snapshot: LicenseSnapshot) {
    // Visibility survives recomposition and saved-state restore. A process that starts again
    // begins visible once more.
    var visible by rememberSaveable { mutableStateOf(true) }
    // The notice only applies to TRIAL snapshots. Any other code, or a click on OK, hides it.
    if (snapshot.code != LicenseCode.TRIAL || !visible) return
    TvPanel(Modifier.padding(24.dp).widthIn(max = 560.dp)) {
        Text("Teste gratuito", color = AppColors.primary, style = MaterialTheme.typography.titleLarge)
        snapshot.expiresAtEpochMs?.let { Text("Válido até ${licenseDate(it)}", color = AppColors.textSecondary) }
        snapshot.activationCode?.let { Text("Código do aparelho: $it", color = AppColors.textSecondary) }
        Spacer(Modifier.height(8.dp))
        FocusButton("OK", { visible = false })
    }
}

/** A refused licence: the reason, the device's activation code and a retry that asks the backend again. */
@Composable
fun LicenseBlockedScreen(snapshot: LicenseSnapshot, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize().background(AppColors.background), contentAlignment = Alignment.Center) {
        TvPanel(Modifier.widthIn(max = 760.dp)) {
            // The snapshot's reason is shown when present, otherwise a generic message that the
            // licence could not be validated.
            TvPageHeader("Licença não liberada", snapshot.reason ?: "Não foi possível validar a licença deste aparelho.")
            snapshot.activationCode?.let { code ->
                Spacer(Modifier.height(12.dp))
                Text("Código do aparelho", color = AppColors.textSecondary)
                Text(code, color = AppColors.textPrimary, style = MaterialTheme.typography.headlineMedium)
            }
            Spacer(Modifier.height(16.dp))
            // The retry is supplied by the caller. This screen does not call the licensing service
            // itself.
            FocusButton("Tentar novamente", onRetry)
        }
    }
}

/*
 * Compose screens for the start-up path and the home page: bootstrap routing, profile choice, the
 * server list with its add form, region choice, library sync and the home rows. Each screen reads
 * AppViewModel StateFlows through collectAsStateWithLifecycle and moves on through
 * NavHostController routes, often via resetTo. With no saved server, bootstrap sends the user to
 * the "servers" route. From there, addServer's callback opens the region route, and any region
 * choice opens the sync route. The view model's shared operation state drives both the form's
 * status line and the sync panels. Home content is filtered by the hide-blocked setting, which
 * only applies when a PIN exists.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvCard
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.resetTo
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Start-up router that runs once (LaunchedEffect keyed on Unit) while a loading message shows. It
 * then replaces the back stack with the first real screen. It checks in this order: no servers,
 * then making sure a server is active, then the startupDestination setting. Only LAST_CHANNEL can
 * go on to open the player on top of the live screen.
 */
@Composable
fun BootstrapScreen(vm: AppViewModel, nav: NavHostController) {
    LoadingState("Abrindo biblioteca...")
    LaunchedEffect(Unit) {
        // A one-shot read of the stored servers. All routing below is decided from this snapshot
        // and is not redone if servers change later.
        val servers = vm.container.database.serverDao().allNow()
        if (servers.isEmpty()) {
            nav.resetTo("servers")
            return@LaunchedEffect
        }
        // Prefers the server flagged active. If none is flagged, it falls back to the first one
        // and activates it on the next line, so the last channel is looked up for the server that
        // will be in use. Example: [A inactive, B inactive] → A is chosen and activated.
        val activeServer = servers.firstOrNull { it.isActive } ?: servers.first()
        if (!activeServer.isActive) vm.activateServer(activeServer.id)
        // first() waits for one emission of the technical settings and keeps only that value, so
        // later setting changes do not alter this start-up decision.
        val technical = vm.container.settings.technical.first()
        // Only LAST_CHANNEL yields a profile id. The HOME and LIVE branches navigate and leave the
        // effect, so the code after this when runs only for LAST_CHANNEL.
        val profileId = when (technical.startupDestination) {
            StartupDestination.HOME -> { nav.resetTo("home"); return@LaunchedEffect }
            StartupDestination.LIVE -> { nav.resetTo("live"); return@LaunchedEffect }
            StartupDestination.LAST_CHANNEL -> vm.container.library.activeProfileId()
        }
        // The last live channel this profile watched on this server. Null means there is no such
        // record, and live TV is the fallback.
        val lastChannelId = vm.container.library.lastLiveChannelId(profileId, activeServer.id)
        if (lastChannelId == null) {
            nav.resetTo("live")
            return@LaunchedEffect
        }
        // Only channels from the "my TV" list carry a custom context into the player
        val contextId = if (vm.container.library.isMyTvChannel(lastChannelId)) "custom:$profileId:my-tv" else null
        // The channel counts as blocked only when all three hold: hiding is enabled, a PIN exists,
        // and liveBlockKeys finds at least one block for it in this context. Without a PIN nothing
        // is hidden, matching the checks on the home screen.
        val blocked = technical.hideBlockedContent &&
            vm.container.pinManager.hasPin() &&
            vm.container.library.liveBlockKeys(profileId, lastChannelId, contextId).isNotEmpty()
        // The live screen is set first so the player, when opened, sits above it on the back
        // stack. A blocked channel leaves the user on live TV with no auto-play.
        nav.resetTo("live")
        // launchSingleTop stops a second player entry from being pushed when the same route is
        // already on top.
        if (!blocked) nav.navigate(Routes.player(lastChannelId, contextId)) { launchSingleTop = true }
    }
}

@Composable
fun ProfileSelectScreen(vm: AppViewModel, nav: NavHostController) {
    // Kept as a State rather than delegated, so the content function can read value inside the
    // LazyRow builder.
    val profilesState = vm.profiles.collectAsStateWithLifecycle()
    
    // BoxWithConstraints supplies maxWidth, which the content uses to pick the card width.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        profileSelectScreenContent(profilesState, vm, nav, this)
    }
}

/**
 * Centres the header, one card per profile and the manage button. Example: a 1280dp-wide screen
 * gets 250dp cards, and an 800dp one gets 210dp cards.
 */
@Composable
fun profileSelectScreenContent(
    state: State<List<UserProfileEntity>>,
    model: AppViewModel,
    controller: NavHostController,
    scope: BoxWithConstraintsScope,
) {
    // Narrower profile cards on smaller screens
    val cardWidth = if (scope.maxWidth < 900.dp) 210.dp else 250.dp
    Column(
        Modifier.fillMaxSize().padding(horizontal = 44.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TvPageHeader("Quem está assistindo?", "Favoritos, histórico e continuar assistindo ficam separados por perfil.")
        Spacer(Modifier.height(30.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            val profiles = state.value
            // Items are keyed by profile id, so focus and item state follow a profile when the
            // list reorders. LazyRow requires these ids to be unique.
            items(profiles.size, key = { index -> profiles[index].id }) { index ->
                ProfileSelectItem(profiles[index], cardWidth, model, controller)
            }
        }
        Spacer(Modifier.height(26.dp))
        // Pushes profile management on top of this screen.
        FocusButton("Gerenciar perfis", { controller.navigate("profiles") })
    }
}

// Choosing a profile activates it and opens live TV.
@Composable
private fun ProfileSelectItem(profile: UserProfileEntity, cardWidth: Dp, model: AppViewModel, controller: NavHostController) {
    // The click lambda is remembered per model, profile and controller. The same
    // ProfileSelectAction instance is reused across recompositions until one of them changes.
    TvCard(
        profile.name,
        if (profile.isKids) "Perfil infantil" else "Perfil",
        modifier = Modifier.width(cardWidth),
        onClick = remember(model, profile, controller) { ProfileSelectAction(model, profile, controller) },
    )
}

/**
 * All form and dialog state is held here and passed down, so serverListContent and the form only
 * read and write it. It uses remember, not rememberSaveable, so typed text lives only while this
 * screen stays in composition.
 */
@Composable
fun ServerListScreen(vm: AppViewModel, nav: NavHostController) {
    val servers = vm.servers.collectAsStateWithLifecycle()
    val operation = vm.operation.collectAsStateWithLifecycle()
    // The form starts open only if the list is empty at first composition. The value is not
    // recomputed afterwards, so later list changes leave it as the user set it.
    val isAdding = remember { mutableStateOf(servers.value.isEmpty()) }
    // The server picked for removal; it opens the confirmation dialog below.
    val selectedServer = remember { mutableStateOf<ServerProfileEntity?>(null) }
    val name = remember { mutableStateOf("") }
    val host = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // One requester per field plus the submit button. ServerFormField links them into an up/down
    // chain: name → server → user → password → button.
    val nameFocus = remember { FocusRequester() }; val hostFocus = remember { FocusRequester() }; val userFocus = remember { FocusRequester() }; val passFocus = remember { FocusRequester() }; val saveFocus = remember { FocusRequester() }
    // Focus the name field shortly after the add form opens.
    LaunchedEffect(isAdding.value) { if (isAdding.value) { kotlinx.coroutines.delay(80); nameFocus.requestFocus() } }
    // The whole screen scrolls vertically, so the profiles row and the form stay reachable on
    // short screens.
    BoxWithConstraints(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        serverListContent(servers, vm, nav, selectedServer, isAdding, nameFocus, hostFocus, userFocus, passFocus, saveFocus, name, host, username, password, operation)
    }
    // Cancel or dismiss only clears the selection.
    selectedServer.value?.let { server -> AlertDialog(onDismissRequest = { clearSelection(selectedServer) }, confirmButton = { RemoveServerButton(vm, server, selectedServer) }, dismissButton = { CancelRemoveButton(selectedServer) }, title = removeServerDialogTitle, text = { RemoveConfirmText(server) }, containerColor = AppColors.surface, titleContentColor = AppColors.textPrimary, textContentColor = AppColors.textSecondary) }
}

/**
 * A full-width rounded surface panel holding one line of secondary-coloured 18sp text.
 */
@Composable fun EmptyHint(text: String) { Box(Modifier.fillMaxWidth().background(AppColors.surface, RoundedCornerShape(20.dp)).padding(24.dp)) { Text(text, color = AppColors.textSecondary, fontSize = 18.sp) } }

// Server list screen content: header, saved profiles row and the optional add-server form.
// Padding and form width adapt to the available width.
@Composable
fun BoxWithConstraintsScope.serverListContent(
    profiles: State<List<ServerProfileEntity>>,
    model: AppViewModel,
    controller: NavHostController,
    selectedState: MutableState<ServerProfileEntity?>,
    formOpen: MutableState<Boolean>,
    nameRequester: FocusRequester,
    urlRequester: FocusRequester,
    userRequester: FocusRequester,
    passwordRequester: FocusRequester,
    submitRequester: FocusRequester,
    nameState: MutableState<String>,
    urlState: MutableState<String>,
    userState: MutableState<String>,
    passState: MutableState<String>,
    operationState: State<OperationState>
) {
    // Below 700dp the form uses compact padding. Example: maxWidth 800dp → not compact, 36dp side
    // padding, form fraction 1. At 1300dp → 56dp padding and fraction 0.58.
    val compact = maxWidth < 700.dp
    val horizontalPadding = when {
        maxWidth < 700.dp -> 20.dp
        maxWidth < 1100.dp -> 36.dp
        else -> 56.dp
    }
    // The fraction applies to the column width after padding, then widthIn caps the form at 760dp.
    // Example: 1300dp − 2×56dp = 1188dp, × 0.58 ≈ 689dp, which is under the cap.
    val formWidthFraction = if (maxWidth >= 1200.dp) 0.58f else 1f
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header and profile row are left-aligned inside a centred block no wider than 1080dp.
        Column(
            modifier = Modifier.widthIn(max = 1080.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Servidores Xtream", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(4.dp))
            Text(
                "Conecte sua conta para o AldeTra organizar canais, variantes, EPG, filmes e séries.",
                color = AppColors.textSecondary
            )

            // With no saved servers, the row and the toggle button are left out, so the form
            // cannot be toggled from here in that case.
            if (profiles.value.isNotEmpty()) {
                Spacer(Modifier.height(22.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Keyed by server id, and ids must be unique within the LazyRow.
                    items(items = profiles.value, key = { it.id }) { profile ->
                        serverProfileItem(profiles, model, controller, selectedState, profile)
                    }
                }
                Spacer(Modifier.height(18.dp))
                // Flips formOpen. The label names what the next press will do.
                FocusButton(if (formOpen.value) "Fechar formulário" else "Adicionar servidor", onClick = { formOpen.value = !formOpen.value })
            }
        }

        if (formOpen.value) {
            // Leaves more space above the form when it is the only thing under the header.
            Spacer(Modifier.height(if (profiles.value.isEmpty()) 28.dp else 18.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(formWidthFraction).widthIn(max = 760.dp),
                shape = RoundedCornerShape(24.dp),
                tonalElevation = 8.dp,
                shadowElevation = 12.dp,
                color = AppColors.surface,
                border = BorderStroke(1.dp, AppColors.surfaceAlt)
            ) {
                // Field values, the focus chain and the submit action live in
                // ServerListFormContent. This function only frames it in the surface.
                ServerListFormContent(compact, nameRequester, urlRequester, userRequester, passwordRequester, submitRequester, model, controller, profiles, nameState, urlState, userState, passState, operationState)
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}

// A saved server: choosing it makes it the active one and opens the home screen; "Remover" asks
// for confirmation first.
@Composable
private fun serverProfileItem(
    profiles: State<List<ServerProfileEntity>>,
    model: AppViewModel,
    controller: NavHostController,
    selectedState: MutableState<ServerProfileEntity?>,
    profile: ServerProfileEntity
) {
    // The scope belongs to this item, so an activation still running is cancelled if the item
    // leaves composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The subtitle marks the active server with "Em uso" before its base URL. On click,
        // resetTo("home") runs only after activateServer returns inside the coroutine.
        TvCard(
            profile.name,
            if (profile.isActive) "Em uso · ${profile.baseUrl}" else profile.baseUrl,
            modifier = Modifier.fillMaxWidth(),
            onClick = { scope.launch { model.activateServer(profile.id); controller.resetTo("home") } },
        )
        // Only records the choice. ServerListScreen shows the confirmation dialog while a server
        // is selected, and deletion happens in RemoveServerButton.
        FocusButton("Remover", { selectServer(selectedState, profile) }, Modifier.fillMaxWidth())
    }
}

/**
 * Thin accessors over the state holders. Reading value during composition subscribes the calling
 * composable, so typing recomposes the form.
 */
private fun serverProfiles(state: State<List<ServerProfileEntity>>): List<ServerProfileEntity> = state.value
private fun nameFieldValue(state: MutableState<String>): String = state.value
private fun urlFieldValue(state: MutableState<String>): String = state.value
private fun userFieldValue(state: MutableState<String>): String = state.value
private fun passwordFieldValue(state: MutableState<String>): String = state.value
/**
 * Setters write straight into the holders created in ServerListScreen, which hold the only copy of
 * the typed text.
 */
private fun setNameField(state: MutableState<String>, value: String) { state.value = value }
private fun setUrlField(state: MutableState<String>, value: String) { state.value = value }
private fun setUserField(state: MutableState<String>, value: String) { state.value = value }
private fun setPasswordField(state: MutableState<String>, value: String) { state.value = value }
private fun operationStateOf(state: State<OperationState>): OperationState = state.value
/**
 * Setting a server opens the removal dialog, and setting null closes it.
 */
private fun selectServer(state: MutableState<ServerProfileEntity?>, value: ServerProfileEntity?) { state.value = value }

/**
 * Form body: four fields in a fixed focus chain, the submit button, and a status line taken from
 * the shared operation state.
 */
@Composable
private fun ServerListFormContent(
    compact: Boolean, nameRequester: FocusRequester, urlRequester: FocusRequester, userRequester: FocusRequester, passwordRequester: FocusRequester, submitRequester: FocusRequester, viewModel: AppViewModel, navController: NavHostController, servers: State<List<ServerProfileEntity>>, nameState: MutableState<String>, urlState: MutableState<String>, userState: MutableState<String>, passwordState: MutableState<String>, operation: State<OperationState>
) {
    Column(Modifier.padding(horizontal = if (compact) 20.dp else 32.dp, vertical = if (compact) 22.dp else 30.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The heading reads as a first setup while no server is saved.
        Text(if (serverProfiles(servers).isEmpty()) "Configure sua primeira conexão" else "Nova conexão", style = MaterialTheme.typography.headlineSmall)
        Text("Use o controle remoto normalmente. As setas ↑ e ↓ navegam entre os campos.", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(2.dp))
        // The change lambdas are remembered without keys. This works because the same MutableState
        // holders arrive on every recomposition. The first field has no previous focus, so Up from
        // it is left to default handling.
        ServerFormField(nameFieldValue(nameState), remember { { setNameField(nameState,it) } }, "Nome da conexão", "Ex.: Sala, Casa ou Principal", nameRequester, previousFocus = null, nextFocus = urlRequester, keyboardType = KeyboardType.Text)
        ServerFormField(urlFieldValue(urlState), remember { { setUrlField(urlState,it) } }, "Servidor", "http://servidor.com:8080", urlRequester, previousFocus = nameRequester, nextFocus = userRequester, keyboardType = KeyboardType.Uri)
        ServerFormField(userFieldValue(userState), remember { { setUserField(userState,it) } }, "Usuário", "Seu usuário Xtream", userRequester, previousFocus = urlRequester, nextFocus = passwordRequester, keyboardType = KeyboardType.Text)
        // The password field's next target is the submit button, so both D-pad Down and the
        // keyboard's Next action move to "Testar e salvar".
        ServerFormField(passwordFieldValue(passwordState), remember { { setPasswordField(passwordState,it) } }, "Senha", "Sua senha Xtream", passwordRequester, previousFocus = userRequester, nextFocus = submitRequester, password = true, keyboardType = KeyboardType.Password)
        Spacer(Modifier.height(4.dp))
        // The click reads the four holders at press time, so the remembered lambda sends the
        // latest text. addServer's callback receives a server whose id opens the region route. The
        // button is enabled only when server, user and password are non-blank, and the name may
        // stay empty. Example: name empty with the other three filled → enabled; a password of
        // only spaces → disabled.
        FocusButton("Testar e salvar", remember(viewModel, navController) { {
            viewModel.addServer(nameFieldValue(nameState), urlFieldValue(urlState), userFieldValue(userState), passwordFieldValue(passwordState)) { navController.navigate(Routes.region(it.id)) }
        } }, Modifier.focusRequester(submitRequester).onPreviewKeyEvent(remember { { event: KeyEvent ->
            // Arrow up from the button moves focus back to the password field
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) { passwordRequester.requestFocus(); true } else false
        } }).fillMaxWidth(), enabled = urlFieldValue(urlState).isNotBlank() && userFieldValue(userState).isNotBlank() && passwordFieldValue(passwordState).isNotBlank())
        // Working shows its message in the primary colour and Error in the error colour. Any other
        // state shows nothing.
        when (val state = operationStateOf(operation)) { is OperationState.Working -> Text(state.message, Modifier.padding(top = 4.dp), color = AppColors.primary); is OperationState.Error -> Text(state.message, Modifier.padding(top = 4.dp), color = AppColors.error); else -> Unit }
    }
}
/**
 * Dialog body that names the connection and says removal only affects this device.
 */
@Composable
private fun RemoveConfirmText(entity: ServerProfileEntity) { Text("A conexão ${entity.name} será removida deste aparelho. Esta ação não altera nada no servidor Xtream.") }
@Composable
private fun RemoveServerButton(viewModel: AppViewModel, entity: ServerProfileEntity, selected: MutableState<ServerProfileEntity?>) {
    // Deletes, then clears the selection, which closes the dialog because it is shown only while a
    // server is selected.
    FocusButton("Remover", remember(viewModel, entity) { { viewModel.deleteServer(entity.id); selectServer(selected,null) } })
}
@Composable
private fun CancelRemoveButton(selected: MutableState<ServerProfileEntity?>) {
    // Cancel only clears the selection, and nothing is deleted.
    FocusButton("Cancelar", remember { { clearSelection(selected) } })
}
private fun clearSelection(state: MutableState<ServerProfileEntity?>) { selectServer(state, null) }

/**
 * A single-line field wired into the focus chain three ways: the keyboard's Next action,
 * focusProperties for focus search, and a preview key handler for the D-pad.
 */
@Composable
private fun ServerFormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    focusRequester: FocusRequester,
    previousFocus: FocusRequester?,
    nextFocus: FocusRequester,
    keyboardType: KeyboardType,
    password: Boolean = false
) {
    // Password fields display masked characters, while the holder keeps the unmasked text.
    val visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None

    // ImeAction.Next puts a Next key on the on-screen keyboard. Its onNext moves to nextFocus, the
    // same target as D-pad Down.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(
            onNext = { nextFocus.requestFocus() }
        ),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .focusProperties {
                // Directional focus search uses these targets. The first field sets no up target
                // and keeps the default.
                down = nextFocus
                if (previousFocus != null) up = previousFocus
            }
            .onPreviewKeyEvent { event ->
                moveServerFormFocus(event, previousFocus, nextFocus)
            },
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = AppColors.textPrimary,
            unfocusedTextColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.surface,
            unfocusedContainerColor = AppColors.surface,
            focusedBorderColor = AppColors.focus,
            unfocusedBorderColor = AppColors.divider,
            focusedLabelColor = AppColors.primary,
            unfocusedLabelColor = AppColors.textSecondary,
            cursorColor = AppColors.primary,
            focusedPlaceholderColor = AppColors.textMuted,
            unfocusedPlaceholderColor = AppColors.textMuted
        )
    )
}

// Moves focus between form fields with the D-pad; returns true when the key was consumed.
private fun moveServerFormFocus(
    event: KeyEvent,
    previousFocus: FocusRequester?,
    nextFocus: FocusRequester
): Boolean {
    // Only KeyDown is handled. The matching KeyUp returns false and passes through, so one press
    // moves focus once.
    if (event.type != KeyEventType.KeyDown) {
        return false
    }
    val key = event.key
    // Down is always consumed after requesting nextFocus, so the text field never receives it.
    if (key == Key.DirectionDown) {
        nextFocus.requestFocus()
        return true
    }
    // Up is consumed only when there is a previous field. On the first field it returns false and
    // default handling applies.
    if (key == Key.DirectionUp && previousFocus != null) {
        previousFocus.requestFocus()
        return true
    }
    // Every other key, such as letters or Enter, goes on to the text field.
    return false
}

/**
 * The state (UF) for the server, or none; either choice saves it and goes on to the sync.
 */
@Composable
fun RegionScreen(vm: AppViewModel, nav: NavHostController, serverId: String) {
    // Centres a panel at most 820dp wide with 28dp padding.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        TvPanel(
            modifier = Modifier
                .widthIn(max = 820.dp)
                .fillMaxWidth()
                .padding(28.dp)
        ) {
            regionScreenContent(vm, serverId, nav)
        }
    }
}

// Content of the region selection panel shown by RegionScreen.
@Composable
internal fun ColumnScope.regionScreenContent(model: AppViewModel, serverId: String?, controller: NavHostController) {
    // Two ways on: no region, or one state code from the grid. Both save through setRegion and
    // then open the sync route for the same serverId.
    TvPageHeader("Qual é seu estado?", "Isso prioriza afiliadas regionais. Você pode alterar a preferência por canal depois.")
    Spacer(Modifier.height(22.dp))
    // Passes null as the region for this server.
    FocusButton("Não definir região", { model.setRegion(serverId, null); controller.navigate(Routes.sync(serverId)) }, Modifier.fillMaxWidth())
    Spacer(Modifier.height(12.dp))
    // Six fixed columns, so n codes fill ceil(n / 6) rows. Example: 14 codes → 3 rows, with 2 in
    // the last. heightIn(max = 340dp) makes the grid scroll inside the panel once its rows are
    // taller than that.
    LazyVerticalGrid(GridCells.Fixed(6), Modifier.fillMaxWidth().heightIn(max = 340.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each cell's label is the code itself, and that same code is what setRegion receives.
        items(BrazilianStates.codes) { code ->
            FocusButton(code, { model.setRegion(serverId, code); controller.navigate(Routes.sync(serverId)) })
        }
    }
}

/**
 * Starts the sync for serverId and shows the shared operation state. Working gets a progress
 * panel, Success a result panel, Error an error card, and any other state a plain loading view.
 */
@Composable
fun SyncScreen(model: AppViewModel, controller: NavHostController, serverId: String) {
    val operation by model.operation.collectAsStateWithLifecycle()
    // Keyed on serverId, so sync runs once when the screen enters composition and again only if
    // serverId changes. Recomposition does not restart it, and the saved flag keeps coming back
    // from diagnostics from starting it again.
    var started by rememberSaveable(serverId) { mutableStateOf(false) }
    LaunchedEffect(serverId) { if (!started) { started = true; model.sync(serverId) } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The operation state belongs to the view model, so this screen shows whatever state the
        // view model currently holds.
        when (val current = operation) {
            is OperationState.Working -> TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) { syncWorkingContent(current, model, controller) }
            is OperationState.Success -> TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) { syncSuccessContent(current, model, controller) }
            is OperationState.Error -> Surface(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp), RoundedCornerShape(18.dp), AppColors.surface, AppColors.textPrimary, border = BorderStroke(1.dp, AppColors.error.copy(alpha = 0.7f))) { SyncError(current, model, serverId, controller) }
            else -> LoadingState()
        }
    }
}

/**
 * Overload without serverId. It never starts a sync and only shows the Working and Success panels
 * of the current operation. It renders nothing for any other state, Error included.
 */
@Composable
fun SyncScreen(controller: NavHostController, model: AppViewModel) {
    val operation by model.operation.collectAsStateWithLifecycle()

    when (val state = operation) {
        is OperationState.Working -> TvPanel {
            syncWorkingContent(state, model, controller)
        }
        is OperationState.Success -> TvPanel {
            syncSuccessContent(state, model, controller)
        }
        else -> Unit
    }
}

// The Working panel of SyncScreen: the step, done / total once known, and cancel.
@Composable
fun ColumnScope.syncWorkingContent(state: OperationState.Working, model: AppViewModel, controller: NavHostController) {
    // Header row: a spinner beside the title and the current step message.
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
        // Example: done = 30, total = 120 → a quarter of the bar filled. coerceAtLeast(1) keeps
        // the divisor at 1 or more.
        LinearProgressIndicator(
            progress = { state.done.toFloat() / state.total.coerceAtLeast(1) },
            modifier = Modifier.fillMaxWidth(),
            color = AppColors.primary,
            trackColor = AppColors.surfaceAlt,
        )
        Spacer(Modifier.height(6.dp))
        // Raw counts, e.g. "30 / 120".
        Text(
            "${state.done} / ${state.total}",
            color = AppColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Spacer(Modifier.height(20.dp))
    // Asks the view model to stop the sync, then leaves this screen through the back stack.
    FocusButton(
        "Cancelar",
        onClick = {
            model.cancelSync()
            controller.popBackStack()
        },
    )
}

// The Success panel of SyncScreen.
@Composable
fun ColumnScope.syncSuccessContent(state: OperationState.Success, model: AppViewModel, controller: NavHostController) {
    // Shown after a successful sync: the result message and two ways on.
    Text(
        "Biblioteca pronta",
        color = AppColors.success,
        style = MaterialTheme.typography.headlineLarge,
    )
    Spacer(Modifier.height(10.dp))
    Text(state.message, color = AppColors.textSecondary)
    Spacer(Modifier.height(24.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Clears the shared operation before leaving, so screens that read it no longer hold this
        // Success. It then replaces the stack with the live screen.
        FocusButton(
            "Entrar na TV",
            onClick = {
                model.clearOperation()
                controller.resetTo("live")
            },
        )
        // Pushes the organisation diagnostics without clearing the operation, so coming back shows
        // this Success panel again. SyncScreen's saved started flag keeps the sync from rerunning.
        FocusButton(
            "Ver organização",
            onClick = { controller.navigate("mapping-diagnostics") },
        )
    }
}

/**
 * Precondition: state must be OperationState.Error, or the cast throws. SyncScreen passes it only
 * from its Error branch. Retry calls sync directly rather than through SyncScreen's started flag,
 * so each press starts a new sync.
 */
@Composable private fun SyncError(state: OperationState, model: AppViewModel, serverId: String, controller: NavHostController) {
    Column(Modifier.padding(horizontal = 30.dp, vertical = 26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Sincronização interrompida", style = MaterialTheme.typography.headlineLarge, color = AppColors.error)
        Spacer(Modifier.height(12.dp)); Text((state as OperationState.Error).message, style = MaterialTheme.typography.bodyLarge, color = AppColors.textPrimary)
        Spacer(Modifier.height(8.dp)); Text("Os dados já salvos foram preservados. O diagnóstico registra a etapa e o erro técnico.", color = AppColors.textSecondary)
        // Retrying syncs the same server again.
        Spacer(Modifier.height(22.dp)); Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { FocusButton("Tentar novamente", { model.sync(serverId) }); FocusButton("Ver diagnóstico", { controller.navigate("diagnostics") }); FocusButton("Voltar", { controller.popBackStack() }) }
    }
}
/**
 * Top navigation bar with seven fixed tabs. Each tab navigates with launchSingleTop, so pressing
 * the tab already on top does not stack a duplicate. When both homeFocusRequester and
 * onHomeFocused are given, INÍCIO takes the requester and calls onHomeFocused each time it gains
 * focus.
 */
@Composable fun MainNav(nav: NavHostController, current: String, homeFocusRequester: FocusRequester? = null, onHomeFocused: (() -> Unit)? = null) {
    // Label-to-route pairs. The route is both the navigation target and the value compared with
    // current.
    val items = listOf("INÍCIO" to "home", "TV" to "live", "FILMES" to "movies", "SÉRIES" to "series", "FAVORITOS" to "favorites", "BUSCA" to "search", "CONFIGURAÇÕES" to "settings")
    // A tab is selected on an exact route match. TV is also selected for any current starting with
    // "player/live", and FILMES for "movie_detail". Example: "player/live/42" → TV highlighted;
    // "series_detail" → no tab highlighted.
    Surface(color = AppColors.backgroundElevated, contentColor = AppColors.textPrimary, shadowElevation = 3.dp) { LazyRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(items) { (label, route) -> val selected = current == route || (current == "movie_detail" && route == "movies") || (current.startsWith("player/live") && route == "live"); val modifier = if (route == "home" && homeFocusRequester != null && onHomeFocused != null) Modifier.focusRequester(homeFocusRequester).onFocusChanged { if (it.isFocused) onHomeFocused() } else Modifier; FocusButton(label, { nav.navigate(route) { launchSingleTop = true } }, modifier = modifier, selected = selected) } } }
}

/**
 * One channel row: title, logo, an optional "Canal N" label and the programme now airing from the
 * EPG.
 */
@Composable
private fun HomeChannelListRow(
    model: AppViewModel,
    entity: CanonicalChannelEntity,
    title: String,
    logoUrl: String?,
    channelNumber: Int?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Starts as (null, null), then loads the current and next programmes in a coroutine. It is
    // reloaded only when entity.id changes. Only first, the current programme, is displayed.
    val epg by produceState<Pair<EpgProgramEntity?, EpgProgramEntity?>>(initialValue = null to null, key1 = entity.id) {
        value = model.container.library.currentAndNext(entity.id)
    }
    // Without a current programme, the subtitle falls back to a fixed "nothing on now" text.
    TvListItem(
        title = title,
        subtitle = epg.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento",
        imageUrl = logoUrl,
        modifier = Modifier.fillMaxWidth(),
        imageHeight = 92.dp,
        leadingLabel = channelNumber?.let { "Canal $it" },
        onClick = onClick,
        onLongClick = onLongClick,
    )
}

// Wires the view model's flows into filtered lists (hidden and blocked content, my-tv, history)
// and lays out the home screen.
@Composable
fun HomeScreen(vm: AppViewModel, nav: NavHostController) {
    // Every flow the home screen needs is collected here with lifecycle awareness. The derived
    // lists below are recomputed through remember when their keys change.
    val liveCol by vm.live.collectAsStateWithLifecycle()
    val myTvCanonical by vm.myTvChannels.collectAsStateWithLifecycle()
    val moviesCol by vm.movies.collectAsStateWithLifecycle()
    val seriesCol by vm.series.collectAsStateWithLifecycle()
    val historyCol by vm.history.collectAsStateWithLifecycle()
    val customCol by vm.customCategories.collectAsStateWithLifecycle()
    val customizationsCol by vm.channelCustomizations.collectAsStateWithLifecycle()
    val categoryCustomizationsCol by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val technicalState by vm.technical.collectAsStateWithLifecycle()
    val activeColState by vm.activeServer.collectAsStateWithLifecycle()
    val blockedLiveChannelsCol by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val blockedLiveCategoriesCol by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val blockedCustomCategoriesCol by vm.blockedCustomCategories.collectAsStateWithLifecycle()
    val blockedVodCategoriesCol by vm.blockedVodCategories.collectAsStateWithLifecycle()
    val blockedSeriesCategoriesCol by vm.blockedSeriesCategories.collectAsStateWithLifecycle()

    // My TV is the first custom category whose id ends in ":my-tv", or null if there is none.
    val myTvGroup = remember(customCol) {
        customCol.firstOrNull { it.id.endsWith(":my-tv") }
    }
    // Player context key for My TV. Example: category id "p1:my-tv" → "custom:p1:my-tv", the same
    // "custom:<profile>:my-tv" form BootstrapScreen builds.
    val myTvGroupId = myTvGroup?.let { "custom:${it.id}" }
    val myTvChannels = myTvCanonical
    val myTvChannelIds = remember(myTvChannels) { myTvChannels.map { it.id } }
    val activeServer = activeColState
    val technicalSettings = technicalState
    val hideBlockedContentEnabled = technicalSettings.hideBlockedContent
    // Blocked category keys are stored as "serverId:categoryId". Only keys of the active server
    // are kept, with the prefix removed. Example: active "s1" and keys {"s1:10", "s2:10"} →
    // {"10"}. The set is empty whenever hiding is off, no server is active, or no PIN is set.
    val hiddenLiveCategoryIds = remember(blockedLiveCategoriesCol, activeServer?.id, hideBlockedContentEnabled) {
        if (!hideBlockedContentEnabled || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${activeServer.id}:"
            blockedLiveCategoriesCol.mapNotNull { key ->
                if (key.startsWith(prefix)) key.removePrefix(prefix) else null
            }.toSet()
        }
    }
    // Same derivation, for movie categories.
    val hiddenVodCategoryIds = remember(blockedVodCategoriesCol, activeServer?.id, hideBlockedContentEnabled) {
        if (!hideBlockedContentEnabled || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${activeServer.id}:"
            blockedVodCategoriesCol.mapNotNull { key ->
                if (key.startsWith(prefix)) key.removePrefix(prefix) else null
            }.toSet()
        }
    }
    // Same derivation, for series categories.
    val hiddenSeriesCategoryIds = remember(blockedSeriesCategoriesCol, activeServer?.id, hideBlockedContentEnabled) {
        if (!hideBlockedContentEnabled || activeServer == null || !vm.container.pinManager.hasPin()) {
            emptySet()
        } else {
            val prefix = "${activeServer.id}:"
            blockedSeriesCategoriesCol.mapNotNull { key ->
                if (key.startsWith(prefix)) key.removePrefix(prefix) else null
            }.toSet()
        }
    }
    val blockedCustomCategoryIds = blockedCustomCategoriesCol
    // True when the parental filter applies and the My TV category itself is blocked. The live
    // section is then emptied.
    val myTvHiddenByParentalFilter = hideBlockedContentEnabled &&
        vm.container.pinManager.hasPin() &&
        myTvGroup?.id in blockedCustomCategoryIds
    val continueWatching = historyCol
    val channelOverrides = customizationsCol
    val blockedLiveChannelIds = blockedLiveChannelsCol
    // The live section lists only My TV channels. It is empty when there is no My TV category, or
    // it is hidden or blocked. Otherwise a channel is dropped when its customization hides it or,
    // with the filter active, its id is blocked.
    val liveChannels = remember(myTvChannels, channelOverrides, myTvGroupId, blockedLiveChannelIds, myTvHiddenByParentalFilter, technicalSettings.hideBlockedContent) {
        if (myTvGroupId == null || myTvGroup?.hidden == true || myTvHiddenByParentalFilter) emptyList() else {
            myTvChannels.filter { channel ->
                val override = channelOverrides.find { it.logicalChannelId == channel.id }
                // A channel stays visible by lock unless all three hold: hiding is on, a PIN
                // exists, and its id is in the blocked set.
                val visibleByLock = !technicalSettings.hideBlockedContent || !vm.container.pinManager.hasPin() || channel.id !in blockedLiveChannelIds
                // override?.hidden != true keeps channels with no customization as well as those
                // with hidden = false.
                override?.hidden != true && visibleByLock
            }
        }
    }
    // The movie row is unfiltered unless the parental filter applies. Then movies in hidden
    // categories drop out, and a movie with a null categoryId is never in the set and stays.
    val movies = remember(moviesCol, hiddenVodCategoryIds, technicalSettings.hideBlockedContent) {
        if (!technicalSettings.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            moviesCol
        } else {
            moviesCol.filter { it.categoryId !in hiddenVodCategoryIds }
        }
    }
    // Same rule, for the series row.
    val series = remember(seriesCol, hiddenSeriesCategoryIds, technicalSettings.hideBlockedContent) {
        if (!technicalSettings.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            seriesCol
        } else {
            seriesCol.filter { it.categoryId !in hiddenSeriesCategoryIds }
        }
    }
    // Drops history entries whose channel, movie or series is blocked, hidden or no longer present.
    val filteredContinueWatching by produceState(
        initialValue = continueWatching,
        continueWatching,
        technicalSettings.hideBlockedContent,
        blockedLiveChannelIds,
        hiddenLiveCategoryIds,
        hiddenVodCategoryIds,
        hiddenSeriesCategoryIds,
        myTvChannels
    ) {
        // The producer restarts whenever one of the keys above changes and uses the collected
        // values as they are at that moment. Until its first run completes, the unfiltered history
        // (initialValue) is shown.
        value = if (!technicalState.hideBlockedContent || !vm.container.pinManager.hasPin()) {
            historyCol
        } else {
            // Filtering goes by entry.type. Types other than LIVE, VOD and EPISODE pass through
            // unchanged.
            historyCol.filter { entry ->
                when (entry.type) {
                    "LIVE" -> {
                        // A LIVE entry pointing at a My TV channel is judged only against the
                        // blocked-channel set. Any other channel must still exist in the live
                        // list, not be blocked, and not sit in a hidden live category.
                        val virtualChannel = myTvCanonical.find { it.id == entry.itemId }
                        if (virtualChannel != null) {
                            virtualChannel.id !in blockedLiveChannelsCol
                        } else {
                            val channel = liveCol.find { it.id == entry.itemId }
                            channel != null && channel.id !in blockedLiveChannelsCol && channel.originalCategoryId !in hiddenLiveCategoryIds
                        }
                    }
                    "VOD" -> {
                        // Entries whose movie is gone are dropped. A movie with a null category is
                        // kept.
                        val movie = moviesCol.find { it.id == entry.itemId } ?: return@filter false
                        movie.categoryId == null || movie.categoryId !in hiddenVodCategoryIds
                    }
                    "EPISODE" -> {
                        // An episode is resolved through the library to its series, and the series
                        // category decides. An entry whose episode or series cannot be found is
                        // dropped.
                        val episode = vm.container.library.episode(entry.itemId) ?: return@filter false
                        val seriesItem = vm.container.library.seriesItem(episode.seriesId) ?: return@filter false
                        seriesItem.categoryId == null || seriesItem.categoryId !in hiddenSeriesCategoryIds
                    }
                    else -> true
                }
            }
        }
    }

    // Customizations looked up by logical channel id. associateBy keeps the last entry when two
    // share an id.
    val overridesById = remember(channelOverrides) { channelOverrides.associateBy { it.logicalChannelId } }
    Column(Modifier.fillMaxSize()) {
        // Passes "home" as current so INÍCIO is highlighted. No focus requester is given here.
        MainNav(nav, "home")
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // rememberUpdatedState wraps each list as a State for homeScreenBody. The raw movie
            // and series lists are passed for resolving recent entries, and the filtered movies
            // and series feed the poster rows.
            homeScreenBody(
                rememberUpdatedState(filteredContinueWatching),
                rememberUpdatedState(liveCol), rememberUpdatedState(myTvChannels),
                rememberUpdatedState(moviesCol), rememberUpdatedState(seriesCol),
                overridesById, vm, nav,
                myTvChannelIds, myTvGroupId,
                liveChannels, movies, series
            )
        }
    }
}

/*
 * Home screen content: the action buttons, then the recent, live TV, movie and series rows.
 * Card sizes and horizontal padding follow the available width.
 * recentState holds the continue-watching entries; the live, My TV, movie and series states
 * resolve them. myTvCategoryKey is the My TV player context key.
 */
@Composable
fun BoxWithConstraintsScope.homeScreenBody(
    recentState: State<List<WatchHistoryEntity>>,
    liveState: State<List<CanonicalChannelEntity>>,
    myTvChannelsState: State<List<CanonicalChannelEntity>>,
    moviesState: State<List<VodItemEntity>>,
    seriesState: State<List<SeriesItemEntity>>,
    customizationsByChannelId: Map<String, ChannelCustomizationEntity>,
    model: AppViewModel,
    controller: NavHostController,
    myTvChannelIds: List<String>,
    myTvCategoryKey: String?,
    liveChannels: List<CanonicalChannelEntity>,
    movies: List<VodItemEntity>,
    series: List<SeriesItemEntity>
) {
    // Two width breakpoints are used here. Below 1000dp, live cards are 220dp and posters 154dp
    // wide, and from 1000dp up 252dp and 172dp. Padding switches at 900dp instead, so widths
    // from 900dp to 1000dp get the small cards with the wide 36dp padding.
    val liveCardWidth = if (maxWidth < 1000.dp) 220.dp else 252.dp
            val posterWidth = if (maxWidth < 1000.dp) 154.dp else 172.dp
            // One vertical scroll for the whole page. The rows inside are horizontal LazyRows, so
            // no scroll is nested in the same direction.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = if (maxWidth < 900.dp) 24.dp else 36.dp, vertical = 18.dp)
            ,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Shortcuts to live TV, the guide and search, each pushed onto the back stack.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    FocusButton("Assistir TV", { controller.navigateToLive() })
                    FocusButton("Abrir guia", { controller.navigateToGuide() })
                    FocusButton("Buscar", { controller.navigateToSearch() })
                }

                // The recent section, title included, appears only when the filtered history has
                // entries.
                if (recentState.value.isNotEmpty()) {
                    SectionTitle("Continuar / recentes")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        recentRowItems(
                            recentState, customizationsByChannelId, myTvChannelsState, liveState, moviesState,
                            model, posterWidth, liveCardWidth, controller, myTvChannelIds, myTvCategoryKey, seriesState
                        )
                    }
                }

                SectionTitle("TV ao vivo")
                // liveChannels is the filtered My TV list, so an empty, hidden or blocked My TV
                // category also shows this import hint.
                if (liveChannels.isEmpty()) {
                    TvPanel(Modifier.fillMaxWidth()) {
                        Text("Importe dados nas Configurações para listar canais aqui.", style = MaterialTheme.typography.bodyLarge)
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only the first eight channels are listed here; the rest are reachable via "Ver todos os canais".
                        liveChannels.take(8).forEach { channel ->
                            val customization = customizationsByChannelId[channel.id]
                            // Custom name, logo and number win, and each falls back to the
                            // channel's own value. Example: customName "Sala 1" with no
                            // customNumber → title "Sala 1" and label from channel.channelNumber.
                            // Click opens the player in the My TV context, and long click opens
                            // the channel editor.
                            HomeChannelListRow(
                                model,
                                channel,
                                customization?.customName ?: channel.displayName,
                                customization?.customLogoUrl ?: channel.logoUrl,
                                customization?.customNumber ?: channel.channelNumber,
                                { controller.navigateToPlayer(channel, myTvCategoryKey) },
                                { controller.navigateToChannelEditor(channel) }
                            )
                        }
                    }
                    // The button appears only when channels were cut off, so exactly eight
                    // channels show no button.
                    if (liveChannels.size > 8) {
                        Spacer(Modifier.height(8.dp))
                        FocusButton("Ver todos os canais", { controller.navigateToLive() })
                    }
                }

                SectionTitle("Filmes")
                // Only posterWidth is passed to the movie and series rows, not liveCardWidth. Unlike
                // the recent section, these titles always show, even with empty lists.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) { addVodRow(movies, posterWidth, controller) }

                SectionTitle("Séries")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) { addSeriesRow(series, posterWidth, controller) }

                Spacer(
                Modifier.height(48.dp
            ))
            }
}

// Navigation actions and the home screen's list rows.

// The continue-watching cards: posters (posterWidth wide) for movies and episodes, 16:9 cards
// (liveCardWidth wide) for channels.
private fun LazyListScope.recentRowItems(
    recentState: State<List<WatchHistoryEntity>>,
    customizationsByChannelId: Map<String, ChannelCustomizationEntity>,
    myTvChannelsState: State<List<CanonicalChannelEntity>>,
    liveState: State<List<CanonicalChannelEntity>>,
    moviesState: State<List<VodItemEntity>>,
    model: AppViewModel,
    posterWidth: Dp,
    liveCardWidth: Dp,
    controller: NavHostController,
    myTvChannelIds: List<String>,
    myTvCategoryKey: String?,
    seriesState: State<List<SeriesItemEntity>>
) {
    // At most 12 history entries become cards, keyed by entry id, and the ids must be unique
    // within the row.
    val history = recentState.value.take(12)
    items(history.size, key = { watchHistoryKey(history[it]) }) { idx ->
        HomeScreenItem(history, idx, customizationsByChannelId, myTvChannelsState, liveState, moviesState, model, posterWidth, liveCardWidth, controller, myTvChannelIds, myTvCategoryKey, seriesState)
    }
}

/**
 * Card key for a history entry: its id alone.
 */
private fun watchHistoryKey(item: WatchHistoryEntity): Any = item.id

private fun NavHostController.navigateToPlayer(channel: CanonicalChannelEntity, categoryKey: String?) {
    // The player route carries the canonical channel id and the category the zapping follows.
    navigate(Routes.player(channel.id, categoryKey))
}

/**
 * Opens the editor for the canonical channel id.
 */
private fun NavHostController.navigateToChannelEditor(channel: CanonicalChannelEntity) {
    navigate(Routes.channelEditor(channel.id))
}

/**
 * Unlike MainNav's tabs, these route helpers navigate without launchSingleTop.
 */
private fun NavHostController.navigateToLive() {
    navigate("live")
}

private fun NavHostController.navigateToGuide() {
    navigate("guide")
}

private fun NavHostController.navigateToSearch() {
    navigate("search")
}

/**
 * Poster row of the first 18 movies, keyed by movie id. VodItemContent is built for the row and
 * width, and the function it returns is called with the item scope and index.
 */
private fun LazyListScope.addVodRow(
    items: List<VodItemEntity>,
    itemWidth: Dp,
    controller: NavHostController
) {
    val row = items.take(18)
    items(row.size, { vodItemKey(row[it]) }, VodItemsContentType(VodItemsNullContentType, row)) { VodItemContent(row, itemWidth, controller)(this, it) }
}

/**
 * Series counterpart of addVodRow: the first 18 series, keyed by series id and drawn through
 * SeriesItemContent.
 */
private fun LazyListScope.addSeriesRow(
    items: List<SeriesItemEntity>,
    itemWidth: Dp,
    controller: NavHostController
) {
    val row = items.take(18)
    items(row.size, { seriesItemKey(row[it]) }, SeriesItemsContentType(SeriesRowNullContentType, row)) { SeriesItemContent(row, itemWidth, controller)(this, it) }
}

/**
 * Item key for movie posters: the movie id.
 */
private fun vodItemKey(item: VodItemEntity): Any = item.id

private fun seriesItemKey(item: SeriesItemEntity): Any = item.id

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
private fun ServerListFormContent(
    compact: Boolean, nameRequester: FocusRequester, urlRequester: FocusRequester, userRequester: FocusRequester, passwordRequester: FocusRequester, submitRequester: FocusRequester, viewModel: AppViewModel, navController: NavHostController, servers: State<List<ServerProfileEntity>>, nameState: MutableState<String>, urlState: MutableState<String>, userState: MutableState<String>, passwordState: MutableState<String>, operation: State<OperationState>
) {
    Column(Modifier.padding(horizontal = if (compact) 20.dp else 32.dp, vertical = if (compact) 22.dp else 30.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The heading changes once at least one profile exists.
        Text(if (serverProfiles(servers).isEmpty()) "Configure sua primeira conexão" else "Nova conexão", style = MaterialTheme.typography.headlineSmall)
        Text("Use o controle remoto normalmente. As setas ↑ e ↓ navegam entre os campos.", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(2.dp))
        // These remember blocks have no keys, so each field keeps writing to the first
        // MutableState it saw; the caller must pass the same state objects on every recomposition.
        ServerFormField(nameFieldValue(nameState), remember { { setNameField(nameState,it) } }, "Nome da conexão", "Ex.: Sala, Casa ou Principal", nameRequester, previous = null, next = urlRequester, contentType = KeyboardType.Text)
        ServerFormField(urlFieldValue(urlState), remember { { setUrlField(urlState,it) } }, "Servidor", "http://servidor.com:8080", urlRequester, previous = nameRequester, next = userRequester, contentType = KeyboardType.Uri)
        ServerFormField(userFieldValue(userState), remember { { setUserField(userState,it) } }, "Usuário", "Seu usuário Xtream", userRequester, previous = urlRequester, next = passwordRequester, contentType = KeyboardType.Text)
        // Down from the password field moves to the submit button, and the button's up-arrow
        // handler sends focus back here, so the remote can move between the two.
        ServerFormField(passwordFieldValue(passwordState), remember { { setPasswordField(passwordState,it) } }, "Senha", "Sua senha Xtream", passwordRequester, previous = userRequester, next = submitRequester, password = true, contentType = KeyboardType.Password)
        Spacer(Modifier.height(4.dp))
        // Enabled only when server, user and password are non-blank; the name may be empty. The
        // click lambda is keyed only on viewModel and navController because it reads the field
        // states when clicked, not when composed.
        FocusButton("Testar e salvar", remember(viewModel, navController) { {
            // Navigation waits for addServer's callback and uses the id of the profile it
            // receives, so the region screen always opens for that profile.
            viewModel.addServer(nameFieldValue(nameState), urlFieldValue(urlState), userFieldValue(userState), passwordFieldValue(passwordState)) { navController.navigate(Routes.region(it.id)) }
        } }, Modifier.focusRequester(submitRequester).onPreviewKeyEvent(remember { { event: KeyEvent ->
            // Arrow up from the button moves focus back to the password field
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) { passwordRequester.requestFocus(); true } else false
        } }).fillMaxWidth(), enabled = urlFieldValue(urlState).isNotBlank() && userFieldValue(userState).isNotBlank() && passwordFieldValue(passwordState).isNotBlank())
        // Only Working and Error show a message; every other state shows nothing below the button.
        when (val state = operationStateOf(operation)) { is OperationState.Working -> Text(state.message, Modifier.padding(top = 4.dp), color = AppColors.primary); is OperationState.Error -> Text(state.message, Modifier.padding(top = 4.dp), color = AppColors.error); else -> Unit }
    }
}
@Composable
private fun RemoveConfirmText(entity: ServerProfileEntity) { Text("A conexão ${entity.name} será removida deste aparelho. Esta ação não altera nada no servidor Xtream.") }
@Composable
private fun RemoveServerButton(viewModel: AppViewModel, entity: ServerProfileEntity, selected: MutableState<ServerProfileEntity?>) {
    // The profile is deleted by id first, then the selection is cleared, which closes the
    // confirmation.
    FocusButton("Remover", remember(viewModel, entity) { { viewModel.deleteServer(entity.id); selectServer(selected,null) } })
}
@Composable
private fun CancelRemoveButton(selected: MutableState<ServerProfileEntity?>) {
    FocusButton("Cancelar", remember { { cancelRemoval(selected) } })
}
private fun clearSelection(state: MutableState<ServerProfileEntity?>) { selectServer(state, null) }

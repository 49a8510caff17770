package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
fun ServerListScreen(vm: AppViewModel, nav: NavHostController) {
    val servers by vm.servers.collectAsStateWithLifecycle()
    val operation by vm.operation.collectAsStateWithLifecycle()
    // Evaluated only on first composition, so the form opens by default only if the list is empty
    // then; later changes to servers don't reopen or close it.
    var isAdding by remember { mutableStateOf(servers.isEmpty()) }
    var selectedServer by remember { mutableStateOf<ServerProfileEntity?>(null) }
    var name by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // One requester per form control, so each field can name its neighbour as the next focus
    // target.
    val nameFocus = remember { FocusRequester() }; val hostFocus = remember { FocusRequester() }; val userFocus = remember { FocusRequester() }; val passFocus = remember { FocusRequester() }; val saveFocus = remember { FocusRequester() }
    // Focus the name field shortly after the add form opens.
    LaunchedEffect(isAdding) { if (isAdding) { kotlinx.coroutines.delay(80); nameFocus.requestFocus() } }
    BoxWithConstraints(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // At 900dp or wider, the layout uses larger padding and title text and shows the shortcut
        // sidebar.
        val horizontal = maxWidth >= 900.dp
        Row(Modifier.fillMaxSize().padding(if (horizontal) 24.dp else 12.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // Takes 78% of the row width when the sidebar is shown, and the full width otherwise.
            Column(Modifier.fillMaxWidth(if (horizontal) 0.78f else 1f).fillMaxHeight()) {
                Text("SERVIDORES IPTV", color = AppColors.textPrimary, fontSize = if (horizontal) 34.sp else 28.sp, fontWeight = FontWeight.Black); Spacer(Modifier.height(18.dp))
                MessageLine(operation); Spacer(Modifier.height(16.dp))
                if (isAdding) {
                    // Fields are cleared and the form closed only when createServer reports
                    // success, so a failed save keeps the typed values for another try. The
                    // focusProperties links chain name → host → user → password → save for D-pad
                    // movement. With no saved servers there is nothing to return to, so the second
                    // button leaves for home instead of just closing the form.
                    FocusCard { Text("NOVO SERVIDOR XTREAM", color = AppColors.green, fontWeight = FontWeight.Black); Spacer(Modifier.height(12.dp)); LabeledField("Nome", name, nameFocus, Modifier.focusProperties { next = hostFocus }) { nameFocus.requestFocus() }; LabeledField("URL / IP / Domínio", host, hostFocus, Modifier.focusProperties { next = userFocus }) { hostFocus.requestFocus() }; LabeledField("Usuário", username, userFocus, Modifier.focusProperties { next = passFocus }) { userFocus.requestFocus() }; LabeledField("Senha", password, passFocus, Modifier.focusProperties { next = saveFocus }, visual = PasswordVisualTransformation()) { passFocus.requestFocus() }; FocusButton("Salvar servidor", saveFocus, check = true, modifier = Modifier.focusProperties { previous = passFocus }, onClick = { vm.createServer(name, host, username, password) { ok -> if (ok) { name = ""; host = ""; username = ""; password = ""; isAdding = false } } }); FocusButton(if (servers.isEmpty()) "Voltar ao Início" else "Cancelar", remember { FocusRequester() }, onClick = { if (servers.isEmpty()) vm.gate("home") else isAdding = false }) }
                } else Row(verticalAlignment = Alignment.CenterVertically) { Text("Servidores salvos: ${servers.size}", color = AppColors.textSecondary, modifier = Modifier.weight(1f)); FocusButton("Adicionar novo servidor", check = true, onClick = { isAdding = true }) }
                // The hint replaces the list only outside the add form. Picking a card just stores
                // it, which opens the confirmation dialog below.
                Spacer(Modifier.height(16.dp)); if (servers.isEmpty() && !isAdding) EmptyHint("Você ainda não tem servidores cadastrados. Adicione o primeiro servidor IPTV.") else LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(bottom = 18.dp)) { items(servers) { item -> FocusCard(onClick = { selectedServer = item }) { Column { Text("▤  $item", color = AppColors.textPrimary, fontWeight = FontWeight.Bold); Spacer(Modifier.height(4.dp)); Text("Clique para testar e selecionar", color = AppColors.textSecondary) } } } }
            }
            if (horizontal) QuickSidebar(vm, nav)
        }
    }
    // The dialog stays open until selectServer calls back, so "Entrar" can be pressed again while
    // it runs. Cancel or dismiss only clears the selection.
    selectedServer?.let { server -> AlertDialog(onDismissRequest = { selectedServer = null }, confirmButton = { LabeledButton("Entrar", true) { vm.selectServer(server) { selectedServer = null } } }, dismissButton = { LabeledButton("Cancelar", false) { selectedServer = null } }, title = { Text("Servidor selecionado", fontWeight = FontWeight.Black) }, text = { Text("Entrar em $server.", fontSize = 18.sp) }, containerColor = AppColors.surface, titleContentColor = AppColors.textPrimary, textContentColor = AppColors.textSecondary) }
}

/**
 * The key hint shows only when it is non-blank, and the check mark goes before it.
 */
@Composable private fun ShortcutRow(label: String, keys: String?, check: Boolean = false, onClick: () -> Unit) { FocusCard(onClick = onClick, modifier = Modifier.fillMaxWidth(), color = AppColors.scrim) { Row(verticalAlignment = Alignment.CenterVertically) { Text(label, color = AppColors.textPrimary, modifier = Modifier.weight(1f)); if (check) Text("✔  ", color = AppColors.green); if (!keys.isNullOrBlank()) Text(keys, color = AppColors.textSecondary) } } }
@Composable fun EmptyHint(text: String) { Box(Modifier.fillMaxWidth().background(AppColors.surface, RoundedCornerShape(20.dp)).padding(24.dp)) { Text(text, color = AppColors.textSecondary, fontSize = 18.sp) } }
/**
 * launchSingleTop stops repeated presses from stacking copies of the same destination. The
 * trailing weighted spacer keeps the shortcuts packed at the top of the fixed 740dp panel.
 */
@Composable private fun QuickSidebar(vm: AppViewModel, nav: NavHostController) { Column(Modifier.fillMaxWidth(0.26f).height(740.dp).background(AppColors.surface, RoundedCornerShape(24.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { ShortcutRow("Servidores", null) { nav.navigate("servers") { launchSingleTop = true } }; ShortcutRow("Importar M3U", null) { nav.navigate("import_source") { launchSingleTop = true } }; ShortcutRow("Configurações", null) { nav.navigate("account") { launchSingleTop = true } }; ShortcutRow("TMDB", "Opcional") { nav.navigate("tmdb") { launchSingleTop = true } }; Spacer(Modifier.weight(1f)) } }

package br.com.aldetra.tv.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors
import br.com.aldetra.tv.ui.theme.AppRadius
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    vm: AppViewModel,
    nav: NavHostController
) {
    // These flows are collected only while the lifecycle is at least STARTED, so a hidden screen
    // keeps no collectors running.
    val technical by vm.technical.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val activeProfile by vm.activeProfile.collectAsStateWithLifecycle()
    val licenseState by vm.container.licensing.state.collectAsStateWithLifecycle()
    val updateState by vm.container.updates.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember keeps the selected pane across recompositions only. The pane returns to
    // ACCOUNT once this screen leaves composition.
    var pane by remember { mutableStateOf(SettingsPane.ACCOUNT) }
    var showDialog by remember { mutableStateOf(false) }

    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        uri?.let {
            // The result callback runs outside any coroutine. Launching in the remembered scope
            // ties the work to this screen's composition, so leaving the screen cancels an export
            // or import still in flight.
            scope.launch {
                try {
                    // Any failure while building the JSON or writing the file ends in the error
                    // toast instead of the success one.
                    val json = vm.exportSettings()
                    context.contentResolver.openOutputStream(it)?.use { stream ->
                        stream.write(json.toByteArray())
                    }
                    Toast.makeText(context, "Configurações exportadas", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(context, "Erro na exportação: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let {
            scope.launch {
                try {
                    // A null stream is not treated as an error here: it becomes an empty string,
                    // so importSettings decides what empty input means.
                    val json = context.contentResolver.openInputStream(it)?.use { stream ->
                        stream.readBytes().toString(Charsets.UTF_8)
                    } ?: ""
                    vm.importSettings(json)
                    Toast.makeText(context, "Configurações importadas com sucesso", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(context, "Erro na importação: ", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // The top navigation comes first, and the side list and content share the remaining height.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MainNav(nav, "settings")
        Row(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 18.dp), horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            TvPanel(Modifier.width(300.dp).fillMaxHeight()) {
                Text("Configurações", Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 8.dp), color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // There is one row per enum entry, in declaration order, and only the current pane
                // is highlighted.
                SettingsPane.entries.forEach { p -> SettingsPaneRow(p, p == pane) { pane = p } }
            }
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(bottom = 36.dp)) {
                // Every SettingsPane entry needs a branch here, because an enum `when` must be
                // exhaustive. A new entry that appears in the side list also needs its cards added
                // here.
                when (pane) {
                    SettingsPane.ACCOUNT -> {
                        item { ServerCard(activeServer, activeProfile, nav) }
                        item { ProfileCard(activeProfile) }
                        item { ParentalCard(vm) }
                    }
                    SettingsPane.PLAYBACK -> item { PlaybackCard(technical, vm) }
                    SettingsPane.APPEARANCE -> item { AppearanceCard(technical, vm) }
                    SettingsPane.LICENSE -> item { LicenseCard(licenseState, vm) }
                    SettingsPane.UPDATES -> item { UpdatesCard(updateState, vm) }
                    SettingsPane.ABOUT -> {
                        item { UpdatesCard(updateState, vm) }
                        item { AboutCard(technical) }
                    }
                    SettingsPane.BACKUP -> {
                        item {
                            Card(title = "Gerenciamento de", icon = Icons.Filled.Save) {
                                Text("Salve suas listas, favoritos, perfis e chaves de licença em um arquivo criptografado ou exporte as configurações para restaurar em outro dispositivo.", color = AppColors.textSecondary, fontSize = 13.sp)
                                Spacer(Modifier.height(16.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    FlatButton("Websync (nuvem)", Icons.Filled.Cloud, false, { vm.openWebSyncDialog() })
                                    // This is only the suggested file name, and the user may
                                    // change it. The MIME type stays application/json, as set by
                                    // the contract above.
                                    FlatButton("Exportar arquivo", Icons.Filled.FileUpload, false, { exportLauncher.launch("smartiptv_backup.suisimport") })
                                    // The picker offers only files typed application/json. The
                                    // same type is used for export, so exported backups can be
                                    // chosen here.
                                    FlatButton("Importar arquivo", Icons.Filled.FileDownload, false, { importLauncher.launch(arrayOf("application/json")) })
                                    FlatButton("Restaurar padrões", Icons.Filled.DeleteForever, false, { showDialog = true })
                                }
                                // The Websync code block appears only while a session URL is set.
                                // An empty URL hides the whole section.
                                if (vm.qrServerUrl.isNotEmpty()) {
                                    Spacer(Modifier.height(20.dp))
                                    Text("Código de backup (Websync)", color = AppColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                    Spacer(Modifier.height(8.dp))
                                    Text("Escaneie o QR Code ou acesse o link abaixo para enviar este aparelho para sua conta na nuvem.", color = AppColors.textSecondary, fontSize = 13.sp)
                                    Spacer(Modifier.height(10.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Column {
                                            Text("URL da sessão:", color = AppColors.textSecondary, fontSize = 12.sp)
                                            Spacer(Modifier.height(4.dp))
                                            Text(vm.qrServerUrl, color = AppColors.accent, fontSize = 13.sp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The rows here pass false for "selected" because this pane is the menu
                    // itself. Tapping a row switches the pane to that sub-section.
                    SettingsPane.ABOUT_MENU -> item {
                        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(AppRadius.cardMd), color = AppColors.surface, tonalElevation = 2.dp, border = BorderStroke(1.dp, AppColors.border.copy(alpha = .5f))) {
                            Column(Modifier.padding(16.dp)) {
                                listOf(
                                    SettingsPane.ABOUT to "Informações do aplicativo (versão, build, ID)",
                                    SettingsPane.ABOUT_TRANSMISSOR_HW to "Informações do aparelho (Android, tela, armazenamento)",
                                    SettingsPane.ABOUT_TRANSMISSOR_NET to "Serviço nativo responsável pela comunicação de rede" ,
                                    SettingsPane.ABOUT_TRANSMISSOR_DNS to "Configuração de DNS para domínio IPTV",
                                ).forEach { (p, label) ->
                                    SettingsPaneRow(p, false) { pane = p }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    activeProfile?.let { profile -> scope.launch { vm.resetProfileSettings(profile) } }
                }) { Text("Restaurar") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Cancelar") }
            },
            title = { Text("Restaurar padrões") },
            text = { Text("As configurações deste perfil voltarão aos valores padrão.") },
            containerColor = AppColors.surface,
            titleContentColor = AppColors.textPrimary,
            textContentColor = AppColors.textSecondary
        )
    }
}

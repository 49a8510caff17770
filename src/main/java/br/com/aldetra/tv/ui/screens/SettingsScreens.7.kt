package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Temporary data section: clears EPG data of the active server and the image cache.
private fun LazyListScope.settingsTempDataSection(
    context: Context,
    server: State<ServerProfileEntity?>,
    scope: CoroutineScope,
    model: AppViewModel,
) = item {
    SettingsPanel("Dados temporários") {
        SettingsActionRow {
            // The EPG button appears only while a server is active; the image-cache button is
            // always shown.
            activeServer(server)?.let { activeServer ->
                FocusButton(label = "Limpar EPG", onClick = { scope.launch { clearEpgData(model, activeServer) } })
            }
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
    // The confirmation closes first, even when no user is active, in which case nothing is
    // restored.
    FocusButton(
        label = "Restaurar",
        onClick = {
            confirmRestore.value = false
            activeUser(user)?.let { scope.launch { restoreDefaults(model, it) } }
        },
    )
}

/**
 * Only closes the confirmation and leaves all settings unchanged.
 */
@Composable
private fun CancelButton(confirmRestore: MutableState<Boolean>) {
    FocusButton(
        label = "Cancelar",
        onClick = { confirmRestore.value = false },
    )
}

/**
 * Takes epoch milliseconds and renders them as day/month/year with a 24-hour clock in the device's
 * default time zone.
 */
private fun licenseDate(value: Long) =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(value))

private fun clearImageCache(context: Context) {
    // Deletion errors are swallowed and the boolean result of deleteRecursively is ignored, so the
    // toast shows even when nothing was removed.
    runCatching { context.cacheDir.resolve("image_cache").deleteRecursively() }
    Toast.makeText(context, "Cache de imagens limpo", Toast.LENGTH_SHORT).show()
}

@Composable
private fun SettingsPanel(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Full-width panel with the title above the content, separated by 12 dp.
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

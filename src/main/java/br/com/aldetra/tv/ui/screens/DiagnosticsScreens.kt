/*
 * Three diagnostic screens for the active server. Each one reads activeServer, loads its data in a
 * produceState keyed on the server id, so a server change reloads it, and draws a lazy list inside
 * EditorPage. The server screen asks the server for live account details and shows the last sync
 * as it was stored. The guide screen shows the stored programme totals and each channel's
 * coverage. The mapping screen groups the server's variants by logical channel under each channel
 * of viewModel.live. With no active server, every screen shows the single noServer item.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.CrashDiagnostics
import br.com.aldetra.tv.database.ChannelEpgCoverage
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.EpgSummary
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvListItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException

/**
 * Takes epoch milliseconds and formats them in the device's default time zone. A new formatter is
 * built on each call, so no formatter object is shared between calls.
 */
private fun formatTime(ms: Long): String = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(ms))

/** How the sync matched the raw stream to its logical channel (ChannelVariantEntity.matchRule). */
internal fun matchRuleLabel(rule: String?): String = when (rule) {
    // Any rule that is not one of these four constants, null included, falls to the unknown label.
    SyncCoordinator.RULE_CATALOG -> "Catálogo de canais"
    SyncCoordinator.RULE_REGIONAL -> "Afiliada regional"
    SyncCoordinator.RULE_NAME -> "Nome normalizado"
    SyncCoordinator.RULE_MANUAL -> "Manual"
    else -> "Regra desconhecida"
}

/**
 * listOfNotNull drops a missing quality or codec, while a missing region shows as "Nacional". For
 * example, RULE_NAME, region null, quality "HD", codec null and health 80 give "Nome normalizado ·
 * Nacional · HD · saúde 80%".
 */
internal fun variantDetails(v: ChannelVariantEntity): String =
    listOfNotNull(matchRuleLabel(v.matchRule), v.region ?: "Nacional", v.quality, v.codec, "saúde ${v.healthScore}%").joinToString(" · ")

/** A focusable row, so that the D-pad scrolls through the lists. */
@Composable
private fun DiagnosticsRow(title: String, value: String, modifier: Modifier = Modifier, onClick: () -> Unit = {}) {
    // fillMaxWidth is chained after the caller's modifier, so a caller's indent (as in the mapping
    // screen) is kept.
    TvListItem(title, value, modifier = modifier.fillMaxWidth(), onClick = onClick)
}

/**
 * Used as `return@EditorPage noServer()`, so it adds its one item and ends the list content;
 * EditorPage still appends its bottom spacer.
 */
private fun LazyListScope.noServer() = item { EmptyState("Nenhum servidor ativo", "Adicione ou ative um servidor para ver o diagnóstico.") }

/** The account as the server reports it now, the last sync as it was recorded, and the crash marks. */
@Composable
fun ServerDiagnosticsScreen(viewModel: AppViewModel, navController: NavHostController) {
    val server by viewModel.activeServer.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Read once for the life of this composition, so marks recorded while the screen is open do
    // not appear. They are shown in the reverse of the order that recent returns.
    val marks = remember { CrashDiagnostics.recent(context).asReversed() }
    // The value stays null while the query runs, which the Conta row shows as "Consultando o
    // servidor...". Changing the active server restarts the query. With no server, the value stays
    // null.
    val account by produceState<String?>(null, server?.id) {
        val id = server?.id ?: return@produceState
        value = try {
            val info = viewModel.container.library.accountInfo(id)
            // The expiry is given in seconds and multiplied by 1000 for formatTime. A missing
            // active count shows as 0. Example: status "Active", no expiry and max 3 with 2 active
            // give "Active · conexões 2 de 3".
            listOfNotNull(
                info.status,
                info.expiresAtEpochSec?.let { "expira em ${formatTime(it * 1000)}" },
                info.maxConnections?.let { "conexões ${info.activeConnections ?: 0} de $it" },
            ).joinToString(" · ")
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen or changing server ends the query instead of
            // writing an error text into the row.
            throw e
        } catch (e: Exception) {
            "Falha ao consultar o servidor: ${e.message ?: e.javaClass.simpleName}"
        }
    }
    // A local copy, so the null check below smart-casts; the delegated property cannot be
    // smart-cast.
    val s = server
    EditorPage(navController, "settings", "Diagnóstico do servidor", s?.let { "${it.name} · ${it.baseUrl}" }) {
        if (s == null) return@EditorPage noServer()
        item { DiagnosticsRow("Conta", account ?: "Consultando o servidor...") }
        item { DiagnosticsRow("Situação", s.status ?: "Nunca sincronizado") }
        item { DiagnosticsRow("Última sincronização", s.lastSyncAtMs?.let(::formatTime) ?: "Nunca") }
        item { DiagnosticsRow("Etapa com erro", s.lastSyncStep ?: "Nenhuma") }
        item { DiagnosticsRow("Erro técnico", s.lastSyncError ?: "Nenhum") }
        item { SectionTitle("Registros de falhas (${marks.size})") }
        // A mark is "yyyy-MM-dd HH:mm:ss.SSS message".
        items(marks) { DiagnosticsRow(it.take(23), it.drop(24)) }
    }
}

/** What the guide holds for the active server and which logical channels it covers. */
@Composable
fun EpgDiagnosticsScreen(viewModel: AppViewModel, navController: NavHostController) {
    val server by viewModel.activeServer.collectAsStateWithLifecycle()
    val library = viewModel.container.library
    // Both queries run in one coroutine, so data stays null until both have finished.
    val data by produceState<Pair<EpgSummary, List<ChannelEpgCoverage>>?>(null, server?.id) {
        val id = server?.id ?: return@produceState
        value = library.epgSummary(id) to library.epgCoverage(id)
    }
    EditorPage(navController, "settings", "Diagnóstico do guia", server?.name) {
        if (server == null) return@EditorPage noServer()
        // While loading, the list holds only the bottom spacer.
        val (summary, channels) = data ?: return@EditorPage
        // A channel counts as covered only with at least one programme; the two rows below split
        // channels.size into covered and uncovered.
        val covered = channels.count { it.programmes > 0 }
        item { DiagnosticsRow("Programas", "${summary.programmes} programas de ${summary.epgChannels} canais do guia") }
        item { DiagnosticsRow("Canais com guia", "$covered de ${channels.size}") }
        item { DiagnosticsRow("Canais sem guia", "${channels.size - covered} de ${channels.size}") }
        item {
            val first = summary.firstStartMs
            val last = summary.lastEndMs
            // The period is shown only when both bounds exist; one missing bound counts as no
            // programming.
            DiagnosticsRow("Período", if (first == null || last == null) "Sem programação" else "${formatTime(first)} a ${formatTime(last)}")
        }
        item { SectionTitle("Canais") }
        // Channels without guide first.
        items(channels.sortedBy { it.programmes > 0 }, key = { it.channelId }) { c ->
            DiagnosticsRow(
                c.name,
                when {
                    // A missing EPG id is checked first, so it gets its own message rather than
                    // the zero-programme one.
                    c.epgChannelId == null -> "Sem guia: o servidor não informa o id EPG"
                    c.programmes == 0 -> "Sem guia: nenhum programa para ${c.epgChannelId}"
                    else -> "${c.programmes} programas · ${c.epgChannelId}"
                },
            )
        }
    }
}

/** Each logical channel with the raw streams of the server joined into it and the rule that matched each. */
@Composable
fun MappingDiagnosticsScreen(viewModel: AppViewModel, navController: NavHostController) {
    val server by viewModel.activeServer.collectAsStateWithLifecycle()
    val channels by viewModel.live.collectAsStateWithLifecycle()
    // Keyed on channels as well as the server, so the variants are fetched again each time the
    // live list emits. The empty-map start makes the counts read 0 until then.
    val variants by produceState(emptyMap<String, List<ChannelVariantEntity>>(), server?.id, channels) {
        val id = server?.id ?: return@produceState
        value = viewModel.container.library.serverVariants(id).groupBy { it.logicalChannelId }
    }
    // The source count covers every variant of the server, including any whose logicalChannelId
    // matches no channel in the list.
    EditorPage(navController, "settings", "Organização dos canais", "${channels.size} canais · ${variants.values.sumOf { it.size }} fontes do servidor") {
        if (server == null) return@EditorPage noServer()
        // Each channel adds its own item followed by one item per variant. Channel keys are
        // Strings and variant keys are Longs, so the two kinds of key cannot be equal.
        channels.forEach { c ->
            val list = variants[c.id].orEmpty()
            // One lambda is shared by the channel row and its variant rows, so clicking any of
            // them opens that channel's editor.
            val edit = { navController.navigate(Routes.channelEditor(c.id)) }
            item(key = c.id) { TvListItem(c.displayName, "${list.size} fontes · chave ${c.canonicalKey}", c.logoUrl, Modifier.fillMaxWidth(), imageHeight = 48.dp, onClick = edit) }
            items(list, key = { it.id }) { DiagnosticsRow(it.sourceName, variantDetails(it), Modifier.padding(start = 32.dp), edit) }
        }
    }
}

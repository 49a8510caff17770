/*
 * Drives the Settings screens under Robolectric to check the sync diagnostics and the backup
 * export, restore and import. Each test prepares data through the JobEnv container (a synced
 * server, a channel customisation or a category), opens a Settings pane with settings() and then
 * reads screen nodes or toasts. Every file exchange goes through pick(). It answers the document
 * picker that a button starts with a chosen Uri and waits for a new toast, so each export or
 * import assertion reads the toast that operation produced.
 */
package br.com.aldetra.tv.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import br.com.aldetra.tv.JobEnv
import br.com.aldetra.tv.any
import br.com.aldetra.tv.click
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.node
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 19 (diagnostics) and 21 (backup) through Settings. */
// Wide enough for the settings side panel and its pane; under 480dp high, so not a "large" screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h470dp-land")
class DiagnosticsBackupJobsTest {
    /**
     * The ComponentActivity here is the one whose content resolver and activity results pick() and
     * the export test work with.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val env = JobEnv()
    private val library get() = env.container.library
    /**
     * Read through runBlocking on every access, so each use asks the library again for the active
     * profile id.
     */
    private val profile get() = runBlocking { library.activeProfileId() }

    /**
     * Wrapped in runCatching so that an exception while stopping does not hide the test's own
     * result, including when the first test has already stopped the environment.
     */
    @After fun stop() { runCatching { env.stop() } }

    /**
     * Shows the app, then opens CONFIGURAÇÕES and the given pane.
     */
    private fun settings(pane: String) { env.show(rule); rule.click("CONFIGURAÇÕES", pane) }

    @Test
    fun diagnosticsShowTheFailedSyncGuideCoverageAndMapping() {
        val server = env.syncedServer()
        // The environment is stopped after the first sync, so the sync below is expected to fail.
        // runCatching swallows the thrown error and the screens are then checked for that failure;
        // the progress callback's three arguments are ignored.
        env.stop()
        runCatching { runBlocking { env.container.sync.sync(server.id) { _, _, _ -> } } }
        settings("EPG e diagnóstico")
        rule.click("Servidor")
        rule.node("Falha na sincronização", m = any)
        rule.node("Conexão", m = any)
        rule.node("Falha ao consultar o servidor", true, any)
        // "Voltar" returns to Settings on its first pane.
        rule.click("Voltar", "EPG e diagnóstico", "EPG")
        rule.node("Canais com guia", m = any)
        rule.node("Sem guia: nenhum programa para", true, any)
        // Each pane is reached again from Settings' first pane, as with the guide coverage above.
        rule.click("Voltar", "EPG e diagnóstico", "Mapeamentos")
        rule.node("fontes do servidor", true, any)
        rule.node("Afiliada regional", true, any)
    }

    @Test
    fun backupExportedRestoredToDefaultsAndImported() {
        val server = env.syncedServer()
        // Takes the first channel that the channel DAO's flow emits for the server.
        val channel = runBlocking { env.container.database.channelDao().channelsNow(server.id).first() }
        // Gives that channel the custom name "Meu canal", which the exported JSON must later
        // contain.
        runBlocking { library.setChannelCustomization(ChannelCustomizationEntity(profile, channel.id, "Meu canal", null, 7, null, false)) }
        settings("Personalização")
        val out = ByteArrayOutputStream()
        val target = Uri.parse("content://backup/aldetra.json")
        // Registers the in-memory stream as the content resolver's output for target, so the
        // export writes into out instead of a real document.
        shadowOf(rule.activity.contentResolver).registerOutputStream(target, out)
        pick("Exportar", target)
        assertEquals("Configurações exportadas", ShadowToast.getTextOfLatestToast())
        // Copies the exported bytes into a temporary file, so the same backup can later be
        // imported through a file Uri.
        val file = File.createTempFile("backup", ".json").apply { writeBytes(out.toByteArray()) }
        assertTrue(file.readText().contains("Meu canal"))
        rule.click("Restaurar ajustes", "Restaurar")
        // Restoring runs asynchronously, so this polls for up to 5 s until the profile has no
        // channel customisations left.
        rule.waitUntil(5_000) { runBlocking { library.channelCustomizations(profile).first().isEmpty() } }
        pick("Importar", Uri.fromFile(file))
        assertEquals("Configurações importadas com sucesso", ShadowToast.getTextOfLatestToast())
        // After the import, exactly one customisation exists and it carries the exported name
        // again.
        assertEquals("Meu canal", runBlocking { library.channelCustomizations(profile).first().single().customName })
    }

    @Test
    fun importOfAnInvalidFileKeepsTheCustomisationsAndSaysWhy() {
        env.syncedServer()
        val category = runBlocking { library.createCategory(profile, "Novelas") }
        // JSON holding only a version field, which the import must reject.
        val file = File.createTempFile("backup", ".json").apply { writeText("{\"version\":1}") }
        settings("Personalização")
        pick("Importar", Uri.fromFile(file))
        // The toast is also passed as the assertion message, so a failure shows what the app said;
        // it must name the missing customCategories field.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("customCategories"))
        // The category created before the failed import must still be there.
        assertTrue(runBlocking { library.customCategories(profile).first() }.contains(category))
    }

    /** Clicks [button], then answers the document picker it starts with [uri]. */
    private fun pick(button: String, uri: Uri) {
        // Counts the toasts shown so far, so the wait below ends only on a toast from this
        // operation, even when earlier toasts remain.
        val toasts = ShadowToast.shownToastCount()
        rule.click(button)
        val activity = shadowOf(rule.activity)
        // Delivers RESULT_OK with the Uri as data to the intent the click started for a result, as
        // a document picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitUntil(5_000) { ShadowToast.shownToastCount() > toasts }
        // Drains the work still posted to the main looper, so the caller's checks see the finished
        // operation.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

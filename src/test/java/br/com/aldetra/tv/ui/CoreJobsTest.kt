/*
 * Drives the app's setup and home screens through a Compose rule and JobEnv: adding, syncing and
 * removing servers, recovering from a failed sync, creating profiles and filling the home screen.
 * Tests reach screens through clicks, back presses and waitForText, and then check the database
 * and LibraryRepository directly. Some tests start a second XtreamStub in extra with changed
 * sample data, and it is stopped with the environment after each test.
 */
package br.com.aldetra.tv.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import br.com.aldetra.tv.JobEnv
import br.com.aldetra.tv.waitForText
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xtream.XtreamStub

/** Jobs 4–8: servers, region, sync, profiles and home, driven through the app's NavHost. */
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val env = JobEnv()
    private val lib get() = env.container.library
    private val db get() = env.container.database
    /**
     * Set only by tests that need their own server data, so teardown stops it only when present.
     */
    private var extra: XtreamStub? = null

    @After fun stop() { env.stop(); extra?.stop() }

    private fun click(text: String, scroll: Boolean = false) =
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    private fun back() = rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Matches a text input by its visible label or text.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Fills the connection form against the environment's server with user "demo". Only the
     * password varies, so a test can force a login error.
     */
    private fun fillServer(name: String, password: String) {
        field("Nome da conexão").performTextInput(name)
        field("Servidor").performTextInput(env.url)
        field("Usuário").performTextInput("demo")
        field("Senha").performTextInput(password)
        click("Testar e salvar", true)
    }
    private fun openSettings() {
        rule.waitForText("CONFIGURAÇÕES")
        // Settings may lie beyond the first scrollable container's visible area, so it is scrolled
        // into view before the click.
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("CONFIGURAÇÕES"))
        rule.onNodeWithText("CONFIGURAÇÕES").performClick()
    }

    @Test
    fun serverAddedWithRegionSyncedListedAndRemoved() {
        env.show(rule)
        rule.waitForText("Configure sua primeira conexão")
        fillServer("Casa", "errada")
        rule.waitForText("Usuário ou senha inválidos")
        // The field is cleared first so the new password replaces the wrong one instead of being
        // appended to it.
        field("Senha").performTextClearance(); field("Senha").performTextInput("demo")
        click("Testar e salvar", true)
        rule.waitForText("Qual é seu estado?")
        // Leaving the region question returns to the server list, with "Casa" already saved.
        back()
        rule.waitForText("Adicionar servidor")
        rule.onNodeWithText("Casa").assertExists()
        click("Adicionar servidor", true)
        fillServer("Sala", "demo")
        rule.waitForText("Qual é seu estado?")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("SP"))
        rule.onNodeWithText("SP").performClick()
        rule.waitForText("Biblioteca pronta", timeoutMs = 30_000)
        val sala = runBlocking { db.serverDao().allNow() }.single { it.name == "Sala" }
        // The chosen state is stored as the server's preferred region.
        assertEquals("SP", sala.preferredRegion)
        // The sample data gives seven live channels.
        assertEquals(7, runBlocking { lib.liveChannels(sala.id).first() }.size)
        click("Ver organização")
        rule.waitForText("Organização dos canais")
        // Each back step retraces the setup screens in reverse order.
        back(); rule.waitForText("Biblioteca pronta")
        back(); rule.waitForText("Qual é seu estado?")
        back(); rule.waitForText("Adicionar servidor")
        rule.onAllNodesWithText("Remover")[0].performScrollTo().performClick()
        rule.waitForText("será removida deste aparelho", substring = true)
        // The confirming "Remover" is the one inside the dialog, not a button in the list.
        rule.onNode(hasText("Remover") and hasAnyAncestor(isDialog())).performClick()
        // Waits for both the database and the list to drop to one server.
        rule.waitUntil(5_000) { runBlocking { db.serverDao().allNow() }.size == 1 }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Remover").fetchSemanticsNodes().size == 1 }
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land")
    fun syncErrorShowsDiagnosticsAndRetrySucceeds() {
        // The port is kept so a new stub can take it and the saved server URL stays valid.
        val port = env.stub.port()
        runBlocking { lib.addServer("Demo", env.url, "demo", "demo") }
        env.show(rule)
        openSettings()
        rule.waitForText("Sincronizar agora")
        env.stub.stop()
        click("Sincronizar agora")
        rule.waitForText("Sincronização interrompida", timeoutMs = 30_000)
        rule.onNodeWithText("Não foi possível conectar", substring = true).assertExists()
        click("Ver diagnóstico")
        rule.waitForText("Etapa com erro")
        // The diagnostics show the failed step rather than "Nenhum".
        rule.onNodeWithText("Nenhum").assertDoesNotExist()
        back(); rule.waitForText("Tentar novamente")
        // The retry reaches a server without a guide: the sync ends and says the guide was not updated.
        val data = Files.createTempDirectory("xtream")
        Files.list(Paths.get("stubs/xtream/data")).filter { it.fileName.toString() != "schedule.tsv" }.forEach { Files.copy(it, data.resolve(it.fileName)) }
        // Restarts the server on the same port, with every sample file except the guide.
        extra = XtreamStub.start(data, port)
        click("Tentar novamente")
        rule.waitForText("Biblioteca pronta", timeoutMs = 30_000)
        rule.onNodeWithText("o guia de programação não foi atualizado", substring = true).assertExists()
        click("Entrar na TV")
        // Entering the TV lands on the channel list.
        rule.waitForText("canais · ◀ categorias", substring = true)
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land")
    fun profileCreatedAndActivatedKeepsItsOwnFavourites() {
        val server = env.syncedServer()
        val first = runBlocking {
            // Favourites the first channel on the original profile, so the new profile can be
            // checked against it.
            lib.activeProfileId().also { lib.toggleFavorite(it, "LIVE", lib.liveChannels(server.id).first().first().id) }
        }
        env.show(rule)
        openSettings()
        click("Perfis")
        field("Nome").performTextInput("Ana")
        click("Perfil infantil")
        click("Criar perfil")
        rule.waitForText("Ana")
        click("Ana")
        // "● Ana" marks Ana as the active profile.
        rule.waitForText("● Ana")
        val ana = runBlocking { db.profileDao().allNow() }.single { it.name == "Ana" }
        assertTrue(ana.isActive && ana.isKids)
        runBlocking {
            // Ana starts with no favourites, and the first profile keeps its one.
            assertEquals(0, lib.favorites(ana.id).first().size)
            assertEquals(1, lib.favorites(first).first().size)
            // A profile created after the sync gets the adult blocks the sync made.
            assertEquals(lib.blocks(first).first().map { it.type to it.itemId }.toSet(), lib.blocks(ana.id).first().map { it.type to it.itemId }.toSet())
        }
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land")
    fun homeShowsRecentMyTvMoviesAndSeries() {
        // Three more channels than the sample, so My TV has more than the eight the home lists.
        val data = Files.createTempDirectory("xtream")
        Files.list(Paths.get("stubs/xtream/data")).forEach { Files.copy(it, data.resolve(it.fileName)) }
        // Adds three tab-separated channel rows to live.tsv, bringing the count from seven to ten.
        Files.writeString(data.resolve("live.tsv"), Files.readString(data.resolve("live.tsv")) +
            "112\t1\tBand HD\tband.br\n113\t1\tRecord HD\trecord.br\n114\t1\tTV Cultura HD\tcultura.br\n")
        extra = XtreamStub.start(data, 0)
        runBlocking {
            val server = lib.addServer("Demo", "http://127.0.0.1:${extra!!.port()}", "demo", "demo")
            env.container.sync.sync(server.id) { _, _, _ -> }
            val profile = lib.activeProfileId()
            // Puts every synced channel into the active profile's My TV.
            lib.liveChannels(server.id).first().forEach { lib.setChannelInCategory("$profile:my-tv", it.id, true) }
            val movie = lib.movies(server.id).first().single { it.name == "Fuga no Cerrado" }
            lib.recordHistory(profile, "VOD", movie.id, movie.name, null)
        }
        env.show(rule)
        rule.waitForText("Continuar / recentes")
        rule.waitForText("Agora: ", substring = true)
        // The recorded film must appear twice on the home screen.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Fuga no Cerrado").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("Cidade Pequena").performScrollTo().assertExists()
        click("Ver todos os canais", true)
        rule.waitForText("10 canais · ◀ categorias")
    }
}

/*
 * Drives the app's screens with a Compose rule on a landscape TV-sized Robolectric screen. JobEnv
 * syncs a server and shows the UI, and the tests then check movie playback and resume, series
 * navigation, search, the update notice and the settings panes. Screen steps go through find and
 * tap, which wait for a text and, while it is not yet composed, try every scrollable container in
 * turn to scroll it into view. waitFor advances the main looper in 50 ms steps so that player and
 * coroutine work moves along between checks. Player state and the database are read through
 * env.container to confirm what the screens did.
 */
package br.com.aldetra.tv.ui

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import br.com.aldetra.tv.JobEnv
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.ui.screens.OptionalUpdateNotice
import br.com.aldetra.tv.updater.UpdateState
import backend.UpdateStub
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 12, 13, 15 and 16 driven through the app's NavHost on the Xtream stand-in's sample data; job 2's optional update notice. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class CatalogSettingsJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val env = JobEnv()
    /**
     * Read through the container on every access rather than stored.
     */
    private val player get() = env.container.player

    /**
     * Stops playback before tearing down the environment and the update server.
     */
    @After fun stop() { player.stopPlayback(); env.stop(); UpdateStub.stop() }

    /** The node showing [text], scrolling the lazy lists to it when it is below the fold. */
    private fun find(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Waits up to 15 s until the text is present or some scrollable node manages to scroll to
        // it. runCatching swallows the failures from containers that do not hold the text.
        rule.waitUntil(15_000) {
            rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() ||
                rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any {
                    runCatching { rule.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(hasText(text, substring)) }.isSuccess
                }
        }
        // onFirst, because the same text may appear in more than one node.
        return rule.onAllNodes(hasText(text, substring)).onFirst()
    }

    private fun tap(text: String, substring: Boolean = false) {
        // A failed scroll is ignored, for example when the node has no scrollable parent. The node
        // is then looked up again before the click.
        runCatching { find(text, substring).performScrollTo() }
        find(text, substring).performClick()
    }

    /**
     * Waits up to 30 s. Each poll first runs main-looper tasks due in the next 50 ms, so the
     * condition can see their effects.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * Back goes through the activity's dispatcher, as a remote's back key would.
     */
    private fun back() = rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun moviesByCategoryThenResumeAndRestartWithProgressAndHistorySaved() {
        env.syncedServer()
        env.show(rule)
        tap("FILMES")
        tap("Comédia")
        find("Casamento em Dobro")
        // Filtering by Comédia hides the film of another category.
        rule.onAllNodes(hasText("Fuga no Cerrado")).assertCountEquals(0)
        tap("C")
        tap("Casamento em Dobro")
        // The year and the plot come from the server's movie info.
        find("2022 · ★ 6.1")
        find("Duas festas marcadas no mesmo dia e lugar.")
        tap("Assistir")
        waitFor { player.state.value.isPlaying }
        // Pauses at 500 ms so the resume button's label and the resumed position can be checked.
        rule.runOnIdle { player.player.pause(); player.player.seekTo(500) }
        waitFor { player.player.currentPosition == 500L }
        back()
        // 500 ms shows as 0:00 in minutes and seconds, yet resuming must start at or after 500 ms.
        tap("Continuar de 0:00")
        waitFor { player.state.value.isPlaying }
        assertTrue(player.player.currentPosition >= 500)
        runBlocking {
            val profile = env.container.library.activeProfileId()
            // Playback records the film in the VOD history under its title.
            assertEquals("Casamento em Dobro", env.container.database.userDataDao().lastOfType(profile, "VOD")?.title)
        }
        back()
        tap("Começar do início")
        waitFor { player.state.value.isPlaying }
        // Starting over must begin before the saved 500 ms.
        assertTrue(player.player.currentPosition < 500)
    }

    @Test
    fun seriesSeasonsEpisodesAndNextEpisodeWhenTheSettingIsOn() {
        env.syncedServer()
        env.show(rule)
        tap("SÉRIES")
        tap("Cidade Pequena")
        find("E1 · Chegada")
        tap("Temporada 2")
        find("E2 · Despedida")
        tap("Temporada 1")
        tap("E2 · Festa Junina")
        // The stand-in's one-second tone ends, and the first episode of season 2 follows.
        waitFor { player.state.value.isPlaying }
        // Polls until the player item resolves to the episode titled "A Volta", the first of
        // season 2, and that episode is playing.
        waitFor { runBlocking { player.state.value.itemId?.let { env.container.library.episode(it) }?.title } == "A Volta" && player.state.value.isPlaying }
        back()
        // Back on the series screen, an episode now carries the watched mark.
        find("Assistido", substring = true)
    }

    @Test
    fun searchFindsChannelsMoviesSeriesAndProgrammes() {
        env.syncedServer()
        env.show(rule)
        tap("BUSCA")
        find("Buscar")
        // The single letter "a" must match a channel, a film, a series and a guide programme at
        // once.
        rule.onNode(hasSetTextAction()).performTextInput("a")
        find("Comunit", substring = true)
        find("Fuga no Cerrado")
        find("Cidade Pequena")
        find("Programação")
        find("Jornal Nacional")
    }

    @Test
    fun optionalUpdateNoticeTellsTheVersionAndNotesOnce() {
        rule.setContent { OptionalUpdateNotice(env.container.updates, UpdateState(latestVersion = "9.9", updateAvailable = true, notes = "Correções")) }
        // The notice is composed alone from an UpdateState, and the version text appears exactly
        // once.
        rule.onAllNodes(hasText("9.9", substring = true)).assertCountEquals(1)
        rule.onAllNodes(hasText("Correções")).assertCountEquals(1)
    }

    @Test
    fun settingsPanesAct() = runBlocking {
        val updates = Files.createTempDirectory("updates")
        // versionCode 999999 is high enough that the check at the end reports 9.9 as new. The
        // other manifest fields are what the notice and download read.
        Files.writeString(updates.resolve("manifest.json"), """{"versionCode":999999,"versionName":"9.9","required":false,"notes":"Correções","url":"a.apk"}""")
        env.app.getSharedPreferences("aldetra_settings", Context.MODE_PRIVATE).edit()
            .putString("update_base_url", "http://127.0.0.1:${UpdateStub.start(updates, 0)}").commit()
        // A file placed in image_cache, which clearing the image cache must delete.
        val images = env.app.cacheDir.resolve("image_cache").apply { mkdirs(); resolve("logo.png").writeText("x") }
        env.syncedServer()
        env.show(rule)
        tap("CONFIGURAÇÕES")
        tap("TV ao vivo")
        tap("Guia TV")
        tap("Zapping circular")
        // After these taps, the stored technical settings must show LIVE as the startup
        // destination and circular zapping off.
        waitFor { runBlocking { env.container.settings.technical.first() }.let { it.startupDestination == StartupDestination.LIVE && !it.circularZapping } }
        tap("Armazenamento")
        tap("Limpar cache de imagens")
        assertFalse(images.exists())
        tap("Aparência")
        find("Interface para TV")
        tap("Sobre")
        find("v0.1.58")
        tap("Licença")
        find(env.container.licensing.activationCode)
        tap("Atualizações")
        tap("Verificar agora")
        find("Nova versão disponível: 9.9")
        // Ends the runBlocking body with Unit so the test method returns void, as JUnit requires.
        Unit
    }
}

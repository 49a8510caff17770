/*
 * Drives live TV from the home screen: the channel list by category, the PIN for blocked channels,
 * player keys and zapping, the guide and favourites. Every test first calls channels(), which
 * through the lazy server syncs the server and fixes the expected channel order, then opens live
 * TV with openLive(). Navigation uses click(), key() and back(), and each step that changes
 * playback is synchronised with waitPlayer(). waitPlayer() polls the player's state while draining
 * the main looper, so player callbacks run before each check.
 */
package br.com.aldetra.tv.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import br.com.aldetra.tv.JobEnv
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.waitForText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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

/** Jobs 9, 10, 11 and 14: live TV, its player, the guide and a favourite channel, driven from the home screen. */
@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val env = JobEnv()
    private val lib get() = env.container.library
    private val player get() = env.container.player
    /**
     * Lazy, so the server is synced once per test instance, on the first call of channels().
     */
    private val server by lazy { env.syncedServer() }

    /**
     * Playback is stopped before the environment, so the player is not left running between tests.
     */
    @After fun stop() { player.stopPlayback(); env.stop() }

    /** The synced server's channels in the order of "Todos os canais". */
    private fun channels() = runBlocking {
        // Channels without a number sort last through Int.MAX_VALUE; numbers 2, null and 1 give 1,
        // 2, null, and sortedBy keeps ties in the flow's order.
        lib.liveChannels(server.id).first().sortedBy { it.channelNumber ?: Int.MAX_VALUE }
    }

    /**
     * onNodeWithText expects exactly one matching node, so an ambiguous label fails the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun key(k: Key) = rule.onRoot().performKeyInput { pressKey(k) }
    /**
     * Sends Back through the activity's dispatcher on the UI thread once Compose is idle, as the
     * Back key would.
     */
    private fun back() = rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Waits up to 40 s, draining the main looper on each poll so posted player updates reach state
     * before the condition is tested.
     */
    private fun waitPlayer(condition: (SmartPlayerState) -> Boolean) = rule.waitUntil(40_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition(player.state.value)
    }

    private fun openLive() {
        env.show(rule)
        rule.waitForText("TV")
        click("TV")
        rule.waitForText("canais · ◀ categorias", substring = true)
    }

    private fun category(name: String) {
        click("Categorias")
        rule.waitForText("Todos os canais")
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Todos os canais"))).performScrollToNode(hasText(name))
        click(name)
    }

    @Test
    fun liveListsChannelsByCategoryAndAsksThePinForBlockedOnes() {
        val all = channels()
        val sportv = all.first { it.displayName == "SporTV" }
        // Adds SporTV to the active profile's "my-tv" category, whose id is the profile id plus
        // ":my-tv", so Minha TV later lists exactly one channel.
        runBlocking { lib.setChannelInCategory("${lib.activeProfileId()}:my-tv", sportv.id, true) }
        openLive()
        // With no category chosen, the header counts every channel of the server.
        rule.waitForText("${all.size} canais", substring = true)
        category("Esportes")
        rule.waitForText("2 canais", substring = true)
        rule.onNodeWithText("SporTV 2").assertExists()
        rule.onNodeWithText("Globo").assertDoesNotExist()
        category("Minha TV")
        rule.waitForText("1 canais", substring = true)
        rule.onNodeWithText("SporTV").assertExists()
        category("Adultos +18")
        // The channel with category id "4" is expected in the Adultos +18 list and must ask for
        // the PIN.
        val adult = all.first { it.originalCategoryId == "4" }
        rule.waitForText(adult.displayName)
        click(adult.displayName)
        rule.waitForText("Digite o PIN para assistir.")
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        click("Desbloquear")
        // After unlocking with 1234, the player must be playing exactly that channel.
        waitPlayer { it.channelId == adult.id && it.isPlaying }
    }

    @Test
    fun playerPlaysTheBestVariantZapsShowsMenusAndStopsWhenLeft() {
        val all = channels()
        val globo = all.first { it.displayName == "Globo" }
        openLive()
        click("Globo")
        waitPlayer { it.channelId == globo.id && it.isPlaying }
        // Pins the stream id of the variant the player chose for Globo.
        assertEquals("101", player.state.value.variant?.streamId)
        // The first OK shows the overlay and the second opens the channel menu.
        key(Key.DirectionCenter)
        key(Key.DirectionCenter)
        rule.waitForText("Adicionar aos favoritos")
        back()
        // Once the menu is closed, OK starts again at its first step: the overlay, not the menu.
        key(Key.DirectionCenter)
        rule.waitForIdle()
        rule.onNodeWithText("Adicionar aos favoritos").assertDoesNotExist()
        // The Menu key opens the menu with Fontes directly.
        key(Key.Menu)
        rule.waitForText("Fontes")
        back()
        // Left opens the channel list, with the channel playing marked by ▶.
        key(Key.DirectionLeft)
        rule.waitForText("▶ Globo")
        back()
        key(Key.DirectionUp)
        // Up is expected to zap to the channel after Globo in channels() order.
        val next = all[all.indexOf(globo) + 1]
        waitPlayer { it.channelId == next.id && it.isPlaying }
        // Back from the guide, the channel zapped to plays again.
        key(Key.DirectionRight)
        rule.waitForText("Guia de programação")
        back()
        waitPlayer { it.channelId == next.id && it.isPlaying }
        back()
        rule.waitForText("canais · ◀ categorias", substring = true)
        // Leaving the player must stop the underlying player and clear the channel from the state.
        waitPlayer { !player.player.isPlaying && it.channelId == null }
    }

    @Test
    fun zappingWrapsOnlyWhenCircularAndABlockedChannelAsksThePin() {
        val settings = env.container.settings
        // Without circular zapping, Down on the first channel must stay there.
        settings.update(settings.technical.value.copy(circularZapping = false))
        val all = channels()
        // Precondition: the last channel is the blocked one, so wrapping Down from the first
        // channel reaches it and the PIN prompt shows.
        assertTrue(all.last().originalCategoryId == "4")
        openLive()
        click(all.first().displayName)
        waitPlayer { it.channelId == all.first().id && it.isPlaying }
        key(Key.DirectionDown)
        rule.waitForIdle()
        // Lets any zap that Down started finish before the channel is compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(all.first().id, player.state.value.channelId)
        rule.onNodeWithText("Digite o PIN para assistir.").assertDoesNotExist()
        settings.update(settings.technical.value.copy(circularZapping = true))
        key(Key.DirectionDown)
        rule.waitForText("Digite o PIN para assistir.")
        // Cancelling the PIN keeps the channel that was playing.
        click("Cancelar")
        rule.waitForIdle()
        assertEquals(all.first().id, player.state.value.channelId)
    }

    @Test
    fun guideShowsEachChannelsProgrammesWithTheOneOnAir() {
        val globo = channels().first { it.displayName == "Globo" }
        // The first item of the pair is the programme on air; the !! fails the test when Globo has
        // none.
        val onAir = runBlocking { lib.currentAndNext(globo.id).first!! }
        openLive()
        click("Guia")
        rule.waitForText("Guia de programação")
        val time = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Expected row text is start–end · title in the default locale, for example "20:00–21:00 ·
        // " followed by the title.
        rule.waitForText(time.format(Date(onAir.startUtcMillis)) + "–" + time.format(Date(onAir.endUtcMillis)) + " · " + onAir.title)
    }

    @Test
    fun favouriteFromTheChannelMenuIsListedAndOpensThePlayer() {
        val sbt = channels().first { it.displayName == "SBT" }
        openLive()
        click("SBT")
        waitPlayer { it.channelId == sbt.id && it.isPlaying }
        key(Key.DirectionCenter)
        key(Key.DirectionCenter)
        rule.waitForText("Adicionar aos favoritos")
        click("Adicionar aos favoritos")
        rule.waitForText("Remover dos favoritos")
        back()
        // The two backs close the menu and then the player, back to the home screen where
        // FAVORITOS shows.
        back()
        rule.waitForText("FAVORITOS")
        click("FAVORITOS")
        rule.waitForText("SBT")
        // Stops playback first, so the wait below proves that the click on the favourite started
        // it again.
        player.stopPlayback()
        click("SBT")
        waitPlayer { it.channelId == sbt.id && it.isPlaying }
        // The favourite must be stored for the active profile with type LIVE and the channel's id.
        assertTrue(runBlocking { lib.favorites(lib.activeProfileId()).first().any { it.type == "LIVE" && it.itemId == sbt.id } })
    }
}

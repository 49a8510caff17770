/*
 * Checks which screen the app opens at launch for each startup setting. With no server it opens
 * the server form, and LIVE opens the channel list. LAST_CHANNEL opens the player on the last
 * watched channel, unless that channel is blocked and blocked content is hidden; then the channel
 * list shows and nothing plays. Settings and history are written before env.show(rule), so they
 * are in place when the app starts.
 */
package br.com.aldetra.tv.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import br.com.aldetra.tv.JobEnv
import br.com.aldetra.tv.repository.StartupDestination
import br.com.aldetra.tv.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bootstrap route: no server opens the server list, otherwise the startup page of the settings. */
@RunWith(RobolectricTestRunner::class)
class StartupRoutingTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val env = JobEnv()
    private val library get() = env.container.library

    @After fun stop() = env.stop()

    /**
     * Copies the technical settings and changes only the startup destination.
     */
    private fun startAt(destination: StartupDestination) =
        env.container.settings.update(env.container.settings.technical.value.copy(startupDestination = destination))

    /** The server's first channel, watched last by the active profile. */
    private fun lastWatched() = runBlocking {
        // Syncs a server and takes the first channel its flow emits.
        val channel = library.liveChannels(env.syncedServer().id).first().first()
        // Records that channel as LIVE history of the active profile, which LAST_CHANNEL is
        // expected to reopen.
        library.recordHistory(library.activeProfileId(), "LIVE", channel.id, channel.displayName, null)
        channel
    }

    @Test
    fun withoutServerTheServerListOpens() {
        env.show(rule)
        rule.waitForText("Nome da conexão")
    }

    @Test
    fun liveStartupOpensLiveTv() {
        env.syncedServer()
        startAt(StartupDestination.LIVE)
        env.show(rule)
        rule.waitForText("canais · ◀ categorias", substring = true)
    }

    @Test
    fun lastChannelStartupOpensThePlayerOnIt() {
        val channel = lastWatched()
        startAt(StartupDestination.LAST_CHANNEL)
        env.show(rule)
        // Waits up to 15 s, draining the main looper so the player's state change reaches the flow
        // being polled.
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            env.container.player.state.value.channelId == channel.id
        }
    }

    @Test
    fun aBlockedLastChannelStaysOnLiveTv() {
        val channel = lastWatched()
        // Toggled once from its synced state; the test expects this to leave the channel blocked.
        runBlocking { library.toggleBlocked(library.activeProfileId(), "LIVE", channel.id) }
        env.container.settings.update(
            env.container.settings.technical.value.copy(startupDestination = StartupDestination.LAST_CHANNEL, hideBlockedContent = true),
        )
        env.show(rule)
        rule.waitForText("canais · ◀ categorias", substring = true)
        // Waits for idle so any playback started at launch would already show in the state checked
        // next.
        rule.waitForIdle()
        assertNull(env.container.player.state.value.channelId)
    }
}

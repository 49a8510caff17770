/*
 * Launches MainActivity under Robolectric in a 960x540 landscape configuration. Before each launch
 * it points the app at local servers by writing the licence and update base URLs into the
 * aldetra_settings preferences. Each test starts LicenseStub and UpdateStub on free ports and
 * waits at most 20 s for screen text, and the @After hook stops both servers. The playback test
 * instead uses JobEnv's synced server and the app container's player.
 */
package br.com.aldetra.tv

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import backend.LicenseStub
import backend.UpdateStub
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The app's start as the launcher runs it: MainActivity, the licence check against the licence stand-in
 * (which refuses every licence) and the update check against the update stand-in. It also prints what the
 * first screen shows and saves it as target/first-screen.png (the README's start command); and the
 * playback-exit hooks of MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class AppStartTest {
    /**
     * The rule sets no content of its own; the ActivityScenario launches provide the composition
     * it inspects.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SmartIPTVApplication>()
    /**
     * JUnit makes a new instance for every test, so each test serves its own directory.
     */
    private val updates = Files.createTempDirectory("updates")

    /**
     * commit writes synchronously, so the settings are in place before the activity starts reading
     * them.
     */
    private fun settings(licensing: String, update: String) = app.getSharedPreferences("aldetra_settings", Context.MODE_PRIVATE)
        .edit().putString("licensing_base_url", licensing).putString("update_base_url", update).commit()

    /**
     * The manifest names aldetra.apk, which is written beside it as a 64-byte file. Its
     * versionCode selects the case: the build's own code in the first test, and one higher and
     * required in the last.
     */
    private fun manifest(versionCode: Int, required: Boolean) {
        Files.writeString(updates.resolve("manifest.json"),
            """{"versionCode":$versionCode,"versionName":"9.9","required":$required,"notes":"Correções","url":"aldetra.apk"}""")
        Files.write(updates.resolve("aldetra.apk"), ByteArray(64))
    }

    /**
     * Runs after every test so that no server outlives it.
     */
    @After fun stop() { LicenseStub.stop(); UpdateStub.stop() }

    @Test
    fun startChecksTheLicenceThenShowsTheRefusalAndRetries() {
        manifest(BuildConfig.VERSION_CODE, required = false)
        // Port 0 lets the server pick a free port, which start returns.
        val updatePort = UpdateStub.start(updates, 0)
        // A backend that takes the connection and never answers keeps the check running.
        val silent = ServerSocket(0)
        settings("http://127.0.0.1:${silent.localPort}", "http://127.0.0.1:$updatePort")
        ActivityScenario.launch(MainActivity::class.java).use {
            // This is checked straight after launch, while the licence request still hangs on the
            // silent socket.
            rule.onNodeWithText("Validando licença...").assertExists()
            val port = LicenseStub.start(0)
            // The settings are switched before the silent socket closes, so any later check finds
            // LicenseStub.
            settings("http://127.0.0.1:$port", "http://127.0.0.1:$updatePort")
            silent.close()
            // The retry button shows that the first check has ended in failure.
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("Tentar novamente")).fetchSemanticsNodes().isNotEmpty() }
            // The activation code must be non-null and visible on screen.
            val code = app.container.licensing.state.value.activationCode!!
            rule.onNodeWithText(code).assertExists()
            // Retrying must now reach LicenseStub and show its refusal text.
            rule.onNodeWithText("Tentar novamente").performClick()
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("nenhuma licença é concedida", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            println("First screen:\n" + rule.onRoot().printToString())
            val shot = File("target/first-screen.png")
            // PNG ignores the quality argument, and the path is relative to the working directory.
            shot.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${shot.absolutePath}")
        }
    }

    @Test
    fun screenOffStopsThePlayerWhileHomeAndHdmiRemovalAlsoCloseTheTask() {
        val env = JobEnv()
        // Takes the first emission of the live-channel flow and the first channel in it, from the
        // server JobEnv has just synced.
        val channelId = runBlocking { env.container.library.liveChannels(env.syncedServer().id).first().first().id }
        // The update URL points at port 1 on loopback, where this test starts no server.
        settings("http://127.0.0.1:${LicenseStub.start(0)}", "http://127.0.0.1:1")
        val hdmi = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build()
        // Registering an HDMI output gives the HDMI case a device to remove.
        val audio = shadowOf(app.getSystemService(AudioManager::class.java)).apply { addOutputDevice(hdmi, false) }
        val player = env.container.player
        // Starts the channel, then drains the main looper so the player state has caught up before
        // it is read.
        fun playing(): Boolean {
            player.playChannel(channelId)
            shadowOf(Looper.getMainLooper()).idle()
            return player.state.value.channelId == channelId
        }
        // Each exit runs in a freshly launched activity, with playback started again.
        for (exit in listOf("screen off", "home", "hdmi")) {
            ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
                assertTrue(playing())
                when (exit) {
                    "screen off" -> activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
                    "home" -> InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(activity)
                    else -> audio.removeOutputDevice(hdmi, true)
                }
                shadowOf(Looper.getMainLooper()).idle()
                // The exit name is the assertion message, so a failure names its case.
                assertNull(exit, player.state.value.channelId)
                // Every exit must stop playback, but only home and HDMI removal must finish the
                // activity.
                assertEquals(exit, exit != "screen off", activity.isFinishing)
            }
        }
        // The backup panel's file picker is no Home press: Android skips onUserLeaveHint, which closes the task, only
        // for a start flagged FLAG_ACTIVITY_NO_USER_ACTION.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            activity.activityResultRegistry.register("backup", ActivityResultContracts.CreateDocument("application/json")) {}.launch("backup.json")
            // The infix and binds tighter than !=, so this tests the masked flag bit.
            assertTrue(shadowOf(activity).nextStartedActivityForResult.intent.flags and Intent.FLAG_ACTIVITY_NO_USER_ACTION != 0)
        }
        env.stop()
    }

    @Test
    fun requiredUpdateBlocksBeforeTheLicence() {
        // One version code above the build, and marked required.
        manifest(BuildConfig.VERSION_CODE + 1, required = true)
        settings("http://127.0.0.1:${LicenseStub.start(0)}", "http://127.0.0.1:${UpdateStub.start(updates, 0)}")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("Atualização obrigatória")).fetchSemanticsNodes().isNotEmpty() }
            // The licence refusal screen must not appear while the required update is shown.
            rule.onNodeWithText("Licença não liberada").assertDoesNotExist()
        }
    }
}

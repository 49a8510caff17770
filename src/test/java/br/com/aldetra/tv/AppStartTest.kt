package br.com.aldetra.tv

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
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
import backend.LicenseStub
import backend.UpdateStub
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as the launcher runs it: MainActivity, the licence check against the licence stand-in
 * (which refuses every licence) and the update check against the update stand-in. It also prints what the
 * first screen shows and saves it as target/first-screen.png (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SmartIPTVApplication>()
    private val updates = Files.createTempDirectory("updates")

    private fun settings(licensing: String, update: String) = app.getSharedPreferences("aldetra_settings", Context.MODE_PRIVATE)
        .edit().putString("licensing_base_url", licensing).putString("update_base_url", update).commit()

    private fun manifest(versionCode: Int, required: Boolean) {
        Files.writeString(updates.resolve("manifest.json"),
            """{"versionCode":$versionCode,"versionName":"9.9","required":$required,"notes":"Correções","url":"aldetra.apk"}""")
        Files.write(updates.resolve("aldetra.apk"), ByteArray(64))
    }

    @After fun stop() { LicenseStub.stop(); UpdateStub.stop() }

    @Test
    fun startChecksTheLicenceThenShowsTheRefusalAndRetries() {
        manifest(BuildConfig.VERSION_CODE, required = false)
        val updatePort = UpdateStub.start(updates, 0)
        // A backend that takes the connection and never answers keeps the check running.
        val silent = ServerSocket(0)
        settings("http://127.0.0.1:${silent.localPort}", "http://127.0.0.1:$updatePort")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Validando licença...").assertExists()
            val port = LicenseStub.start(0)
            settings("http://127.0.0.1:$port", "http://127.0.0.1:$updatePort")
            silent.close()
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("Tentar novamente")).fetchSemanticsNodes().isNotEmpty() }
            val code = app.container.licensing.state.value.activationCode!!
            rule.onNodeWithText(code).assertExists()
            rule.onNodeWithText("Tentar novamente").performClick()
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("nenhuma licença é concedida", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            println("First screen:\n" + rule.onRoot().printToString())
            val shot = File("target/first-screen.png")
            shot.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${shot.absolutePath}")
        }
    }

    @Test
    fun requiredUpdateBlocksBeforeTheLicence() {
        manifest(BuildConfig.VERSION_CODE + 1, required = true)
        settings("http://127.0.0.1:${LicenseStub.start(0)}", "http://127.0.0.1:${UpdateStub.start(updates, 0)}")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("Atualização obrigatória")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Licença não liberada").assertDoesNotExist()
        }
    }
}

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
import br.com.aldetra.tv.node
import br.com.aldetra.tv.waitForText
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Backup (job 21) through Settings › Personalização and the document picker. */
// Wide enough for the settings side panel and its pane; under 480dp high, so not a "large" screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h470dp-land")
class EditingJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val env = JobEnv()
    private val library get() = env.container.library
    private val profile get() = runBlocking { library.activeProfileId() }


    @After fun stop() { runCatching { env.stop() } }

    private fun settings(pane: String) { env.show(rule); rule.click("CONFIGURAÇÕES", pane) }

    @Test
    fun importOfAnInvalidFileKeepsTheCustomisationsAndSaysWhy() {
        env.syncedServer()
        val category = runBlocking { library.createCategory(profile, "Novelas") }
        val file = File.createTempFile("backup", ".json").apply { writeText("{\"version\":1}") }
        settings("Personalização")
        pick("Importar", file)
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("customCategories"))
        assertTrue(runBlocking { library.customCategories(profile).first() }.contains(category))
    }

    /** Clicks [button], then answers the document picker it starts with [file]. */
    private fun pick(button: String, file: File) {
        val toasts = ShadowToast.shownToastCount()
        rule.click(button)
        val activity = shadowOf(rule.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitUntil(5_000) { ShadowToast.shownToastCount() > toasts }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

package br.com.aldetra.tv

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.LicensedAppContent
import br.com.aldetra.tv.ui.theme.SmartIPTVTheme
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import xtream.XtreamStub

/** What the job tests share: the Xtream stand-in on its sample data and the app's own container. */
class JobEnv {
    val app: SmartIPTVApplication = ApplicationProvider.getApplicationContext()
    val container get() = app.container
    val stub: XtreamStub = XtreamStub.start(Paths.get("stubs/xtream/data"), 0)
    val url get() = "http://127.0.0.1:${stub.port()}"

    /** A server added and synced the way the server and sync screens do it, without driving them. */
    fun syncedServer(region: String? = null): ServerProfileEntity = runBlocking {
        val server = container.library.addServer("Demo", url, "demo", "demo")
        if (region != null) container.library.setServerRegion(server.id, region)
        container.sync.sync(server.id) { _, _, _ -> }
        server
    }

    /** The app behind the licence check, as the NavHost joins it. */
    fun show(rule: AndroidComposeTestRule<*, ComponentActivity>) = rule.setContent { SmartIPTVTheme { LicensedAppContent(container) } }

    fun stop() = stub.stop()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Matches every node: for [node] when the node need not be clickable. */
val any = SemanticsMatcher("any") { true }

/** The node showing [text] (clickable unless [m] says otherwise), scrolled into view in whichever list holds it. */
fun ComposeTestRule.node(text: String, sub: Boolean = false, m: SemanticsMatcher = hasClickAction()): SemanticsNodeInteraction {
    val matcher = hasText(text, substring = sub) and m
    repeat(30) {
        if (onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) {
            return onAllNodes(matcher).onFirst().also { n -> runCatching { n.performScrollTo() } }
        }
        // Inner lists first: scrolling an outer list to its end would drop the row holding them.
        onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.reversed()
            .firstOrNull { i -> runCatching { onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(matcher) }.isSuccess }
        Thread.sleep(250)
        waitForIdle()
    }
    throw AssertionError("No node \"$text\" in\n" + onAllNodes(isRoot()).printToString())
}

fun ComposeTestRule.click(vararg texts: String) = texts.forEach { node(it).performClick(); waitForIdle() }


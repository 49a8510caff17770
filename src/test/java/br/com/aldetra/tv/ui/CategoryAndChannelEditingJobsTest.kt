package br.com.aldetra.tv.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import br.com.aldetra.tv.JobEnv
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

/** Jobs 17 and 18: categories (Minha TV) and channel editing, driven through the screens. */
// Wide enough for the settings side panel and its pane; under 480dp high, so not a "large" screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h470dp-land")
class CategoryAndChannelEditingJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val env = JobEnv()
    private val library get() = env.container.library
    private val profile get() = runBlocking { library.activeProfileId() }

    private val any = SemanticsMatcher("any") { true }

    @After fun stop() { runCatching { env.stop() } }

    /** The clickable node showing [text], scrolled into view in whichever list holds it. */
    private fun node(text: String, sub: Boolean = false, m: SemanticsMatcher = hasClickAction()): SemanticsNodeInteraction {
        val matcher = hasText(text, substring = sub) and m
        repeat(30) {
            if (rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) {
                return rule.onAllNodes(matcher).onFirst().also { n -> runCatching { n.performScrollTo() } }
            }
            // Inner lists first: scrolling an outer list to its end would drop the row holding them.
            rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.reversed()
                .firstOrNull { i -> runCatching { rule.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(matcher) }.isSuccess }
            Thread.sleep(250)
            rule.waitForIdle()
        }
        throw AssertionError("No node \"$text\" in\n" + rule.onAllNodes(isRoot()).printToString())
    }

    private fun click(vararg texts: String) = texts.forEach { node(it).performClick(); rule.waitForIdle() }
    private fun type(label: String, value: String) { node(label, m = hasSetTextAction()).performTextReplacement(value); rule.waitForIdle() }

    @Test
    fun categoriesListedCreatedRenamedAndHidden() {
        val server = env.syncedServer()
        env.show(rule)
        click("CONFIGURAÇÕES", "Personalização", "Categorias / Minha TV")
        listOf("Minha TV  ·  Minha TV", "Adultos +18  ·  Servidor", "TV Aberta  ·  Servidor").forEach { node(it, true, any) }
        type("Nome da categoria", "  Novelas ")
        click("Criar")
        click("Novelas  ·  Personalizada  ·  Visível")
        type("Nome exibido", "Novelas BR")
        click("Ocultar categoria", "Salvar")
        node("Novelas BR  ·  Personalizada  ·  OCULTA")
        node("Esportes  ·  Servidor", true).performClick()
        click("Ocultar categoria")
        type("Nome exibido", "Futebol")
        click("Salvar")
        node("Futebol  ·  Servidor  ·  OCULTA")
        runBlocking {
            assertTrue(library.customCategories(profile).first().any { it.name == "Novelas BR" && it.hidden })
            val c = library.categoryCustomizations(server.id).first().single()
            assertEquals(Triple("2", "Futebol", true), Triple(c.categoryId, c.customName, c.hidden))
        }
    }

    @Test
    fun channelEditedMergedVariantTestedAndMoved() {
        val server = env.syncedServer()
        val channels = runBlocking { env.container.database.channelDao().channelsNow(server.id) }
        val sbt = channels.first { it.displayName.startsWith("SBT") }
        val sportv = channels.first { it.displayName.contains("SporTV") && !it.displayName.contains("2") }
        val other = channels.first { it.displayName.contains("SporTV 2") }
        env.show(rule)
        click("TV")
        node(sbt.displayName).performTouchInput { longClick() }
        click("Juntar com outro canal", sportv.displayName)
        node("Fontes (3)", m = any)
        click("Testar")
        shadowOf(Looper.getMainLooper()).idle()
        node("A fonte está funcionando.", m = any)
        click("Voltar", "Mover", other.displayName)
        node("Fontes (2)", m = any)
        type("Nome exibido", "SBT SP")
        type("Número", "4a")
        click("Ocultar canal", "Salvar")
        runBlocking {
            val c = library.channelCustomizations(profile).first().single()
            assertEquals(listOf("SBT SP", 4, true), listOf(c.customName, c.customNumber, c.hidden))
            assertEquals(null, library.channel(sportv.id))
            assertEquals(2, library.variants(other.id).size)
            assertEquals(2, library.variants(sbt.id).size)
        }
    }
}

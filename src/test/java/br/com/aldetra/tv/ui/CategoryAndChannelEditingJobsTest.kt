/*
 * Edits categories and channels through the settings and TV screens of a synced JobEnv, then
 * confirms the saved customizations through LibraryRepository. Screen steps use the shared node
 * and click helpers, plus type, which replaces a field's whole text and waits for the UI to
 * settle. The active profile is looked up again, blocking, on every access.
 */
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
import br.com.aldetra.tv.any
import br.com.aldetra.tv.click
import br.com.aldetra.tv.node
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


    /**
     * Any failure while stopping the environment is swallowed.
     */
    @After fun stop() { runCatching { env.stop() } }

    private fun type(label: String, value: String) { rule.node(label, m = hasSetTextAction()).performTextReplacement(value); rule.waitForIdle() }

    @Test
    fun categoriesListedCreatedRenamedAndHidden() {
        val server = env.syncedServer()
        env.show(rule)
        rule.click("CONFIGURAÇÕES", "Personalização", "Categorias / Minha TV")
        // Each row reads name and kind separated by "  ·  ". The any matcher accepts these rows
        // whatever their node actions.
        listOf("Minha TV  ·  Minha TV", "Adultos +18  ·  Servidor", "TV Aberta  ·  Servidor").forEach { rule.node(it, true, any) }
        // The name is typed with surrounding spaces and listed trimmed as "Novelas".
        type("Nome da categoria", "  Novelas ")
        rule.click("Criar")
        rule.click("Novelas  ·  Personalizada  ·  Visível")
        type("Nome exibido", "Novelas BR")
        rule.click("Ocultar categoria", "Salvar")
        // Hidden categories gain the "OCULTA" suffix.
        rule.node("Novelas BR  ·  Personalizada  ·  OCULTA")
        // Renaming and hiding a server category saves a category customization for the server, not
        // a custom category.
        rule.node("Esportes  ·  Servidor", true).performClick()
        rule.click("Ocultar categoria")
        type("Nome exibido", "Futebol")
        rule.click("Salvar")
        rule.node("Futebol  ·  Servidor  ·  OCULTA")
        runBlocking {
            assertTrue(library.customCategories(profile).first().any { it.name == "Novelas BR" && it.hidden })
            val c = library.categoryCustomizations(server.id).first().single()
            // The customization is keyed by the server's category id "2".
            assertEquals(Triple("2", "Futebol", true), Triple(c.categoryId, c.customName, c.hidden))
        }
    }

    @Test
    fun channelEditedMergedVariantTestedAndMoved() {
        val server = env.syncedServer()
        val channels = runBlocking { env.container.database.channelDao().channelsNow(server.id) }
        val sbt = channels.first { it.displayName.startsWith("SBT") }
        // SporTV is told apart from SporTV 2 by the absence of "2" in its name.
        val sportv = channels.first { it.displayName.contains("SporTV") && !it.displayName.contains("2") }
        val other = channels.first { it.displayName.contains("SporTV 2") }
        env.show(rule)
        rule.click("TV")
        // A long press opens the channel's editing screen.
        rule.node(sbt.displayName).performTouchInput { longClick() }
        rule.click("Juntar com outro canal", sportv.displayName)
        // After the merge, SBT lists its own sources plus the one taken from SporTV.
        rule.node("Fontes (3)", m = any)
        rule.click("Testar")
        // Runs the pending main-looper work so the source test can report its result.
        shadowOf(Looper.getMainLooper()).idle()
        rule.node("A fonte está funcionando.", m = any)
        rule.click("Voltar", "Mover", other.displayName)
        // Moving one source to SporTV 2 leaves SBT with two.
        rule.node("Fontes (2)", m = any)
        type("Nome exibido", "SBT SP")
        // "4a" is typed but saved as number 4, so the non-digit character is dropped.
        type("Número", "4a")
        rule.click("Ocultar canal", "Salvar")
        runBlocking {
            val c = library.channelCustomizations(profile).first().single()
            assertEquals(listOf("SBT SP", 4, true), listOf(c.customName, c.customNumber, c.hidden))
            // The merged SporTV channel no longer exists, and SporTV 2 now has two variants.
            assertEquals(null, library.channel(sportv.id))
            assertEquals(2, library.variants(other.id).size)
            assertEquals(2, library.variants(sbt.id).size)
        }
    }
}

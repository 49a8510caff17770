package br.com.aldetra.tv.ui

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import br.com.aldetra.tv.JobEnv
import br.com.aldetra.tv.any
import br.com.aldetra.tv.click
import br.com.aldetra.tv.node
import br.com.aldetra.tv.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Job 20: parental control from Settings › Conteúdos adultos, and the PIN where a blocked channel asks for it. */
// Wide enough for the settings side panel and its pane; under 480dp high, so not a "large" screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h470dp-land")
class ParentalControlJobTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val env = JobEnv()

    @After fun stop() { env.container.player.stopPlayback(); env.stop() }

    private fun back() = rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
    private fun type(label: String, value: String) = rule.node(label, m = hasSetTextAction()).performTextReplacement(value)

    /** The buttons level with [title]: those of its row. */
    private fun rowOf(title: String) = hasClickAction() and SemanticsMatcher("row of $title") { n ->
        rule.onAllNodes(hasText(title)).fetchSemanticsNodes().any { it.boundsInRoot.top < n.boundsInRoot.bottom && n.boundsInRoot.top < it.boundsInRoot.bottom }
    }

    // While a dialog holds a text field the rule never goes idle under Robolectric (issue #8460): the PIN dialogs
    // are read and driven through their own window's semantics, with frames pumped by hand.
    private fun dialog(): List<SemanticsNode> {
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { root(it) }
        val shown = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        return root(shown.window!!.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
    }

    private fun shows(text: String) = dialog().any(hasText(text)::matches)

    private fun pump(until: () -> Boolean) {
        repeat(100) { rule.mainClock.advanceTimeByFrame(); ShadowLooper.idleMainLooper(); if (until()) return; Thread.sleep(50) }
        throw AssertionError("Dialog: " + dialog().map { it.config })
    }

    /** Waits for the PIN dialog, types [pin] and presses [button]. */
    private fun answer(pin: String, button: String = "Confirmar") {
        // The PIN field has the focus when the dialog opens.
        pump { dialog().any((hasSetTextAction() and isFocused())::matches) }
        dialog().first(hasSetTextAction()::matches).config[SemanticsActions.SetText].action!!(AnnotatedString(pin))
        val enabled = hasText(button) and isEnabled()
        pump { dialog().any(enabled::matches) }
        dialog().first(enabled::matches).config[SemanticsActions.OnClick].action!!()
    }

    @Test
    fun pinBlocksAndHidesACategoryAndAChangedPinRefusesTheOldOne() {
        val server = env.syncedServer()
        val shown = runBlocking { env.container.library.liveChannels(server.id).first() }.count { it.originalCategoryId !in setOf("2", "4") }
        env.show(rule)
        rule.click("CONFIGURAÇÕES", "Conteúdos adultos", "Configurar conteúdos adultos")
        rule.node("PIN configurado", m = any)
        rule.node("Esportes", m = any)
        rule.node("Bloquear", m = rowOf("Esportes")).performClick()
        answer("4321")
        pump { shows("PIN incorreto") }
        answer("1234")
        pump { dialog().isEmpty() }
        rule.node("Desbloquear", m = rowOf("Esportes"))
        rule.node("Sessão de configuração autorizada", true, any)
        // Esportes and the adult category, blocked on sync, leave the live list.
        rule.click("Ocultar conteúdos bloqueados")
        back()
        rule.click("TV")
        rule.waitForText("$shown canais · ◀ categorias")
        rule.click("CONFIGURAÇÕES", "Conteúdos adultos", "Configurar conteúdos adultos")
        type("Novo PIN", "5678")
        type("Confirmar PIN", "5679")
        rule.node("Alterar PIN").performClick()
        answer("1234")
        pump { dialog().isEmpty() }
        assertEquals("Os PINs devem ser iguais e ter de 4 a 8 dígitos", ShadowToast.getTextOfLatestToast())
        type("Confirmar PIN", "5678")
        rule.node("Alterar PIN").performClick()
        answer("1234")
        pump { dialog().isEmpty() }
        assertEquals("PIN parental salvo", ShadowToast.getTextOfLatestToast())
        // Shown again, a channel of Esportes asks the PIN: the old one is refused, the new one accepted.
        rule.click("Ocultar conteúdos bloqueados")
        back()
        rule.click("TV")
        rule.node("SporTV").performClick()
        answer("1234", "Desbloquear")
        pump { shows("PIN incorreto") }
        answer("5678", "Desbloquear")
        pump { dialog().isEmpty() }
    }
}

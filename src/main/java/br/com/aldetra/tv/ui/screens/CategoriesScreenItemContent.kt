/*
 * Renders one custom-category row of a lazy list by reading the category at the given index. It
 * shows the category as a full-width, start-aligned focusable button labelled with its name, kind
 * tag and visibility.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.components.FocusButton

class CategoriesScreenItemContent(
    private val items: List<CustomCategoryEntity>,
    private val nav: NavHostController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // An id ending in ":my-tv" is tagged "Minha TV". Any other id is tagged "Personalizada".
        val tag = if (category.id.endsWith(":my-tv")) "Minha TV" else "Personalizada"
        // The click action is remembered per nav and category, so recompositions reuse it until
        // either one changes.
        FocusButton(
            "${category.name}  ·  $tag  ·  ${if (category.hidden) "OCULTA" else "Visível"}",
            remember(nav, category) { CustomCategoryClickAction(nav, category) },
            Modifier.fillMaxWidth(),
            alignStart = true,
        )
    }
}

/*
 * Renders one server-category row of a lazy list. The category is read by index and merged with
 * its customization, looked up by categoryId. It is shown as a full-width focusable button whose
 * action opens that server category.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.components.FocusButton

class CategoriesScreenServerItemContent(
    private val items: List<RawLiveCategoryEntity>,
    private val customByCategory: Map<String, CategoryCustomizationEntity>,
    private val nav: NavHostController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val custom = customByCategory[category.categoryId]
        // If there is no customization, or the customization has no custom name, the server's own
        // name is shown.
        val displayName = custom?.customName ?: category.name
        // Only an explicit hidden == true shows OCULTA. A missing customization leaves the row
        // Visível.
        FocusButton(
            "$displayName  ·  Servidor  ·  ${if (custom?.hidden == true) "OCULTA" else "Visível"}",
            remember(nav, category) { ServerCategoryClickAction(nav, category) },
            Modifier.fillMaxWidth(),
            alignStart = true,
        )
    }
}

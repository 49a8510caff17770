/*
 * Click handler that opens the category editor for a server category, passing "server" and the
 * bare categoryId, with no server id prefix.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.Routes

internal class ServerCategoryClickAction(
    private val nav: NavHostController,
    private val category: RawLiveCategoryEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.categoryEditor("server", category.categoryId))
    }
}

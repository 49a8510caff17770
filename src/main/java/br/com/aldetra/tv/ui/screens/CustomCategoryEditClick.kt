/*
 * Click handler that opens the category editor for a custom category, passing "custom" and the
 * category's id as the route arguments.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.Routes

internal class CustomCategoryClickAction(
    private val nav: NavHostController,
    private val category: CustomCategoryEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.categoryEditor("custom", category.id))
    }
}

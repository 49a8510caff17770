/*
 * Acts as a no-argument callback that opens the category editor route for one custom category,
 * passing the "custom" kind and its id.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.Routes

private class OpenCustomCategoryEditorAction(
    private val nav: NavHostController,
    private val c: CustomCategoryEntity,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.categoryEditor("custom", c.id))
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

/**
 * Persiste a categoria editada. Personalizada = atualiza o nome/oculta direto.
 * Servidor = CategoryCustomization (apelido/oculta) por servidor — o
 * nome original vem do servidor. Se o nome editado for igual ao do servidor,
 * grava "não customizado" (null) pra voltar a acompanhar o nome do provedor.
 */
internal suspend fun categoryEditorSave(
    type: String,
    customCategory: CustomCategoryEntity?,
    serverCategory: RawLiveCategoryEntity?,
    serverCustomization: CategoryCustomizationEntity?,
    vm: AppViewModel,
    nav: NavHostController,
    name: MutableState<String>,
    hidden: MutableState<Boolean>,
    server: State<ServerProfileEntity?>,
) {
    // Any type other than "custom" is handled as a server category.
    if (type == "custom") {
        // A null custom category saves nothing but still pops back.
        customCategory?.let {
            vm.container.library.updateCustomCategory(
                it.copy(name = name.value.trim(), hidden = hidden.value)
            )
        }
    } else {
        // Without a server profile or source category it returns before popping, so the screen
        // stays open.
        val profile = server.value ?: return
        val source = serverCategory ?: return
        vm.container.library.setCategoryCustomization(
            CategoryCustomizationEntity(
                id = serverCustomization?.id ?: 0L,
                serverId = profile.id,
                categoryId = source.categoryId,
                customName = name.value.trim().takeUnless { it == source.name },
                hidden = hidden.value,
                sortOrder = serverCustomization?.sortOrder ?: 0,
            )
        )
    }
    nav.popBackStack()
}

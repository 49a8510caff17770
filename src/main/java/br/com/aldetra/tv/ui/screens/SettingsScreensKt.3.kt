package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel

// Lists the live categories, ordered by their custom sort order and then by their shown name, so that each
// one can be renamed or have its visibility changed. CategoriesPanelContent and CategoriesList are declared
// elsewhere in this package.
@Composable
fun CategoriesScreen(vm: AppViewModel, nav: NavHostController) {
    val categories by vm.liveCategories.collectAsStateWithLifecycle()
    val customizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    // Passed on as State, not as its value, so CategoriesList reads it itself.
    val customCategories = vm.customCategories.collectAsStateWithLifecycle()
    // Held as MutableState so the panel can write it; it resets when this screen leaves
    // composition.
    val search = remember { mutableStateOf("") }
    // If two customizations share a categoryId, associateBy keeps the last one.
    val customizationMap = remember(customizations) {
        customizations
            .associateBy { it.categoryId }
    }
    // Recomputed only when categories or customizations change; customizationMap shares the
    // customizations key, so it is never stale here. Categories without a customization sort as
    // order 0, and ties fall back to the custom name, else the raw name, compared
    // case-sensitively.
    val sortedCategories = remember(categories, customizations) {
        categories
            .sortedWith(compareBy<RawLiveCategoryEntity>({ customizationMap[it.categoryId]?.sortOrder ?: 0 }, { customizationMap[it.categoryId]?.customName ?: it.name }))
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvPageHeader("Categorias / Minha TV", "Selecione uma categoria para renomear ou alterar sua visibilidade.")
            Spacer(Modifier.weight(1f))
            FocusButton("Voltar", { nav.popBackStack() })
        }
        Spacer(Modifier.height(14.dp))
        TvPanel(Modifier.fillMaxWidth()) {
            CategoriesPanelContent(vm, search, this)
        }
        Spacer(Modifier.height(14.dp))
        // weight(1f) gives the list the height left below the panel, so it scrolls instead of
        // overflowing.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CategoriesList(sortedCategories, customCategories, nav, customizationMap, this)
        }
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
private fun ColumnScope.CategoryCreateRow(model: AppViewModel, categoryName: MutableState<String>) {
    Text(
        "Criar categoria personalizada",
        color = AppColors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        TvTextField(
            value = categoryNameOf(categoryName),
            onValueChange = { value: String -> setCategoryName(categoryName, value) },
            label = "Nome da categoria",
            modifier = Modifier.weight(1f),
        )
        FocusButton(
            label = "Criar",
            onClick = {
                if (categoryNameOf(categoryName).isNotBlank()) {
                    // The name is checked again here, not just through the button's enabled flag.
                    // It is trimmed so that surrounding spaces are not saved, and a name of only
                    // spaces is rejected because it is blank.
                    model.createCategory(categoryNameOf(categoryName).trim())
                    // Clearing the field after creating a category leaves it empty for the next
                    // entry and disables the button again.
                    setCategoryName(categoryName, "")
                }
            },
            enabled = categoryNameOf(categoryName).isNotBlank(),
        )
    }
}
private fun LazyListScope.categoryItems(
    liveGroups: List<RawLiveCategoryEntity>,
    customCategories: State<List<CustomCategoryEntity>>,
    nav: NavHostController,
    categoryCounts: Map<String, Int>,
) {
    // The custom section, heading included, is left out when there are no custom categories. The
    // server heading always appears, even when liveGroups is empty.
    if (customCategoriesOf(customCategories).isNotEmpty()) {
        item { SettingsSectionHeading("Personalizadas") }
        // Sorting by id keeps the custom rows in a fixed order whatever order the state list has.
        items(customCategoriesOf(customCategories).sortedBy { it.id }, key = { customCategoryKey(it) }) { custom ->
            CustomCategoryRow(custom, nav)
        }
    }
    item { SettingsSectionHeading("API / automáticas") }
    items(liveGroups, key = { serverCategoryKey(it) }) { category -> ServerCategoryRow(category, categoryCounts, nav) }
}

// Prefixed keys keep custom and server categories distinct within the same list.
private fun customCategoryKey(it: CustomCategoryEntity): Any = "custom:${it.id}"
private fun serverCategoryKey(it: RawLiveCategoryEntity): Any = "server:${it.categoryId}"

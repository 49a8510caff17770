package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import br.com.aldetra.tv.ui.components.FocusButton

// Region list row: a focus button that selects its region and shows as selected when it is the current one.
internal class RegionItemContent(val items: List<String>, val selectedRegionState: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val regionCode = items[index]
        // The click lambda is remembered per state and code, so the same instance is reused across
        // recompositions. Rows with equal codes all show as selected.
        FocusButton(regionCode, remember(selectedRegionState, regionCode) { { selectedRegionState.value = regionCode } }, selected = selectedRegionState.value == regionCode)
    }
}

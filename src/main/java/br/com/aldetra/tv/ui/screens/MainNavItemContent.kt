/*
 * Renders one main navigation entry of a lazy list as a focusable button that moves to that
 * entry's route. The entry matching the current route is shown as selected and gets the shared
 * focus requester.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController

import br.com.aldetra.tv.ui.components.FocusButton

internal class MainNavItemContent(
    private val items: List<Any?>,
    private val current: String,
    private val nav: NavHostController,
    private val currentFocusRequester: FocusRequester,
    private val onItemFocused: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each element must be a Pair of label and destination route strings.
        val (label, dest) = items[index] as Pair<String, String>
        // A click on the current route does nothing. launchSingleTop keeps a second copy of a
        // destination off the top of the back stack. The lambda is remembered and is rebuilt only
        // when dest, current or nav change.
        FocusButton(
            label, remember(dest, current, nav) { { if (dest != current) nav.navigate(dest) { launchSingleTop = true } } },
            selected = dest == current,
            focusRequester = if (dest == current) currentFocusRequester else null,
            onFocused = onItemFocused,
        )
    }
}

/*
 * Renders one category option as a full-width, start-aligned FocusButton. The button reports the
 * option's key on click, shows as selected when that key equals selectedKey, and may hold the
 * list's focus requester.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

import br.com.aldetra.tv.ui.components.FocusButton

internal class PlayerCategoryItemContent(
    private val items: List<PlayerCategoryOption>,
    private val onSelect: (String?) -> Unit,
    private val selectedIndex: Int,
    private val focus: FocusRequester,
    private val options: List<PlayerCategoryOption>,
    private val selectedKey: String?,
    private val onRight: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        FocusButton(
            label = items[i].name,
            onClick = { onSelect(items[i].key) },
            selected = items[i].key == selectedKey,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (i == selectedIndex) Modifier.focusRequester(focus) else Modifier)
                .onPreviewKeyEvent {
                    // Returning true consumes Down only on the last entry of options, so focus
                    // cannot move past the bottom of the list. Key-up events and other rows pass
                    // through.
                    it.type == KeyEventType.KeyDown &&
                        it.key == Key.DirectionDown &&
                        i == options.lastIndex
                },
            onRight = onRight,
            alignStart = true,
        )
    }
}

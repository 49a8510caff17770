/*
 * Renders one mini guide row from a list index by passing the channel at that index, plus its
 * current, first, last and entry-focus flags, to MiniGuideRow.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel

internal class MiniGuideItemContent(
    private val items: List<CanonicalChannelEntity>,
    private val vm: AppViewModel,
    private val currentId: String,
    private val onSelect: (String) -> Unit,
    private val onCategories: () -> Unit,
    private val channels: List<CanonicalChannelEntity>,
    private val targetIndex: Int,
    private val entryFocus: FocusRequester,
) {
    /**
     * The last-row flag compares i with channels.lastIndex, while the row itself comes from items.
     * Only the row at targetIndex gets entryFocus, so a targetIndex of -1 attaches it to no row.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        MiniGuideRow(
            vm,
            c,
            currentId == c.id,
            onSelect,
            onCategories,
            i == 0,
            i == channels.lastIndex,
            if (i == targetIndex) Modifier.focusRequester(entryFocus) else Modifier,
        )
    }
}

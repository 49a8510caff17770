/*
 * Toggles an item's blocked flag for a profile through the library and stores the returned state
 * in the given MutableState.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.ui.AppViewModel

internal suspend fun toggleParentalBlock(
    vm: AppViewModel,
    profileId: String,
    type: String,
    itemId: String,
    blocked: MutableState<Boolean>,
) {
    blocked.value = vm.container.library.toggleBlocked(profileId, type, itemId)
}

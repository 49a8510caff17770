/*
 * Renders the custom category at the given index of a lazy list as a parental-block row of type
 * CUSTOM_CATEGORY, keyed by the category id. Profile and PIN state are read on each composition,
 * so changes to either recompose the row. The unlock action is remembered for each view model and
 * admin session key.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

class AdultContentCategoryItem(
    private val items: List<CustomCategoryEntity>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val profile: State<UserProfileEntity?>,
    private val pinConfigured: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val cat = items[i]
        // A new session key creates a new action, while an unchanged key reuses the same object
        // across recompositions.
        val parentalAction = remember(vm, parentalAdminSessionKey) { UnlockCustomCategorySession(vm, parentalAdminSessionKey) }
        ParentalBlockRow(
            vm = vm,
            profileId = profile.value?.id,
            type = "CUSTOM_CATEGORY",
            key = cat.id,
            itemName = cat.name,
            configured = pinConfigured.value,
            authenticated = parentalAdminAuthorized,
            action = parentalAction,
        )
    }
}

/*
 * Renders the channel at the given index of a lazy list as a parental-block row of type LIVE,
 * keyed by the channel id. The label comes from the channel's entry in the customization map when
 * one exists, and the unlock action is remembered for each view model and admin session key.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

class AdultContentChannelItem(
    private val items: List<CanonicalChannelEntity>,
    private val customById: Map<String, ChannelCustomizationEntity>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val profile: State<UserProfileEntity?>,
    private val pinConfigured: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ch = items[i]
        val cust = customById[ch.id]
        // A missing map entry and a null customName both fall back to displayName, so only a
        // non-null customName replaces the label.
        val displayTitle = cust?.customName ?: ch.displayName
        // Recompositions reuse this action until the view model or the session key changes.
        val parentalAction = remember(vm, parentalAdminSessionKey) { UnlockChannelSession(vm, parentalAdminSessionKey) }
        ParentalBlockRow(
            vm = vm,
            profileId = profile.value?.id,
            type = "LIVE",
            key = ch.id,
            itemName = displayTitle,
            configured = pinConfigured.value,
            authenticated = parentalAdminAuthorized,
            action = parentalAction,
        )
    }
}

/*
 * Renders one raw live category from the server as a parental-block row of type LIVE_CATEGORY. The
 * block key scopes the category id by the current server id. The row counts as configured only
 * when a PIN is set and a server is selected, so it is unconfigured while the server state is
 * null.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

class AdultContentLiveCategoryItem(
    private val items: List<RawLiveCategoryEntity>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val server: State<ServerProfileEntity?>,
    private val profile: State<UserProfileEntity?>,
    private val pinConfigured: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val cat = items[i]
        // With server id 3 and category id 10 the key is "3:10", and with no server it is just
        // "10".
        val uniqueKey = server.value?.let { "${it.id}:${cat.categoryId}" } ?: cat.categoryId
        // Kept across recompositions until the view model or the session key changes.
        val parentalAction = remember(vm, parentalAdminSessionKey) { UnlockLiveCategorySession(vm, parentalAdminSessionKey) }
        ParentalBlockRow(
            vm = vm,
            profileId = profile.value?.id,
            type = "LIVE_CATEGORY",
            key = uniqueKey,
            itemName = cat.name,
            configured = pinConfigured.value && server.value != null,
            authenticated = parentalAdminAuthorized,
            action = parentalAction,
        )
    }
}

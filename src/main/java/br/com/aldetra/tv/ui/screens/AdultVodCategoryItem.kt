/*
 * Renders one VOD category entry of a lazy list as a parental-block row with a per-server block
 * key and a remembered unlock action. Reading the server, user and PIN states during composition
 * makes the row recompose when any of them changes.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel

class AdultVodCategoryItem(
    private val items: List<*>,
    private val vm: AppViewModel,
    private val parentalAdminAuthorized: Boolean,
    private val parentalAdminSessionKey: String,
    private val serverProfile: State<ServerProfileEntity?>,
    private val userProfile: State<UserProfileEntity?>,
    private val pinConfigured: MutableState<Boolean>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        // Elements must be VodCategoryEntity; any other type throws ClassCastException here.
        val cat = items[i] as VodCategoryEntity
        // Scoped to the selected server when there is one
        val parentalCatKey = serverProfile.value?.let { sp -> "${sp.id}:${cat.categoryId}" } ?: cat.categoryId
        // Server id 3 with category "12" gives key "3:12", and no server gives "12". Configured
        // also needs a server. The unlock action is rebuilt only when vm or the session key
        // changes.
        ParentalBlockRow(
            vm = vm,
            profileId = userProfile.value?.id,
            type = "VOD_CATEGORY",
            key = parentalCatKey,
            itemName = cat.name,
            configured = pinConfigured.value && serverProfile.value != null,
            authenticated = parentalAdminAuthorized,
            action = remember(vm, parentalAdminSessionKey) { UnlockVodCategorySession(vm, parentalAdminSessionKey) },
        )
    }
}

/*
 * Resets one user profile's customizations through the library, keyed only by the profile id.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

internal suspend fun resetCustomizations(vm: AppViewModel, profile: UserProfileEntity) {
    vm.container.library.resetCustomizations(profile.id)
}

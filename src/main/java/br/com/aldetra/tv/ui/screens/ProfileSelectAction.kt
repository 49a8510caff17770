/*
 * Click action for a profile entry. It activates that profile's id in the view model, then resets
 * navigation to the "live" route.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.resetTo

internal class ProfileSelectAction(
    private val vm: AppViewModel,
    private val profile: UserProfileEntity,
    private val nav: NavHostController,
) : () -> Unit {
    /**
     * The profile activation call is made before the navigation reset.
     */
    override fun invoke() { vm.activateProfile(profile.id)
                                        nav.resetTo("live") }
}

/*
 * Wraps a profile as a no-argument callback that asks the view model to activate that profile's id
 * when invoked.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

/**
 * Ação do botão de ativar perfil.
 */
internal class ActivateProfileAction(
    private val vm: AppViewModel,
    private val profile: UserProfileEntity,
) : () -> Unit {
    override fun invoke() {
        vm.activateProfile(profile.id)
    }
}

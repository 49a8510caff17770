/*
 * When invoked, asks the view model to unlock the parental session for its key.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.ui.AppViewModel

internal class UnlockVodCategorySession(private val vm: AppViewModel, private val parentalAdminSessionKey: String) : () -> Unit {
    override fun invoke() { vm.unlockParentalSession(parentalAdminSessionKey) }
}

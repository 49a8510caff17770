/*
 * Click handler that sets one server's region code; each call launches its own coroutine on the
 * given scope and returns before the library write finishes.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SetServerRegionAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val server: ServerProfileEntity,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch { vm.container.library.setServerRegion(server.id, code) }
    }
}

/*
 * Clears a server's region by passing null to the library's region setter for that server's id.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

private suspend fun resetServerRegion(vm: AppViewModel, server: ServerProfileEntity) {
    vm.container.library.setServerRegion(server.id, null)
}

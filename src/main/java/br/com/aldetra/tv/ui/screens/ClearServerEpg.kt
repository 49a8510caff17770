/*
 * Clears one server's EPG data through the library, keyed only by the server's id.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

internal suspend fun clearEpgData(vm: AppViewModel, server: ServerProfileEntity) {
    vm.container.library.clearEpg(server.id)
}

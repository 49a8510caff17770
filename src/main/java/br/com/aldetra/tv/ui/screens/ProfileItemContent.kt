/*
 * Draws one profile card in a lazy list, marking it with a dot when its id matches the active
 * profile and giving it a click action that activates it.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvCard

internal class ProfileItemContent(
    private val items: List<br.com.aldetra.tv.database.UserProfileEntity>,
    private val vm: AppViewModel,
    private val active: State<br.com.aldetra.tv.database.UserProfileEntity?>,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val profile = items[index]
        // Reading active.value here redraws the card when the active profile changes; remember
        // keeps one click action for each vm and profile pair.
        TvCard(
            (if (active.value?.id == profile.id) "● " else "") + profile.name,
            if (profile.isKids) "Perfil infantil" else "Perfil",
            modifier = Modifier.width(230.dp),
            onClick = remember(vm, profile) { ActivateProfileAction(vm, profile) },
        )
    }
}

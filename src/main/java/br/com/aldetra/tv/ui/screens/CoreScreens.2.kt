package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader

/**
 * Uses the caller's BoxWithConstraints scope only to pick the card width.
 */
@Composable
fun profileSelectScreenContent(
    state: State<List<UserProfileEntity>>,
    model: AppViewModel,
    controller: NavHostController,
    scope: BoxWithConstraintsScope,
) {
    // Narrower profile cards on smaller screens
    val cardWidth = if (scope.maxWidth < 900.dp) 210.dp else 250.dp
    Column(
        Modifier.fillMaxSize().padding(horizontal = 44.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TvPageHeader("Quem está assistindo?", "Favoritos, histórico e continuar assistindo ficam separados por perfil.")
        Spacer(Modifier.height(30.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // Reading the list once means the count, keys and items all come from the same
            // snapshot.
            val profiles = state.value
            // Keying by profile id lets each card keep its state and focus when profiles are
            // added, removed or reordered; ids must be unique or the row throws.
            items(profiles.size, key = { index -> profiles[index].id }) { index ->
                ProfileSelectItem(profiles[index], cardWidth, model, controller)
            }
        }
        Spacer(Modifier.height(26.dp))
        FocusButton("Gerenciar perfis", { controller.navigate("profiles") })
    }
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

// This file holds one part of the settings screens: the new-profile form and the
// parental-control entry inside the profiles panel. The members below are declared
// elsewhere in the same file and are used here:
//   private fun profileName(state: MutableState<String>): String
//   private fun isChildProfile(state: MutableState<Boolean>): Boolean
//   private fun setChildProfile(state: MutableState<Boolean>, z: Boolean)
//   private fun setProfileName(state: MutableState<String>, s: String)
@Composable
private fun ColumnScope.newProfileFields(
    nameRequester: FocusRequester,
    toggleRequester: FocusRequester,
    model: AppViewModel,
    createRequester: FocusRequester,
    nameState: MutableState<String>,
    childState: MutableState<Boolean>
) {
    Text(
        text = "Novo perfil",
        style = MaterialTheme.typography.titleLarge,
        color = AppColors.textPrimary,
    )
    Spacer(Modifier.height(12.dp))
    // The keyboard's next action moves focus to the child-profile toggle.
    TvTextField(
        value = profileName(nameState),
        onValueChange = { setProfileName(nameState, it) },
        label = "Nome",
        modifier = Modifier.fillMaxWidth(),
        focusRequester = nameRequester,
        nextFocusRequester = toggleRequester,
    )
    Spacer(Modifier.height(10.dp))
    TvSettingToggle(
        title = "Perfil infantil",
        subtitle = "Identifica o perfil como infantil; os bloqueios continuam sob seu controle.",
        checked = isChildProfile(childState),
        onCheckedChange = { setChildProfile(childState, it) },
        modifier = Modifier
            .focusRequester(toggleRequester)
            .focusProperties {
                // Up and down are routed explicitly so D-pad focus moves from the name field to
                // the toggle to the create button and back, and never skips the toggle.
                up = nameRequester
                down = createRequester
            },
    )
    Spacer(Modifier.height(12.dp))
    FocusButton(
        label = "Criar perfil",
        onClick = {
            if (profileName(nameState).isNotBlank()) {
                // Whitespace-only names never create a profile, and the stored name is trimmed, so
                // "  Ana " becomes "Ana".
                model.createProfile(profileName(nameState).trim(), isChildProfile(childState))
                // After creating, the form resets to an empty name and a non-child profile, which
                // also disables the button again until a new name is typed.
                setProfileName(nameState, "")
                setChildProfile(childState, false)
            }
        },
        enabled = profileName(nameState).isNotBlank(),
        modifier = Modifier
            .focusRequester(createRequester)
            .focusProperties { up = toggleRequester },
    )
}

/**
 * This section only shows the PIN status. The PIN and the blocks themselves are edited on the
 * adult-content screen.
 */
@Composable
private fun ColumnScope.adultContentSection(
    model: AppViewModel,
    controller: NavHostController
) {
    Text(
        text = "Controle parental",
        style = MaterialTheme.typography.titleLarge,
        color = AppColors.textPrimary,
    )
    Spacer(Modifier.height(12.dp))
    // The status is read from the PIN manager when this composes, and the colour uses the same
    // check as the text.
    Text(
        text = if (model.container.pinManager.hasPin()) "PIN configurado" else "PIN não configurado",
        color = if (model.container.pinManager.hasPin()) AppColors.success else AppColors.warning,
    )
    Text(
        text = "PIN, categorias bloqueadas e canais individuais são configurados em Conteúdos adultos.",
        color = AppColors.textSecondary,
        modifier = Modifier.padding(top = 6.dp),
    )
    Spacer(Modifier.height(12.dp))
    // The route string has to match a destination registered in the navigation graph.
    FocusButton(
        label = "Configurar conteúdos adultos",
        onClick = { controller.navigate("adult-content") },
    )
}

package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Server list screen content: header, saved profiles row and the optional add-server form.
// Padding and form width adapt to the available width.
@Composable
fun BoxWithConstraintsScope.serverListContent(
    profiles: State<List<ServerProfileEntity>>,
    model: AppViewModel,
    controller: NavHostController,
    selectedState: MutableState<ServerProfileEntity?>,
    formOpen: MutableState<Boolean>,
    firstRequester: FocusRequester,
    secondRequester: FocusRequester,
    thirdRequester: FocusRequester,
    fourthRequester: FocusRequester,
    fifthRequester: FocusRequester,
    nameState: MutableState<String>,
    urlState: MutableState<String>,
    userState: MutableState<String>,
    passState: MutableState<String>,
    errorState: State<String?>
) {
    val compact = maxWidth < 700.dp
    // Widths below 700dp match the compact flag; 700–1099dp get 36dp; 1100dp and up get 56dp.
    val horizontalPadding = when {
        maxWidth < 700.dp -> 20.dp
        maxWidth < 1100.dp -> 36.dp
        else -> 56.dp
    }
    val formWidthFraction = if (maxWidth >= 1200.dp) 0.58f else 1f
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header block is capped at 1080dp and centered by the outer column; the form sits
        // outside it and is centered on its own.
        Column(
            modifier = Modifier.widthIn(max = 1080.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Servidores Xtream", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(4.dp))
            Text(
                "Conecte sua conta para o AldeTra organizar canais, variantes, EPG, filmes e séries.",
                color = AppColors.textSecondary
            )

            if (profiles.value.isNotEmpty()) {
                Spacer(Modifier.height(22.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Keying by profile id keeps each card's composition and focus tied to its
                    // profile across list changes; Compose rejects duplicate keys, so ids must be
                    // unique.
                    items(items = profiles.value, key = { it.id }) { profile ->
                        serverProfileItem(profiles, model, controller, selectedState, profile)
                    }
                }
                Spacer(Modifier.height(18.dp))
                // The toggle exists only when profiles are present; with an empty list, form
                // visibility rests entirely on the current formOpen value.
                FocusButton(if (formOpen.value) "Fechar formulário" else "Adicionar servidor", onClick = { formOpen.value = !formOpen.value })
            }
        }

        if (formOpen.value) {
            // The gap is larger when the header text sits directly above the form.
            Spacer(Modifier.height(if (profiles.value.isEmpty()) 28.dp else 18.dp))
            // The fraction applies to the width left after padding, then 760dp caps it: at 1200dp,
            // (1200 − 2×56) × 0.58 ≈ 631dp; below 1200dp the form takes full width up to 760dp.
            Surface(
                modifier = Modifier.fillMaxWidth(formWidthFraction).widthIn(max = 760.dp),
                shape = RoundedCornerShape(24.dp),
                tonalElevation = 8.dp,
                shadowElevation = 12.dp,
                color = AppColors.surface,
                border = BorderStroke(1.dp, AppColors.surfaceAlt)
            ) {
                serverListFormContent(compact, firstRequester, secondRequester, thirdRequester, fourthRequester, fifthRequester, model, controller, profiles, nameState, urlState, userState, passState, errorState)
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}

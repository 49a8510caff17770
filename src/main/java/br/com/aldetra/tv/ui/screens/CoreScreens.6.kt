package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvButton
import br.com.aldetra.tv.ui.components.TvChoiceCard
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * Single-line input for the server form. The IME "Next" action and D-pad Down both go to
 * nextFocus, and D-pad Up goes to previousFocus. Pass null as previousFocus for the first field.
 */
@Composable
private fun ServerFormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    focusRequester: FocusRequester,
    previousFocus: FocusRequester?,
    nextFocus: FocusRequester,
    keyboardType: KeyboardType,
    password: Boolean = false
) {
    // Masks only what is shown. The value passed to onValueChange keeps the real characters.
    val visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(
            onNext = { nextFocus.requestFocus() }
        ),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .focusProperties {
                // Same targets as the preview handler below. These only apply to moves that reach
                // the focus system.
                down = nextFocus
                if (previousFocus != null) up = previousFocus
            }
            .onPreviewKeyEvent { event ->
                moveServerFormFocus(event, previousFocus, nextFocus)
            },
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = AppColors.textPrimary,
            unfocusedTextColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.surface,
            unfocusedContainerColor = AppColors.surface,
            focusedBorderColor = AppColors.focus,
            unfocusedBorderColor = AppColors.divider,
            focusedLabelColor = AppColors.primary,
            unfocusedLabelColor = AppColors.textSecondary,
            cursorColor = AppColors.primary,
            focusedPlaceholderColor = AppColors.textMuted,
            unfocusedPlaceholderColor = AppColors.textMuted
        )
    )
}

// Moves focus between form fields with the D-pad; returns true when the key was consumed.
private fun moveServerFormFocus(
    event: KeyEvent,
    previousFocus: FocusRequester?,
    nextFocus: FocusRequester
): Boolean {
    // Compose delivers both KeyDown and KeyUp here, so acting on only one keeps a single press
    // from moving focus twice. KeyUp is left unconsumed.
    if (event.type != KeyEventType.KeyDown) {
        return false
    }
    val key = event.key
    // Preview events run before the text field handles the key, so consuming Down here keeps the
    // field from keeping the D-pad.
    if (key == Key.DirectionDown) {
        nextFocus.requestFocus()
        return true
    }
    // With no previousFocus (first field), Up is not consumed and falls through to default
    // handling.
    if (key == Key.DirectionUp && previousFocus != null) {
        previousFocus.requestFocus()
        return true
    }
    return false
}

/**
 * Choosing a region card saves that code without refresh and returns to the previous screen.
 * Continue saves the current code the same way.
 */
@Composable
fun RegionScreen(vm: AppViewModel, nav: NavHostController, serverId: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        TvPanel(
            modifier = Modifier
                .widthIn(max = 820.dp)
                .fillMaxWidth()
                .padding(28.dp)
        ) {
            // Read once per composition. Both the cards and the Continue button compare against or
            // re-save this code.
            val selected = vm.regionCode
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(vm.availableRegions) { option ->
                    TvChoiceCard(
                        selected = option.code == selected,
                        title = option.label,
                        icon = Icons.Default.Language,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            vm.setRegion(context = nav.context, code = option.code, refresh = false)
                            nav.popBackStack()
                        }
                    )
                }
            }

            TvButton(
                text = "Continuar",
                primary = true,
                icon = Icons.Default.PlayArrow,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                onClick = {
                    vm.setRegion(context = nav.context, code = selected, refresh = false)
                    nav.popBackStack()
                }
            )
        }
    }
}

package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.ParentalActionButton
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * Renders the PIN status and the set, change and remove controls. All state is owned by the caller
 * and passed in as MutableState.
 */
@Composable
private fun ColumnScope.adultContentPinSection(
    pinSetState: MutableState<Boolean>,
    newPinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    model: AppViewModel,
) {
    // These delegates write straight through to the caller's MutableState objects. saveNewPin gets
    // the same objects, so edits made there show up here.
    var pinSet by pinSetState
    var newPin by newPinState
    var confirmPin by confirmPinState

    Text(
        if (pinSet) "PIN configurado" else "Nenhum PIN configurado",
        color = if (pinSet) AppColors.success else AppColors.warning,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "Em instalações novas, o PIN inicial é 1234. Recomendamos alterá-lo.",
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // PIN fields keep digits only, at most 8 of them
        TvTextField(
            value = newPin,
            onValueChange = { newPin = it.filter(Char::isDigit).take(8) },
            label = if (pinSet) "Novo PIN" else "PIN",
            modifier = Modifier.weight(1f),
            visualTransformation = PasswordVisualTransformation(),
        )
        // Same rule as the first field. For example, pasting "12a3456789" keeps "12345678".
        TvTextField(
            value = confirmPin,
            onValueChange = { confirmPin = it.filter(Char::isDigit).take(8) },
            label = "Confirmar PIN",
            modifier = Modifier.weight(1f),
            visualTransformation = PasswordVisualTransformation(),
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (pinSet) {
            // Only length is checked here, 4 to 8 digits in each field. Whether the two entries
            // match is not checked before enabling the button.
            val pinFieldsValid =
                newPin.length in 4..8 &&
                confirmPin.length in 4..8
            ParentalActionButton(
                "Alterar PIN",
                pinManager,
                onClick = {
                    saveNewPin(context, newPinState, confirmPinState, pinManager, model, pinSetState)
                },
                enabled = pinFieldsValid,
            )
            // Besides clearing the stored PIN, this empties both fields and the session unlocks.
            // Nothing typed or unlocked under the old PIN carries over.
            ParentalActionButton(
                "Remover PIN",
                pinManager,
                onClick = {
                    pinManager.clear()
                    pinSet = false
                    newPin = ""
                    confirmPin = ""
                    model.clearParentalSessionUnlocks()
                    Toast.makeText(
                        context,
                        "PIN removido; os bloqueios ficam inativos até definir outro PIN",
                        Toast.LENGTH_LONG,
                    ).show()
                },
            )
        } else {
            // Same length rule as the change branch. With no PIN yet, a plain FocusButton is used.
            val pinFieldsValid =
                newPin.length in 4..8 &&
                confirmPin.length in 4..8
            FocusButton(
                label = "Definir PIN",
                onClick = {
                    saveNewPin(context, newPinState, confirmPinState, pinManager, model, pinSetState)
                },
                enabled = pinFieldsValid,
            )
        }
    }
}

@Composable
private fun LazyItemScope.adultContentProtectedSection(
    model: AppViewModel,
    parentalState: State<Boolean>,
    canManage: Boolean,
) {
    SettingsPanel("Exibição de conteúdo protegido") {
        adultContentProtectedContent(model, parentalState, canManage, this)
    }
}

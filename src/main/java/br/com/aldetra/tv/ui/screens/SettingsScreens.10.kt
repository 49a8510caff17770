package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel

@Composable
private fun adultPinSettingsItem(
    parentalPinConfigured: MutableState<Boolean>,
    pinInput: MutableState<String>,
    confirmPinInput: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    viewModel: AppViewModel
) = SettingsPanel("PIN parental") {
    adultPinSettingsPanel(
        parentalPinConfigured = parentalPinConfigured,
        pinInput = pinInput,
        confirmPinInput = confirmPinInput,
        pinManager = pinManager,
        context = context,
        viewModel = viewModel,
        columnScope = this
    )
}

private fun popBackStackAction(navController: NavHostController) {
    navController.popBackStack()
}

/**
 * The range is inclusive at both ends and is repeated in the error toast ("4 a 8"). Change both
 * together.
 */
private const val adultPinMinLength = 4
private const val adultPinMaxLength = 8

// The PIN must be 4 to 8 digits and match its confirmation before it is stored.
private fun saveNewPin(
    context: Context,
    pin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    viewModel: AppViewModel,
    parentalEnabled: MutableState<Boolean>
) {
    // For example, "1234" confirmed as "1234" passes, while "123", "12a4" or a mismatched
    // confirmation is rejected.
    if (
        pinValue(pin).length !in adultPinMinLength..adultPinMaxLength ||
        !pinValue(pin).all { it.isDigit() } ||
        pinValue(pin) != confirmPinValue(confirmPin)
    ) {
        Toast.makeText(
            context,
            "Os PINs devem ser iguais e ter de 4 a 8 dígitos",
            Toast.LENGTH_LONG
        ).show()
        // The inputs are left untouched here, so the user can correct them.
        return
    }

    // Only a successful store clears both fields and turns protection on. On failure the typed
    // values stay, so the user can retry without retyping.
    runCatching { pinManager.setPin(pinValue(pin)) }
        .onSuccess {
            setPinValue(pin, "")
            setConfirmPinValue(confirmPin, "")
            // Saving a PIN also switches parental protection on, which enables the toggles below.
            setParentalEnabled(parentalEnabled, true)
            // Session unlocks are cleared once a new PIN is stored, so anything unlocked earlier
            // has to be unlocked again.
            viewModel.clearParentalSessionUnlocks()
            Toast.makeText(context, "PIN parental salvo", Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            Toast.makeText(
                context,
                "Não foi possível salvar o PIN neste dispositivo: ${error.message ?: "erro de segurança"}",
                Toast.LENGTH_LONG
            ).show()
        }
}

private fun adultContentItems(
    vodGenres: List<VodCategoryEntity>,
    seriesGenres: List<SeriesCategoryEntity>,
    liveChannels: List<CanonicalChannelEntity>,
    parentalPinConfigured: MutableState<Boolean>,
    pinInput: MutableState<String>,
    confirmPinInput: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    viewModel: AppViewModel,
    channelAdultOverrides: State<Boolean>,
    hasPin: Boolean,
    customGroups: State<List<CustomCategoryEntity>>,
    sourceId: String,
    protectedKeys: State<Set<String>>,
    liveGroups: State<List<RawLiveCategoryEntity>>,
    detectedAdultKeys: State<Set<String>>,
    searchQuery: MutableState<String>,
    channelGroupNames: Map<String, String>,
    scope: LazyListScope
) {
    // The PIN panels come first, ahead of the protection lists they unlock.
    scope.item {
        adultPinSettingsItem(
            parentalPinConfigured = parentalPinConfigured,
            pinInput = pinInput,
            confirmPinInput = confirmPinInput,
            pinManager = pinManager,
            context = context,
            viewModel = viewModel
        )
    }

    scope.item {
        adultPinSettingsPanelItem(
            viewModel = viewModel,
            channelAdultOverrides = channelAdultOverrides,
            hasPin = hasPin
        )
    }

    scope.item {
        Text(
            "Grupos candidatos",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
        )
    }

    // The rows below are still listed while protection is off, but none of them can be toggled.
    // This hint explains why.
    if (!isParentalEnabled(parentalPinConfigured)) {
        scope.item {
            Text(
                "Configure e habilite um PIN válido para editar proteções.",
                color = Color(0xFF94A3B8),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp)
            )
        }
    }

    val customGroupItems = customCategories(customGroups)

    // Lazy list keys must be unique across the whole list, including the live group, category and
    // channel keys added below. Custom groups are keyed by name only.
    scope.items(
        items = customGroupItems,
        key = ::customCategoryKey
    ) { group ->
        val groupName = group.name
        // Custom groups have no detected state, so they are never forced on. Their name serves as
        // the key both for the protectedKeys lookup and for the toggle.
        AdultProtectionRow(
            label = groupName,
            sub = "Grupo customizado",
            checked = groupName in protectedKeys.value,
            canToggle = hasPin && isParentalEnabled(parentalPinConfigured),
            onToggle = { viewModel.toggleLiveGroupAdultProtection(sourceId, groupName, it) }
        )
    }

    val liveGroupItems = rawLiveCategories(liveGroups)

    scope.items(
        items = liveGroupItems,
        key = ::rawLiveCategoryKey
    ) { group ->
        val detected = group.key in detectedAdultKeys.value
        AdultProtectionRow(
            label = group.name,
            sub = "Tipo: Canais",
            checked = detected || group.key in protectedKeys.value,
            canToggle = !detected && hasPin && isParentalEnabled(parentalPinConfigured),
            onToggle = { viewModel.toggleLiveGroupAdultProtection(sourceId, group.key, it) }
        )
    }

    scope.item {
        Text(
            "Categorias VOD",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
        )
    }

    scope.items(
        items = vodGenres,
        key = ::vodCategoryKey
    ) { category ->
        val detected = category.categoryKey in detectedAdultKeys.value
        AdultProtectionRow(
            label = category.categoryName,
            sub = "Tipo: Filmes",
            checked = detected || category.categoryKey in protectedKeys.value,
            canToggle = !detected && hasPin && isParentalEnabled(parentalPinConfigured),
            onToggle = { viewModel.toggleVodCategoryAdult(sourceId, category.categoryKey, it) }
        )
    }

    scope.item {
        Text(
            "Categorias Séries",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
        )
    }

    scope.items(
        items = seriesGenres,
        key = ::seriesCategoryKey
    ) { category ->
        val detected = category.categoryKey in detectedAdultKeys.value
        AdultProtectionRow(
            label = category.categoryName,
            sub = "Tipo: Séries",
            checked = detected || category.categoryKey in protectedKeys.value,
            canToggle = !detected && hasPin && isParentalEnabled(parentalPinConfigured),
            onToggle = { viewModel.toggleSeriesCategoryAdult(sourceId, category.categoryKey, it) }
        )
    }

    scope.item {
        adultChannelsHeader(
            liveChannels = liveChannels,
            searchQuery = searchQuery
        )
    }

    // The same protectedKeys set is checked for groups, VOD and series categories, and channels.
    scope.items(
        items = liveChannels,
        key = ::canonicalChannelKey
    ) { channel ->
        val channelKey = channel.canonicalKey

        // A channel flagged adult by its source is always checked and locked. Otherwise the
        // subtitle shows its group name, or "Tipo: Canais" when it has no entry in
        // channelGroupNames.
        AdultProtectionRow(
            label = channel.channelName,
            sub = if (channel.isAdult) "Protegido por sinalização da origem" else channelGroupNames[channelKey] ?: "Tipo: Canais",
            checked = channel.isAdult || channelKey in protectedKeys.value,
            canToggle = !channel.isAdult && hasPin && isParentalEnabled(parentalPinConfigured),
            onToggle = { viewModel.toggleChannelProtection(sourceId, channelKey, it) }
        )
    }
}

private fun isParentalEnabled(value: MutableState<Boolean>): Boolean = value.value

private fun setParentalEnabled(value: MutableState<Boolean>, enabled: Boolean) {
    value.value = enabled
}

private fun pinValue(value: MutableState<String>): String = value.value

private fun confirmPinValue(value: MutableState<String>): String = value.value

private fun currentPinValue(value: MutableState<String>): String = value.value

private fun setPinValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun setConfirmPinValue(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun customCategoryKey(item: CustomCategoryEntity): String {
    return item.name
}

private fun customCategories(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> {
    return state.value
}

private fun rawLiveCategoryKey(item: RawLiveCategoryEntity): String {
    return item.key
}

private fun rawLiveCategories(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> {
    return state.value
}

private fun vodCategoryKey(item: VodCategoryEntity): String {
    return item.categoryKey
}

private fun seriesCategoryKey(item: SeriesCategoryEntity): String {
    return item.categoryKey
}

private fun canonicalChannelKey(item: CanonicalChannelEntity): String {
    return item.canonicalKey
}

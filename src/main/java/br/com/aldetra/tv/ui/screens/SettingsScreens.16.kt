package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.licensing.LicenseSnapshot
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.updater.UpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Panel content of the category editor: display name field, hide toggle and save/cancel buttons.
@Composable
fun ColumnScope.CategoryEditorContent(
    nameState: MutableState<String>,
    hiddenState: MutableState<Boolean>,
    scope: CoroutineScope,
    categoryKey: String,
    customEntity: CustomCategoryEntity?,
    model: AppViewModel,
    selectionState: State<String?>,
    liveCategory: RawLiveCategoryEntity?,
    customization: CategoryCustomizationEntity?,
    controller: NavHostController
) {
    // Reading the state here during composition makes this panel recompose on every keystroke,
    // which keeps the field, the enabled flag and the save check in step.
    val name = categoryEditorName(nameState)
    TvTextField(
        value = name,
        onValueChange = { setCategoryEditorName(nameState, it) },
        label = "Nome exibido",
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(12.dp))
    // The hint and the toggle both read the same hidden state, so the subtitle always matches the
    // checked position.
    val hint = if (categoryEditorHidden(hiddenState)) "A categoria está oculta das listas. Desative para torná-la visível novamente." else "A categoria está visível nas listas."
    val hidden = categoryEditorHidden(hiddenState)
    TvSettingToggle(
        title = "Ocultar categoria",
        subtitle = hint,
        checked = hidden,
    ) { setCategoryEditorHidden(hiddenState, it) }
    Spacer(Modifier.height(16.dp))
    Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
        FocusButton("Salvar", {
            // The click re-reads the name because the enabled flag was computed at the last
            // composition. The save therefore never starts with a blank or whitespace-only name.
            if (!categoryEditorName(nameState).isBlank()) {
                // The save runs in a coroutine on the caller's scope, so the click handler returns
                // at once. The states themselves are passed, not their values, so the save reads
                // whatever they hold when it runs.
                scope.launch { categoryEditorSave(categoryKey, customEntity, liveCategory, customization, model, controller, nameState, hiddenState, selectionState) }
            }
        }, enabled = categoryEditorName(nameState).isNotBlank())
        // Cancel only pops the back stack and never calls the save. This composable persists
        // nothing on this path.
        FocusButton("Cancelar", { controller.popBackStack() })
    }
}

/**
 * These helpers only read or write .value. When a read happens inside a composable, Compose tracks
 * it, so the caller recomposes when the state changes.
 */
fun readTechnicalSettings(state: State<TechnicalSettings>): TechnicalSettings = state.value
private fun readServerProfile(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value
fun readSettingsUserProfile(state: State<UserProfileEntity?>): UserProfileEntity? = state.value
private fun readLicense(state: State<LicenseSnapshot>): LicenseSnapshot = state.value
private fun readUpdateState(state: State<UpdateState>): UpdateState = state.value
/**
 * A null pane is accepted and stored as is.
 */
fun setSettingsPane(state: MutableState<SettingsPane?>, pane: SettingsPane?) { state.value = pane }

private fun readProfilesList(state: State<List<UserProfileEntity>>): List<UserProfileEntity> = state.value
fun readProfilesUserProfile(state: State<UserProfileEntity?>): UserProfileEntity? = state.value
private fun setProfileText(state: MutableState<String>, text: String) { state.value = text }

fun readAdultUserProfile(state: State<UserProfileEntity?>): UserProfileEntity? = state.value
fun readAdultServerProfile(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value
private fun readAdultRawLiveList(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> = state.value
private fun readAdultCustomList(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value
private fun readAdultChannelList(state: State<List<CanonicalChannelEntity>>): List<CanonicalChannelEntity> = state.value
private fun readAdultVodList(state: State<List<VodCategoryEntity>>): List<VodCategoryEntity> = state.value
private fun readAdultSeriesList(state: State<List<SeriesCategoryEntity>>): List<SeriesCategoryEntity> = state.value
private fun readAdultCustomizationList(state: State<List<ChannelCustomizationEntity>>): List<ChannelCustomizationEntity> = state.value
private fun readAdultTechnicalSettings(state: State<TechnicalSettings?>): TechnicalSettings? = state.value
private fun readAdultIdSet(state: State<Set<String>>): Set<String> = state.value
private fun setAdultTextA(state: MutableState<String>, text: String) { state.value = text }
private fun setAdultTextB(state: MutableState<String>, text: String) { state.value = text }
private fun setAdultTextC(state: MutableState<String>, text: String) { state.value = text }

private fun readCategoriesRawLiveList(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> = state.value
private fun readCategoriesCustomizationList(state: State<List<CategoryCustomizationEntity>>): List<CategoryCustomizationEntity> = state.value
private fun readCategoriesCustomList(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value
private fun setCategoriesText(state: MutableState<String>, text: String) { state.value = text }

private fun readCategoryEditorRawLiveList(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> = state.value
private fun readCategoryEditorCustomizationList(state: State<List<CategoryCustomizationEntity>>): List<CategoryCustomizationEntity> = state.value
private fun readCategoryEditorCustomList(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value
fun readCategoryEditorServerProfile(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value
private fun setCategoryEditorName(state: MutableState<String>, name: String) { state.value = name }

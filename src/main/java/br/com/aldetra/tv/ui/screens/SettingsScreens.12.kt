package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

// Adult-content panel, channel search header, list item keys and the parental-block row.
// Members used here but declared elsewhere in the file:
// fun adultContentSettings(state: State<TechnicalSettings>): TechnicalSettings
// fun adultContentSearch(state: MutableState<String>): String
// fun setAdultContentSearch(state: MutableState<String>, s: String)
// @Composable fun ColumnScope.parentalBlockRowPanel(model: AppViewModel, profileId: String?, scope: CoroutineScope, state: MutableState<Boolean>, type: String?, itemId: String?, enabled: Boolean, sessionAuthorized: Boolean, onSessionAuthorized: () -> Unit, title: String?)

@Composable
private fun AdultContentPanel(model: AppViewModel, state: State<TechnicalSettings>, sessionAuthorized: Boolean) {
    val settings = adultContentSettings(state)
    val setHideBlocked = remember(model, state) {
        { checked: Boolean -> model.updateSettings(adultContentSettings(state).copy(hideBlockedContent = checked)) }
    }
    TvSettingToggle(
        "Ocultar conteúdos bloqueados",
        "Quando ativado, categorias e itens bloqueados deixam de aparecer nas listas. O bloqueio continua ativo mesmo quando oculto.",
        settings.hideBlockedContent,
        onCheckedChange = setHideBlocked
    )
    // This note appears only while the session is authorized.
    if (sessionAuthorized) {
        Text(
            "Sessão de configuração autorizada: novos bloqueios/desbloqueios não pedirão o PIN novamente até o app ser encerrado ou o PIN ser alterado.",
            color = AppColors.success,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Stable per-item keys for the adult-content list sections.
private fun customCategoryKey(it: CustomCategoryEntity) = "custom:${it.id}"
/**
 * The prefixes keep keys unique across sections in one lazy list, so a custom category and a
 * server category that share an id (for example 5) become "custom:5" and "server:5" and don't
 * collide.
 */
private fun serverCategoryKey(it: RawLiveCategoryEntity) = "server:${it.categoryId}"
private fun vodCategoryKey(it: VodCategoryEntity) = "vodcat:${it.categoryId}"
private fun seriesCategoryKey(it: SeriesCategoryEntity) = "seriescat:${it.categoryId}"

@Composable
private fun LazyItemScope.ChannelsSearchHeader(
    channels: List<CanonicalChannelEntity>,
    searchState: MutableState<String>
) {
    SectionTitle("TV ao vivo — canais individuais")
    val query = adultContentSearch(searchState)
    // Remembered so the text field keeps the same callback across recompositions.
    val setQuery = remember<(String) -> Unit> {
        { query -> setAdultContentSearch(searchState, query) }
    }
    TvTextField(
        query,
        setQuery,
        "Filtrar pelo nome do canal",
        Modifier.fillMaxWidth(),
        placeholder = "Ex.: Adult, Playboy, Canal X"
    )
    // Counts the channel list exactly as it is passed in.
    Text(
        "${channels.size} canais encontrados",
        modifier = Modifier.padding(top = 6.dp),
        color = AppColors.textSecondary
    )
}

/**
 * Uses the same prefix scheme as the category keys, so channel rows can share a list with them.
 */
private fun channelKey(it: CanonicalChannelEntity) = "channel:${it.id}"

@Composable
private fun ParentalBlockRow(
    model: AppViewModel,
    profileId: String?,
    type: String?,
    itemId: String?,
    title: String?,
    enabled: Boolean,
    sessionAuthorized: Boolean,
    onSessionAuthorized: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Starts as unblocked and is then loaded from the library; stays unblocked without a profile.
    val blockedState = remember(profileId, type, itemId) { mutableStateOf(false) }
    // Keyed like the remembered state, so a different profile or item starts again from unblocked
    // and is reloaded. Without a profile the library is never queried and the row stays unblocked.
    LaunchedEffect(profileId, type, itemId) {
        setParentalBlockedValue(
            blockedState,
            profileId != null && model.container.library.isBlocked(profileId, type, itemId)
        )
    }
    TvPanel(Modifier.fillMaxWidth()) {
        parentalBlockRowPanel(
            model,
            profileId,
            scope,
            blockedState,
            type,
            itemId,
            enabled,
            sessionAuthorized,
            onSessionAuthorized,
            title
        )
    }
}

private fun parentalBlockedValue(state: MutableState<Boolean>): Boolean = state.value

private fun setParentalBlockedValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

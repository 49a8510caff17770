package br.com.aldetra.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.ParentalBlockEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.sync.SyncCoordinator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The state the screens share: the active server's catalogue and the active profile's data as
 * StateFlows that follow server and profile changes, the long operations (adding a server, a sync)
 * as [operation], and the actions the screens start. Built once per activity by [AppViewModelFactory].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModel(val container: AppContainer) : ViewModel() {
    private val library = container.library

    private fun <T> Flow<T>.state(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    /** A flow of the active server's data; empty while there is no active server. */
    private fun <T> ofServer(load: (String) -> Flow<List<T>>): StateFlow<List<T>> =
        activeServer.flatMapLatest { server -> server?.let { load(it.id) } ?: flowOf(emptyList()) }.state(emptyList())

    /** A flow of the active profile's data; empty until the profile is known. */
    private fun <T> ofProfile(load: (String) -> Flow<List<T>>): StateFlow<List<T>> =
        activeProfile.flatMapLatest { profile -> profile?.let { load(it.id) } ?: flowOf(emptyList()) }.state(emptyList())

    // --- Servers and profiles

    val servers: StateFlow<List<ServerProfileEntity>> = library.servers.state(emptyList())
    val activeServer: StateFlow<ServerProfileEntity?> = library.activeServer.state(null)
    val profiles: StateFlow<List<UserProfileEntity>> = library.profiles.state(emptyList())
    val activeProfile: StateFlow<UserProfileEntity?> = library.activeProfile.state(null)
    val technical: StateFlow<TechnicalSettings> = container.settings.technical

    // --- Catalogue of the active server

    val live = ofServer(library::liveChannels)
    val liveCategories = ofServer(library::liveCategories)
    val movies = ofServer(library::movies)
    val series = ofServer(library::series)
    val categoryCustomizations = ofServer(library::categoryCustomizations)

    // --- Data of the active profile

    val history = ofProfile(library::history)
    val customCategories = ofProfile(library::customCategories)
    val channelCustomizations = ofProfile(library::channelCustomizations)
    val myTvChannels = combine(activeProfile, activeServer) { profile, server -> profile to server }
        .flatMapLatest { (profile, server) ->
            if (profile == null || server == null) flowOf(emptyList()) else library.myTvChannels(profile.id, server.id)
        }
        .state(emptyList())

    // --- Parental blocks of the active profile: channel ids, "<serverId>:<categoryId>" keys for server
    // categories, raw ids for custom categories.

    private val blocks = ofProfile(library::blocks)
    private fun blockedOf(type: String): StateFlow<Set<String>> =
        blocks.map { list -> list.filter { it.type == type }.map(ParentalBlockEntity::itemId).toSet() }.state(emptySet())

    val blockedLiveChannels = blockedOf("LIVE")
    val blockedLiveCategories = blockedOf("LIVE_CATEGORY")
    val blockedVodCategories = blockedOf("VOD_CATEGORY")
    val blockedSeriesCategories = blockedOf("SERIES_CATEGORY")
    val blockedCustomCategories = blockedOf("CUSTOM_CATEGORY")

    /** Keys unlocked with the PIN in this session ("<profileId>:PARENTAL_ADMIN", ...); kept in memory only. */
    private val unlocks = MutableStateFlow<Set<String>>(emptySet())
    val parentalSessionUnlocks: StateFlow<Set<String>> = unlocks.asStateFlow()

    fun unlockParentalSession(key: String) = unlocks.update { it + key }
    fun clearParentalSessionUnlocks() { unlocks.value = emptySet() }

    /**
     * Sets the block of a category to the opposite of currentlyBlocked: a server category
     * (sourceId = its server) by "<sourceId>:<categoryId>", a custom category (no source) by its id.
     */
    suspend fun toggleCategoryBlock(profileId: String, categoryId: String, sourceId: String?, currentlyBlocked: Boolean) {
        val type = if (sourceId == null) "CUSTOM_CATEGORY" else "LIVE_CATEGORY"
        val key = if (sourceId == null) categoryId else "$sourceId:$categoryId"
        if (library.isBlocked(profileId, type, key) == currentlyBlocked) library.toggleBlocked(profileId, type, key)
    }

    // The protection toggles of the adult-content list (adultContentItems): each sets the block of the item in the
    // active profile to enabled.
    fun toggleLiveGroupAdultProtection(sourceId: String, key: String, enabled: Boolean): Job = setBlocked("LIVE_CATEGORY", "$sourceId:$key", enabled)
    fun toggleVodCategoryAdult(sourceId: String, key: String, enabled: Boolean): Job = setBlocked("VOD_CATEGORY", "$sourceId:$key", enabled)
    fun toggleSeriesCategoryAdult(sourceId: String, key: String, enabled: Boolean): Job = setBlocked("SERIES_CATEGORY", "$sourceId:$key", enabled)
    fun toggleChannelProtection(sourceId: String, key: String, enabled: Boolean): Job = setBlocked("LIVE", key, enabled)
    private fun setBlocked(type: String, key: String, enabled: Boolean): Job = viewModelScope.launch {
        val profileId = library.activeProfileId()
        if (library.isBlocked(profileId, type, key) != enabled) library.toggleBlocked(profileId, type, key)
    }

    // --- Long operations

    private val operationState = MutableStateFlow<OperationState>(OperationState.Idle)
    val operation: StateFlow<OperationState> = operationState.asStateFlow()
    private var syncJob: Job? = null
    private var regionJob: Job? = null

    fun clearOperation() { operationState.value = OperationState.Idle }

    /** Tests the login, saves the server (it becomes the active one) and hands it to onAdded. */
    fun addServer(name: String, url: String, user: String, password: String, onAdded: (ServerProfileEntity) -> Unit) {
        operationState.value = OperationState.Working("Testando conexão com o servidor...")
        viewModelScope.launch {
            try {
                val server = library.addServer(name.trim(), url.trim(), user.trim(), password)
                operationState.value = OperationState.Idle
                onAdded(server)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                operationState.value = OperationState.Error(e.message ?: "Não foi possível conectar ao servidor.")
            }
        }
    }

    /** Syncs the server's library, reporting progress in [operation]; [cancelSync] stops it. */
    fun sync(serverId: String) {
        syncJob?.cancel()
        operationState.value = OperationState.Working("Preparando sincronização...")
        syncJob = viewModelScope.launch {
            // A region chosen just before is saved before the sync reads the server.
            regionJob?.join()
            try {
                container.sync.sync(serverId) { message, done, total ->
                    operationState.value = OperationState.Working(message, done, total)
                }
                val guideFailed = container.database.serverDao().byId(serverId)?.lastSyncStep == SyncCoordinator.STEP_EPG
                operationState.value = OperationState.Success(
                    if (guideFailed) "Canais, filmes e séries atualizados; o guia de programação não foi atualizado." else "Canais, filmes, séries e guia de programação atualizados.",
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                operationState.value = OperationState.Error(e.message ?: "Falha na sincronização.")
            }
        }
    }

    fun cancelSync() {
        syncJob?.cancel()
        syncJob = null
        operationState.value = OperationState.Idle
    }

    // --- Actions

    suspend fun activateServer(id: String) = library.activateServer(id)
    fun deleteServer(id: String): Job = viewModelScope.launch { library.deleteServer(id) }

    /** The region of the server (the active one when serverId is null); null means automatic. */
    fun setRegion(serverId: String?, code: String?) {
        regionJob = viewModelScope.launch {
            val id = serverId?.takeIf { it.isNotEmpty() } ?: activeServer.value?.id ?: return@launch
            library.setServerRegion(id, code)
        }
    }

    /** The general region of the server: every channel without its own region override follows it. */
    suspend fun setRegionCascade(server: ServerProfileEntity, code: String?) = library.setServerRegion(server.id, code)

    fun updateSettings(settings: TechnicalSettings) = container.settings.update(settings)

    fun createProfile(name: String, isKids: Boolean): Job = viewModelScope.launch { library.createProfile(name, isKids) }
    fun activateProfile(id: String): Job = viewModelScope.launch { library.activateProfile(id) }

    /** A custom category of the active profile. */
    fun createCategory(name: String): Job = viewModelScope.launch { library.createCategory(library.activeProfileId(), name) }

    // --- ChannelEditorScreen, MergeChannelsScreen, VariantTestScreen, VariantMoveScreen: in the view model's
    // scope, so leaving the screen right after a click does not cancel the change.

    fun setChannelCustomization(c: ChannelCustomizationEntity): Job = viewModelScope.launch { library.setChannelCustomization(c) }
    fun setChannelInCategory(categoryId: String, channelId: String, member: Boolean): Job =
        viewModelScope.launch { library.setChannelInCategory(categoryId, channelId, member) }
    fun mergeChannels(targetChannelId: String, sourceChannelId: String): Job = viewModelScope.launch { library.mergeChannels(targetChannelId, sourceChannelId) }
    fun moveVariant(variantId: Long, targetChannelId: String): Job = viewModelScope.launch { library.moveVariant(variantId, targetChannelId) }
    fun setVariantHealth(variantId: Long, healthScore: Int, failed: Boolean): Job =
        viewModelScope.launch { library.setVariantHealth(variantId, healthScore, failed) }
    // --- Movies, series, favourites and search (CatalogScreens.kt, SearchFavoritesScreens.kt)

    val movieCategories = ofServer(library::movieCategories)
    val seriesCategories = ofServer(library::seriesCategories)
    val favorites = ofProfile(library::favorites)
    val progress = ofProfile(library::progress)

    /** Adds the item to the active profile's favourites or removes it; type LIVE, VOD or SERIES. */
    fun toggleFavorite(type: String, itemId: String): Job =
        viewModelScope.launch { library.toggleFavorite(library.activeProfileId(), type, itemId) }
}

class AppViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(AppViewModel::class.java)) { "Unknown view model $modelClass" }
        @Suppress("UNCHECKED_CAST")
        return AppViewModel(container) as T
    }
}

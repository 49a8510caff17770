/*
 * Gives the screens, view model and player one place to read and change the app's data: servers
 * and their Xtream logins, user profiles, each server's catalogue and EPG, and each profile's
 * categories, customisations, favourites, blocks, history and progress. Most members pass straight
 * through to a Room DAO. A default profile is created on demand, under a mutex, before any active
 * profile is read. Changes that span several tables (deleting a server, resetting or importing
 * customisations, merging channels) run in one database transaction. Passwords live in the
 * credential vault, not in the server rows, and are read back only when an Xtream account is
 * built.
 */
package br.com.aldetra.tv.repository

import androidx.room.withTransaction
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.CustomCategoryChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.FavoriteEntity
import br.com.aldetra.tv.database.ParentalBlockEntity
import br.com.aldetra.tv.database.PlaybackProgressEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.xtream.XtreamAccount
import br.com.aldetra.tv.xtream.XtreamAccountInfo
import br.com.aldetra.tv.xtream.XtreamClient
import br.com.aldetra.tv.xtream.XtreamException
import java.text.Normalizer
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The programme list pairs each matching EPG entry with a channel that carries its EPG id, sorted
 * by start time.
 */
data class SearchResults(
    val channels: List<CanonicalChannelEntity>,
    val movies: List<VodItemEntity>,
    val series: List<SeriesItemEntity>,
    val programmes: List<Pair<CanonicalChannelEntity, EpgProgramEntity>>,
)

/** What the screens, the view model and the player read and change: thin wrappers over the DAOs. */
class LibraryRepository(
    private val database: AppDatabase,
    private val xtream: XtreamClient,
    private val vault: CredentialVault,
    normalizer: ChannelNameNormalizer,
    sync: SyncCoordinator,
    private val adultContentPolicy: AdultContentPolicy,
) {
    private val serverDao = database.serverDao()
    private val profileDao = database.profileDao()
    private val channelDao = database.channelDao()
    private val catalogDao = database.catalogDao()
    private val epgDao = database.epgDao()
    private val userDao = database.userDataDao()
    /**
     * Serialises ensureProfile, so two callers that both find no profile cannot each create a
     * default one.
     */
    private val profileLock = Mutex()

    init {
        // AppContainer hands the adult-content policy to the library only; the sync reaches it here.
        sync.adultContentPolicy = adultContentPolicy
    }

    // servers & profiles

    val servers: Flow<List<ServerProfileEntity>> = serverDao.all()
    /**
     * Null when no server is flagged active.
     */
    val activeServer: Flow<ServerProfileEntity?> = servers.map { list -> list.firstOrNull { it.isActive } }
    val profiles: Flow<List<UserProfileEntity>> = profileDao.all()
    /**
     * Creates the default profile when collection starts, then emits the flagged profile, or the
     * first one when none is flagged.
     */
    val activeProfile: Flow<UserProfileEntity?> = flow {
        ensureProfile()
        emitAll(profiles.map { list -> list.firstOrNull { it.isActive } ?: list.firstOrNull() })
    }

    /**
     * Depends on ensureProfile returning at least one profile; otherwise first() throws.
     */
    suspend fun activeProfileId(): String = ensureProfile().let { list -> (list.firstOrNull { it.isActive } ?: list.first()).id }

    /** Creates the default profile when there is none yet; returns all profiles. */
    private suspend fun ensureProfile(): List<UserProfileEntity> = profileLock.withLock {
        // Reads the list again after the insert, so the result holds the stored row.
        profileDao.allNow().ifEmpty {
            profileDao.upsert(UserProfileEntity(UUID.randomUUID().toString(), DEFAULT_PROFILE_NAME, isActive = true))
            profileDao.allNow()
        }
    }

    suspend fun addServer(name: String, url: String, user: String, password: String): ServerProfileEntity {
        val baseUrl = url.trim().let { if ("://" in it) it else "http://$it" }.trimEnd('/')
        // The login runs first: if it throws, nothing is saved.
        val info = xtream.login(XtreamAccount(baseUrl, user, password))
        val server = ServerProfileEntity(UUID.randomUUID().toString(), name, baseUrl, user, isActive = true, status = info.status)
        // The password goes to the vault under the new server id; the entity keeps only the user
        // name.
        vault.savePassword(server.id, password)
        serverDao.upsert(server)
        serverDao.activate(server.id)
        return server
    }

    suspend fun deleteServer(id: String) {
        // The server and every catalogue and EPG row tied to it go together or not at all.
        database.withTransaction {
            serverDao.delete(id)
            channelDao.deleteVariants(id)
            channelDao.deleteChannels(id)
            catalogDao.deleteLiveCategories(id)
            catalogDao.deleteVodCategories(id)
            catalogDao.deleteSeriesCategories(id)
            catalogDao.deleteVodItems(id)
            catalogDao.deleteSeriesItems(id)
            catalogDao.deleteEpisodes(id)
            epgDao.clear(id)
        }
        // Runs only after the transaction has committed, so a failed delete leaves the password in
        // place.
        vault.remove(id)
    }

    suspend fun activateServer(id: String) = serverDao.activate(id)
    suspend fun setServerRegion(serverId: String, code: String?) = serverDao.setRegion(serverId, code)
    /**
     * Performs a fresh login each time rather than reading stored data.
     */
    suspend fun accountInfo(serverId: String): XtreamAccountInfo = xtream.login(account(serverId))

    /**
     * The new profile receives the blocks that earlier adult-content detections made, so it starts
     * with the same content hidden.
     */
    suspend fun createProfile(name: String, isKids: Boolean): UserProfileEntity =
        UserProfileEntity(UUID.randomUUID().toString(), name.trim(), isKids).also { profileDao.upsert(it); adultContentPolicy.blockDetectedFor(it.id) }

    suspend fun activateProfile(id: String) = profileDao.activate(id)

    private suspend fun account(serverId: String): XtreamAccount {
        // Throws when the server row is missing; a missing password becomes an empty string.
        val server = serverDao.byId(serverId) ?: throw XtreamException("Servidor não encontrado")
        return XtreamAccount(server.baseUrl, server.username, vault.password(serverId).orEmpty())
    }

    // catalogue of a server

    fun liveChannels(serverId: String) = channelDao.channels(serverId)
    fun liveCategories(serverId: String) = catalogDao.liveCategories(serverId)
    fun movieCategories(serverId: String) = catalogDao.vodCategories(serverId)
    fun seriesCategories(serverId: String) = catalogDao.seriesCategories(serverId)
    fun movies(serverId: String) = catalogDao.vodItems(serverId)
    fun series(serverId: String) = catalogDao.seriesItems(serverId)
    suspend fun channel(id: String) = channelDao.channel(id)
    suspend fun variants(channelId: String) = channelDao.variants(channelId)
    suspend fun variant(id: Long) = channelDao.variant(id)
    suspend fun movie(id: String) = catalogDao.vodItem(id)
    suspend fun seriesItem(id: String) = catalogDao.seriesItem(id)
    suspend fun episode(id: String) = catalogDao.episode(id)
    fun episodes(seriesId: String) = catalogDao.episodes(seriesId)

    /** Fetches the year and plot of a movie (get_vod_info) and stores them; returns the movie. */
    suspend fun refreshMovie(id: String): VodItemEntity? {
        val item = catalogDao.vodItem(id) ?: return null
        val info = xtream.vodInfo(account(item.serverId), item.streamId)
        // The year comes from "year", then from the first four characters of "releasedate", then
        // from the stored value; the plot falls back to the stored plot. Returns null, with no
        // network call, when the movie is unknown.
        return item.copy(year = info["year"] ?: info["releasedate"]?.take(4) ?: item.year, plot = info["plot"] ?: item.plot)
            .also { catalogDao.upsertVodItems(listOf(it)) }
    }

    /** Fetches the seasons and episodes of a series (get_series_info) and stores them. */
    suspend fun refreshEpisodes(seriesId: String) {
        val item = catalogDao.seriesItem(seriesId) ?: return
        val episodes = xtream.seriesInfo(account(item.serverId), item.seriesId).map {
            // The episode id is prefixed with the server id, so the same stream id on two servers
            // gives two rows.
            EpisodeEntity(
                id = "${item.serverId}:${it.id}", seriesId = item.id, serverId = item.serverId, streamId = it.id,
                seasonNumber = it.season, episodeNumber = it.episodeNum, title = it.title, duration = it.duration,
                imageUrl = it.image, plot = it.plot, containerExtension = it.extension,
            )
        }
        // An upsert: episodes the server no longer lists are left in place.
        catalogDao.upsertEpisodes(episodes)
    }

    // EPG

    suspend fun currentAndNext(channelId: String): Pair<EpgProgramEntity?, EpgProgramEntity?> {
        val now = System.currentTimeMillis()
        val upcoming = upcoming(channelId, now, 2)
        // Of at most two rows, the one already started by now is current and the first that starts
        // later is next; when both lie in the future, current is null.
        return upcoming.firstOrNull { it.startUtcMillis <= now } to upcoming.firstOrNull { it.startUtcMillis > now }
    }

    /**
     * Int.MAX_VALUE serves as "no limit".
     */
    suspend fun programs(channelId: String): List<EpgProgramEntity> = upcoming(channelId, System.currentTimeMillis(), Int.MAX_VALUE)

    private suspend fun upcoming(channelId: String, now: Long, limit: Int): List<EpgProgramEntity> {
        // EPG rows are keyed by server and EPG id, so a missing channel or a channel without an
        // EPG id gives an empty list.
        val channel = channelDao.channel(channelId) ?: return emptyList()
        val epgId = channel.epgChannelId ?: return emptyList()
        return epgDao.upcoming(channel.serverId, epgId, now, limit)
    }

    suspend fun clearEpg(serverId: String) = epgDao.clear(serverId)

    // per profile

    fun customCategories(profileId: String): Flow<List<CustomCategoryEntity>> = flow {
        // Inserts the profile's My TV category before the first emission, so every list the flow
        // emits can contain it.
        ensureMyTv(profileId)
        emitAll(userDao.customCategories(profileId))
    }

    private suspend fun ensureMyTv(profileId: String) =
        userDao.insertCustomCategory(CustomCategoryEntity("$profileId$MY_TV_SUFFIX", profileId, MY_TV_NAME, sortOrder = 0))

    fun myTvChannels(profileId: String, serverId: String) = userDao.categoryChannelEntities("$profileId$MY_TV_SUFFIX", serverId)
    fun categoryChannelIds(categoryId: String) = userDao.categoryChannels(categoryId).map { links -> links.map { it.channelId } }
    fun channelCustomizations(profileId: String) = userDao.channelCustomizations(profileId)
    fun categoryCustomizations(serverId: String) = userDao.categoryCustomizations(serverId)
    fun favorites(profileId: String) = userDao.favorites(profileId)
    fun history(profileId: String) = userDao.history(profileId)
    fun progress(profileId: String) = userDao.progress(profileId)
    fun blocks(profileId: String) = userDao.blocks(profileId)

    /**
     * Returns the new state: true when the item was just added.
     */
    suspend fun toggleFavorite(profileId: String, type: String, itemId: String): Boolean =
        if (userDao.isFavorite(profileId, type, itemId)) {
            userDao.removeFavorite(profileId, type, itemId)
            false
        } else {
            userDao.addFavorite(FavoriteEntity(profileId, type, itemId))
            true
        }

    /**
     * A null type or item id answers false without querying.
     */
    suspend fun isBlocked(profileId: String, type: String?, itemId: String?): Boolean =
        type != null && itemId != null && userDao.isBlocked(profileId, type, itemId)

    /**
     * Returns true when the item is now blocked.
     */
    suspend fun toggleBlocked(profileId: String, type: String, itemId: String): Boolean =
        if (userDao.isBlocked(profileId, type, itemId)) {
            userDao.unblock(profileId, type, itemId)
            false
        } else {
            userDao.block(ParentalBlockEntity(profileId, type, itemId))
            true
        }

    suspend fun createCategory(profileId: String, name: String): CustomCategoryEntity {
        // The next sort order is the highest existing one plus 1, or 1 when there are none; with
        // orders 0 and 3 the new category gets 4.
        val next = (userDao.customCategories(profileId).first().maxOfOrNull { it.sortOrder } ?: 0) + 1
        // The id has the "<profileId>:<suffix>" shape that importCustomizations rewrites.
        return CustomCategoryEntity("$profileId:${UUID.randomUUID()}", profileId, name.trim(), sortOrder = next)
            .also { userDao.upsertCustomCategory(it) }
    }

    suspend fun updateCustomCategory(category: CustomCategoryEntity) = userDao.upsertCustomCategory(category)
    suspend fun setCategoryCustomization(c: CategoryCustomizationEntity) = userDao.upsertCategoryCustomization(c)

    suspend fun setChannelInCategory(categoryId: String, channelId: String, member: Boolean) {
        val link = CustomCategoryChannelEntity(categoryId, channelId)
        if (member) {
            // New members go to the end: with three links already, the new one gets sort order 3.
            userDao.addToCategory(link.copy(sortOrder = userDao.categoryChannelsNow(categoryId).size))
        } else {
            userDao.removeFromCategory(link)
        }
    }

    suspend fun setChannelCustomization(c: ChannelCustomizationEntity) = userDao.upsertChannelCustomization(c)

    suspend fun resetCustomizations(profileId: String) {
        // Favourites and blocks are kept. My TV is recreated inside the same transaction, so the
        // profile is never left without it.
        database.withTransaction {
            userDao.clearChannelCustomizations(profileId)
            userDao.clearCategoryChannels(profileId)
            userDao.clearCustomCategories(profileId)
            ensureMyTv(profileId)
        }
    }

    /** The profile's custom categories (with their channels), channel customisations, favourites and blocks as JSON. */
    suspend fun exportCustomizations(profileId: String): String {
        // Each category carries its channel ids in the order categoryChannelsNow returns them;
        // import turns that order back into sort orders.
        val categories = JSONArray()
        for (category in userDao.customCategories(profileId).first()) {
            val channels = JSONArray(userDao.categoryChannelsNow(category.id).map { it.channelId })
            categories.put(
                JSONObject().put("id", category.id).put("name", category.name).put("hidden", category.hidden)
                    .put("sortOrder", category.sortOrder).put("channels", channels),
            )
        }
        val customizations = JSONArray()
        for (c in userDao.channelCustomizations(profileId).first()) {
            // org.json drops a key whose value is null, so null fields are absent from the file;
            // on import isNull treats a missing key as null, and the round trip keeps them null.
            customizations.put(
                JSONObject().put("logicalChannelId", c.logicalChannelId).put("customName", c.customName)
                    .put("customLogoUrl", c.customLogoUrl).put("customNumber", c.customNumber)
                    .put("regionOverride", c.regionOverride).put("hidden", c.hidden),
            )
        }
        val favorites = JSONArray()
        for (f in userDao.favorites(profileId).first()) {
            favorites.put(JSONObject().put("type", f.type).put("itemId", f.itemId).put("addedAtMs", f.addedAtMs))
        }
        val blocks = JSONArray()
        for (b in userDao.blocks(profileId).first()) blocks.put(JSONObject().put("type", b.type).put("itemId", b.itemId))
        // "version" is always 1.
        return JSONObject().put("version", 1).put("customCategories", categories).put("channelCustomizations", customizations)
            .put("favorites", favorites).put("parentalBlocks", blocks).toString()
    }

    /** Replaces the profile's customisations with those of an exported file; invalid JSON throws before anything changes. */
    suspend fun importCustomizations(profileId: String, json: String) {
        // All parsing happens before the transaction, so a malformed or incomplete file throws
        // while the profile's data is still untouched.
        val root = JSONObject(json)
        // Custom category ids are "<profileId>:<suffix>": they move to the target profile.
        fun categoryId(id: String) = "$profileId:${id.substringAfter(':')}"
        val categories = root.getJSONArray("customCategories").objects().map {
            // A missing "hidden" reads as false and a missing "sortOrder" as 0.
            CustomCategoryEntity(categoryId(it.getString("id")), profileId, it.getString("name"), it.optBoolean("hidden"), it.optInt("sortOrder"))
        }
        val links = root.getJSONArray("customCategories").objects().flatMap { c ->
            val channels = c.getJSONArray("channels")
            (0 until channels.length()).map { CustomCategoryChannelEntity(categoryId(c.getString("id")), channels.getString(it), it) }
        }
        val customizations = root.getJSONArray("channelCustomizations").objects().map {
            ChannelCustomizationEntity(
                profileId, it.getString("logicalChannelId"), it.optStringOrNull("customName"), it.optStringOrNull("customLogoUrl"),
                if (it.isNull("customNumber")) null else it.getInt("customNumber"), it.optStringOrNull("regionOverride"), it.optBoolean("hidden"),
            )
        }
        val favorites = root.getJSONArray("favorites").objects().map {
            // A favourite with no timestamp gets the time of import.
            FavoriteEntity(profileId, it.getString("type"), it.getString("itemId"), it.optLong("addedAtMs", System.currentTimeMillis()))
        }
        val blocks = root.getJSONArray("parentalBlocks").objects().map {
            val type = it.getString("type")
            val itemId = it.getString("itemId")
            // Only CUSTOM_CATEGORY blocks are re-keyed, because only their item ids carry a
            // profile id.
            ParentalBlockEntity(profileId, type, if (type == "CUSTOM_CATEGORY") categoryId(itemId) else itemId)
        }
        // The profile's five kinds of data are cleared and refilled in one transaction; any
        // failing write rolls all of it back.
        database.withTransaction {
            userDao.clearChannelCustomizations(profileId)
            userDao.clearCategoryChannels(profileId)
            userDao.clearCustomCategories(profileId)
            userDao.clearFavorites(profileId)
            userDao.clearBlocks(profileId)
            // Categories go in before the links that point at them. ensureMyTv follows so My TV
            // exists even when the file has none.
            categories.forEach { userDao.upsertCustomCategory(it) }
            ensureMyTv(profileId)
            links.forEach { userDao.addToCategory(it) }
            customizations.forEach { userDao.upsertChannelCustomization(it) }
            favorites.forEach { userDao.addFavorite(it) }
            blocks.forEach { userDao.block(it) }
        }
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    /**
     * Returns null for a missing key as well as for a JSON null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

    /** Moves every variant (and the customisation and category memberships) of [sourceChannelId] into the target, then deletes the source. */
    suspend fun mergeChannels(targetChannelId: String, sourceChannelId: String) {
        // Merging a channel into itself does nothing.
        if (targetChannelId == sourceChannelId) return
        database.withTransaction {
            // Moved variants are tagged with RULE_MANUAL.
            channelDao.moveVariants(sourceChannelId, targetChannelId, SyncCoordinator.RULE_MANUAL)
            userDao.moveCategoryMemberships(sourceChannelId, targetChannelId)
            // Memberships are moved first; the delete then removes any that still point at the
            // source.
            userDao.deleteCategoryMemberships(sourceChannelId)
            userDao.moveChannelCustomizations(sourceChannelId, targetChannelId)
            userDao.deleteChannelCustomizations(sourceChannelId)
            // The source channel is deleted last, once nothing refers to it.
            channelDao.deleteChannel(sourceChannelId)
        }
    }

    suspend fun moveVariant(variantId: Long, targetChannelId: String) {
        // Fails with IllegalArgumentException before any write when the target channel does not
        // exist.
        requireNotNull(channelDao.channel(targetChannelId)) { "Canal não encontrado: $targetChannelId" }
        channelDao.moveVariant(variantId, targetChannelId, SyncCoordinator.RULE_MANUAL)
    }

    suspend fun setVariantHealth(variantId: Long, healthScore: Int, failed: Boolean) {
        // A failure stamps the current time; a success keeps the previous failure time, so the
        // field always holds the latest failure.
        val failedAt = if (failed) System.currentTimeMillis() else channelDao.variant(variantId)?.lastFailureAtMs
        channelDao.setHealth(variantId, healthScore, failedAt)
    }

    // bootstrap

    suspend fun lastLiveChannelId(profileId: String, serverId: String): String? = userDao.lastChannelOfServer(profileId, "LIVE", serverId)

    /**
     * Checks the active profile's My TV category.
     */
    suspend fun isMyTvChannel(channelId: String): Boolean = userDao.isInCategory("${activeProfileId()}$MY_TV_SUFFIX", channelId)

    /** The item ids of the profile's blocks on the channel, its original category and the custom category [contextId] ("custom:<id>"). */
    suspend fun liveBlockKeys(profileId: String, channelId: String, contextId: String?): List<String> {
        val channel = channelDao.channel(channelId)
        // For a channel on server s with original category 7 and context "custom:p1:abc", this
        // checks LIVE/channelId, LIVE_CATEGORY/"s:7" and CUSTOM_CATEGORY/"p1:abc". An unknown
        // channel skips the category check, and a context without the prefix is ignored.
        val candidates = listOfNotNull(
            "LIVE" to channelId,
            channel?.originalCategoryId?.let { "LIVE_CATEGORY" to "${channel.serverId}:$it" },
            contextId?.takeIf { it.startsWith("custom:") }?.let { "CUSTOM_CATEGORY" to it.removePrefix("custom:") },
        )
        // Returns the item ids of the blocked entries only, in the order above.
        return candidates.filter { (type, itemId) -> userDao.isBlocked(profileId, type, itemId) }.map { it.second }
    }

    // playback

    suspend fun liveUrl(variant: ChannelVariantEntity): String =
        xtream.streamUrl(account(variant.serverId), "live", variant.streamId, variant.containerExtension)

    suspend fun vodUrl(item: VodItemEntity): String = xtream.streamUrl(account(item.serverId), "movie", item.streamId, item.containerExtension)

    suspend fun episodeUrl(episode: EpisodeEntity): String =
        xtream.streamUrl(account(episode.serverId), "series", episode.streamId, episode.containerExtension)

    suspend fun recordHistory(profileId: String, type: String, itemId: String, title: String, imageUrl: String?) =
        userDao.recordHistory(WatchHistoryEntity(profileId = profileId, type = type, itemId = itemId, title = title, imageUrl = imageUrl))

    suspend fun saveProgress(profileId: String, type: String, itemId: String, positionMs: Long, durationMs: Long) {
        // Complete at 95% or more, compared in whole numbers: 95,000 of 100,000 ms gives 9,500,000
        // >= 9,500,000, which is true. A zero duration is never complete.
        val completed = durationMs > 0 && positionMs * 100 >= durationMs * 95
        userDao.saveProgress(PlaybackProgressEntity(profileId, itemId, type, positionMs, durationMs, completed))
    }

    suspend fun progressOf(profileId: String, itemId: String) = userDao.progressOf(profileId, itemId)

    suspend fun nextEpisode(episodeId: String): EpisodeEntity? {
        val episode = catalogDao.episode(episodeId) ?: return null
        val all = catalogDao.episodesNow(episode.seriesId)
        // Uses the order episodesNow returns; the last episode gives an index past the end, and
        // getOrNull turns that into null.
        return all.getOrNull(all.indexOfFirst { it.id == episodeId } + 1)
    }

    // search

    /** Case- and accent-insensitive search over channel, movie and series names and the programmes from now on. */
    suspend fun search(serverId: String, query: String): SearchResults {
        val q = fold(query.trim())
        // An empty or blank query returns empty results without touching the database.
        if (q.isEmpty()) return SearchResults(emptyList(), emptyList(), emptyList(), emptyList())
        val channels = channelDao.channelsNow(serverId)
        // Several channels can share one EPG id; a programme is paired with the first of them.
        val byEpgId = channels.filter { it.epgChannelId != null }.groupBy { it.epgChannelId }
        val programmes = epgDao.allFrom(serverId, System.currentTimeMillis())
            .filter { fold(it.title).contains(q) }
            .mapNotNull { program -> byEpgId[program.epgChannelId]?.first()?.let { it to program } }
            .sortedBy { it.second.startUtcMillis }
        return SearchResults(
            channels.filter { fold(it.displayName).contains(q) },
            catalogDao.vodItems(serverId).first().filter { fold(it.name).contains(q) },
            catalogDao.seriesItems(serverId).first().filter { fold(it.name).contains(q) },
            programmes,
        )
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and MARKS strips the
     * marks: "Notícias" folds to "noticias".
     */
    private fun fold(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD).replace(MARKS, "").lowercase()

    // channel editor and diagnostics (EditorScreens.kt, DiagnosticsScreens.kt)

    /** The ids of the custom categories that hold the channel. */
    fun channelCategoryIds(channelId: String) = userDao.channelCategoryIds(channelId)
    suspend fun serverVariants(serverId: String) = channelDao.variantsOfServer(serverId)
    suspend fun epgSummary(serverId: String) = epgDao.summary(serverId)
    suspend fun epgCoverage(serverId: String) = epgDao.channelCoverage(serverId)

    private companion object {
        const val DEFAULT_PROFILE_NAME = "Perfil padrão"
        const val MY_TV_NAME = "Minha TV"
        // The colon gives My TV the same "<profileId>:<suffix>" shape as other custom categories,
        // so import moves it to the target profile as well.
        const val MY_TV_SUFFIX = ":my-tv"
        val MARKS = Regex("\\p{Mn}+")
    }
}

/*
 * Room DAO interfaces, one per area: servers, profiles, logical channels and their variants, the
 * live/VOD/series catalogue, EPG programmes, and per-profile user data. Methods that return Flow
 * emit again whenever their tables change. The suspend twins ending in Now read once. Upserts
 * write by primary key, and the IGNORE inserts leave an existing row untouched. Merging channels
 * goes through moveVariants or moveVariant, plus the UserDataDao move methods that carry
 * memberships and customizations from one channel id to another. The two data classes at the end
 * receive aggregate query columns by name.
 */
package br.com.aldetra.tv.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Servers are listed oldest first by createdAtMs. all() keeps observing; allNow() reads once.
 */
@Dao
interface ServerDao {
    @Query("SELECT * FROM servers ORDER BY createdAtMs")
    fun all(): Flow<List<ServerProfileEntity>>

    @Query("SELECT * FROM servers ORDER BY createdAtMs")
    suspend fun allNow(): List<ServerProfileEntity>

    /**
     * Returns null when no server has this id.
     */
    @Query("SELECT * FROM servers WHERE id = :id")
    suspend fun byId(id: String): ServerProfileEntity?

    @Upsert
    suspend fun upsert(server: ServerProfileEntity)

    /**
     * Deletes the servers row only. Channels, variants, catalogue and EPG rows keyed by this
     * serverId have their own deletes in the other DAOs.
     */
    @Query("DELETE FROM servers WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Rewrites isActive on every row in one statement. (id = :id) is 1 for the matching row and 0
     * for all others, so at most one server stays active. An unknown id deactivates them all.
     */
    @Query("UPDATE servers SET isActive = (id = :id)")
    suspend fun activate(id: String)

    /**
     * Passing a null region clears the preference.
     */
    @Query("UPDATE servers SET preferredRegion = :region WHERE id = :id")
    suspend fun setRegion(id: String, region: String?)
}

/**
 * Profiles are listed oldest first, with the same observe/read-once pair as servers.
 */
@Dao
interface ProfileDao {
    @Query("SELECT * FROM profiles ORDER BY createdAtMs")
    fun all(): Flow<List<UserProfileEntity>>

    @Query("SELECT * FROM profiles ORDER BY createdAtMs")
    suspend fun allNow(): List<UserProfileEntity>

    @Upsert
    suspend fun upsert(profile: UserProfileEntity)

    /**
     * Same rule as ServerDao.activate: only the matching profile gets 1. An unknown id leaves no
     * profile active.
     */
    @Query("UPDATE profiles SET isActive = (id = :id)")
    suspend fun activate(id: String)
}

@Dao
interface ChannelDao {
    /**
     * Orders by sortOrder, then by displayName within ties. Channels left at the default sortOrder
     * 0 therefore appear alphabetically.
     */
    @Query("SELECT * FROM canonical_channels WHERE serverId = :serverId ORDER BY sortOrder, displayName")
    fun channels(serverId: String): Flow<List<CanonicalChannelEntity>>

    @Query("SELECT * FROM canonical_channels WHERE serverId = :serverId ORDER BY sortOrder, displayName")
    suspend fun channelsNow(serverId: String): List<CanonicalChannelEntity>

    /**
     * Returns null for an unknown channel id.
     */
    @Query("SELECT * FROM canonical_channels WHERE id = :id")
    suspend fun channel(id: String): CanonicalChannelEntity?

    @Query("SELECT * FROM channel_variants WHERE logicalChannelId = :channelId ORDER BY id")
    suspend fun variants(channelId: String): List<ChannelVariantEntity>

    /**
     * Sorts by logicalChannelId, then id, so the variants of one channel are adjacent and in
     * ascending id order.
     */
    @Query("SELECT * FROM channel_variants WHERE serverId = :serverId ORDER BY logicalChannelId, id")
    suspend fun variantsOfServer(serverId: String): List<ChannelVariantEntity>

    /**
     * Returns null when no variant has this id.
     */
    @Query("SELECT * FROM channel_variants WHERE id = :id")
    suspend fun variant(id: Long): ChannelVariantEntity?

    @Upsert
    suspend fun upsertChannels(channels: List<CanonicalChannelEntity>)

    @Upsert
    suspend fun upsertVariants(variants: List<ChannelVariantEntity>)

    /**
     * Overwrites both columns together. A null failedAtMs clears the recorded failure time.
     */
    @Query("UPDATE channel_variants SET healthScore = :score, lastFailureAtMs = :failedAtMs WHERE id = :id")
    suspend fun setHealth(id: Long, score: Int, failedAtMs: Long?)

    /**
     * Removes channels only. No foreign key links the two tables, so the server's variants stay
     * until deleteVariants runs as well.
     */
    @Query("DELETE FROM canonical_channels WHERE serverId = :serverId")
    suspend fun deleteChannels(serverId: String)

    /**
     * Removes every variant of the server, whatever logical channel it points to.
     */
    @Query("DELETE FROM channel_variants WHERE serverId = :serverId")
    suspend fun deleteVariants(serverId: String)

    /**
     * Removes only the channel row. Its variants still carry this id in logicalChannelId unless
     * moveVariants ran first.
     */
    @Query("DELETE FROM canonical_channels WHERE id = :id")
    suspend fun deleteChannel(id: String)

    /**
     * Re-points every variant of sourceId to targetId and stamps each with rule, in one statement.
     * For example, merging A into B leaves A with no variants and gives B all of them.
     */
    @Query("UPDATE channel_variants SET logicalChannelId = :targetId, matchRule = :rule WHERE logicalChannelId = :sourceId")
    suspend fun moveVariants(sourceId: String, targetId: String, rule: String)

    /**
     * Moves one variant to channelId and records the rule that placed it there.
     */
    @Query("UPDATE channel_variants SET logicalChannelId = :channelId, matchRule = :rule WHERE id = :variantId")
    suspend fun moveVariant(variantId: Long, channelId: String, rule: String)
}

@Dao
interface CatalogDao {
    /**
     * The three category tables share one shape, but each has its own (serverId, categoryId) key.
     * Each list follows the server's sortOrder.
     */
    @Query("SELECT * FROM raw_live_categories WHERE serverId = :serverId ORDER BY sortOrder")
    fun liveCategories(serverId: String): Flow<List<RawLiveCategoryEntity>>

    @Query("SELECT * FROM vod_categories WHERE serverId = :serverId ORDER BY sortOrder")
    fun vodCategories(serverId: String): Flow<List<VodCategoryEntity>>

    @Query("SELECT * FROM series_categories WHERE serverId = :serverId ORDER BY sortOrder")
    fun seriesCategories(serverId: String): Flow<List<SeriesCategoryEntity>>

    /**
     * VOD and series items are listed by name, so sortOrder plays no part here.
     */
    @Query("SELECT * FROM vod_items WHERE serverId = :serverId ORDER BY name")
    fun vodItems(serverId: String): Flow<List<VodItemEntity>>

    /**
     * Returns null for an unknown VOD id.
     */
    @Query("SELECT * FROM vod_items WHERE id = :id")
    suspend fun vodItem(id: String): VodItemEntity?

    @Query("SELECT * FROM series_items WHERE serverId = :serverId ORDER BY name")
    fun seriesItems(serverId: String): Flow<List<SeriesItemEntity>>

    /**
     * Returns null for an unknown series id.
     */
    @Query("SELECT * FROM series_items WHERE id = :id")
    suspend fun seriesItem(id: String): SeriesItemEntity?

    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY seasonNumber, episodeNumber")
    fun episodes(seriesId: String): Flow<List<EpisodeEntity>>

    /**
     * Orders by season, then episode, so season 2 episode 1 follows season 1's last episode.
     */
    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY seasonNumber, episodeNumber")
    suspend fun episodesNow(seriesId: String): List<EpisodeEntity>

    /**
     * Returns null for an unknown episode id.
     */
    @Query("SELECT * FROM episodes WHERE id = :id")
    suspend fun episode(id: String): EpisodeEntity?

    @Upsert suspend fun upsertLiveCategories(items: List<RawLiveCategoryEntity>)
    /**
     * Each upsert writes by the table's primary key. A category row with the same (serverId,
     * categoryId) is overwritten in place.
     */
    @Upsert suspend fun upsertVodCategories(items: List<VodCategoryEntity>)
    @Upsert suspend fun upsertSeriesCategories(items: List<SeriesCategoryEntity>)
    @Upsert suspend fun upsertVodItems(items: List<VodItemEntity>)
    @Upsert suspend fun upsertSeriesItems(items: List<SeriesItemEntity>)
    @Upsert suspend fun upsertEpisodes(items: List<EpisodeEntity>)

    /**
     * Per-server wipes, one per table. Each filters on that table's own serverId column.
     */
    @Query("DELETE FROM raw_live_categories WHERE serverId = :serverId")
    suspend fun deleteLiveCategories(serverId: String)

    @Query("DELETE FROM vod_categories WHERE serverId = :serverId")
    suspend fun deleteVodCategories(serverId: String)

    @Query("DELETE FROM series_categories WHERE serverId = :serverId")
    suspend fun deleteSeriesCategories(serverId: String)

    @Query("DELETE FROM vod_items WHERE serverId = :serverId")
    suspend fun deleteVodItems(serverId: String)

    @Query("DELETE FROM series_items WHERE serverId = :serverId")
    suspend fun deleteSeriesItems(serverId: String)

    /**
     * Filters on episodes.serverId directly, not through series_items, so it works even after
     * deleteSeriesItems has run.
     */
    @Query("DELETE FROM episodes WHERE serverId = :serverId")
    suspend fun deleteEpisodes(serverId: String)
}

@Dao
interface EpgDao {
    /**
     * Keeps programmes whose end lies after fromMs, so one already running is included. For
     * example, with fromMs at 10:00, a 09:30–10:30 programme is returned. Results come earliest
     * first and stop at limit rows.
     */
    @Query("SELECT * FROM epg_programs WHERE serverId = :serverId AND epgChannelId = :epgChannelId AND endUtcMillis > :fromMs ORDER BY startUtcMillis LIMIT :limit")
    suspend fun upcoming(serverId: String, epgChannelId: String, fromMs: Long, limit: Int): List<EpgProgramEntity>

    /**
     * Covers all of the server's channels, grouped by epgChannelId and then ordered by start time
     * within each.
     */
    @Query("SELECT * FROM epg_programs WHERE serverId = :serverId AND endUtcMillis > :fromMs ORDER BY epgChannelId, startUtcMillis")
    suspend fun allFrom(serverId: String, fromMs: Long): List<EpgProgramEntity>

    @Insert
    suspend fun insert(programs: List<EpgProgramEntity>)

    @Query("DELETE FROM epg_programs WHERE serverId = :serverId")
    suspend fun clear(serverId: String)

    /**
     * Always returns one row. With no programmes, COUNT gives 0 and MIN/MAX give NULL, which is
     * why EpgSummary's time fields are nullable.
     */
    @Query("SELECT COUNT(*) AS programmes, COUNT(DISTINCT epgChannelId) AS epgChannels, MIN(startUtcMillis) AS firstStartMs, MAX(endUtcMillis) AS lastEndMs FROM epg_programs WHERE serverId = :serverId")
    suspend fun summary(serverId: String): EpgSummary

    /** Every logical channel of the server with the number of programmes its EPG id has. */
    @Query("SELECT c.id AS channelId, c.displayName AS name, c.epgChannelId AS epgChannelId, COUNT(p.id) AS programmes FROM canonical_channels c LEFT JOIN epg_programs p ON p.serverId = c.serverId AND p.epgChannelId = c.epgChannelId WHERE c.serverId = :serverId GROUP BY c.id ORDER BY c.sortOrder, c.displayName")
    suspend fun channelCoverage(serverId: String): List<ChannelEpgCoverage>
}

/**
 * Holds per-profile data (custom categories, customizations, favourites, blocks, history,
 * progress) plus the per-server category customizations.
 */
@Dao
interface UserDataDao {
    /**
     * Orders by sortOrder, then by name within ties.
     */
    @Query("SELECT * FROM custom_categories WHERE profileId = :profileId ORDER BY sortOrder, name")
    fun customCategories(profileId: String): Flow<List<CustomCategoryEntity>>

    @Upsert
    suspend fun upsertCustomCategory(category: CustomCategoryEntity)

    @Query("SELECT * FROM custom_category_channels WHERE categoryId = :categoryId ORDER BY sortOrder")
    fun categoryChannels(categoryId: String): Flow<List<CustomCategoryChannelEntity>>

    @Query("SELECT * FROM custom_category_channels WHERE categoryId = :categoryId ORDER BY sortOrder")
    suspend fun categoryChannelsNow(categoryId: String): List<CustomCategoryChannelEntity>

    /**
     * IGNORE means adding a channel already in the category keeps the existing row and its
     * sortOrder.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addToCategory(link: CustomCategoryChannelEntity)

    /**
     * Matches by the primary key (categoryId, channelId), so the sortOrder in the argument does
     * not affect which row goes.
     */
    @Delete
    suspend fun removeFromCategory(link: CustomCategoryChannelEntity)

    @Query("SELECT * FROM channel_customizations WHERE profileId = :profileId")
    fun channelCustomizations(profileId: String): Flow<List<ChannelCustomizationEntity>>

    @Upsert
    suspend fun upsertChannelCustomization(customization: ChannelCustomizationEntity)

    /**
     * Keyed by server, not profile, so every profile of the server sees the same category
     * customizations.
     */
    @Query("SELECT * FROM category_customizations WHERE serverId = :serverId")
    fun categoryCustomizations(serverId: String): Flow<List<CategoryCustomizationEntity>>

    @Upsert
    suspend fun upsertCategoryCustomization(customization: CategoryCustomizationEntity)

    /**
     * Newest favourite comes first.
     */
    @Query("SELECT * FROM favorites WHERE profileId = :profileId ORDER BY addedAtMs DESC")
    fun favorites(profileId: String): Flow<List<FavoriteEntity>>

    /**
     * IGNORE means adding a favourite that already exists keeps its original addedAtMs.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addFavorite(favorite: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun removeFavorite(profileId: String, type: String, itemId: String)

    @Query("SELECT * FROM parental_blocks WHERE profileId = :profileId")
    fun blocks(profileId: String): Flow<List<ParentalBlockEntity>>

    /**
     * COUNT(*) > 0 yields 0 or 1, which Room reads as the Boolean.
     */
    @Query("SELECT COUNT(*) > 0 FROM parental_blocks WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun isBlocked(profileId: String, type: String, itemId: String): Boolean

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun block(block: ParentalBlockEntity)

    @Query("DELETE FROM parental_blocks WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun unblock(profileId: String, type: String, itemId: String)

    /**
     * Each item appears at most once. The unique (profileId, type, itemId) index makes
     * recordHistory's REPLACE delete the earlier row and insert a new one, so a rewatched item
     * moves to the top.
     */
    @Query("SELECT * FROM watch_history WHERE profileId = :profileId ORDER BY watchedAtMs DESC")
    fun history(profileId: String): Flow<List<WatchHistoryEntity>>

    /**
     * Returns null when the profile has no history of this type.
     */
    @Query("SELECT * FROM watch_history WHERE profileId = :profileId AND type = :type ORDER BY watchedAtMs DESC LIMIT 1")
    suspend fun lastOfType(profileId: String, type: String): WatchHistoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun recordHistory(entry: WatchHistoryEntity)

    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId")
    fun progress(profileId: String): Flow<List<PlaybackProgressEntity>>

    /**
     * Returns null when the item has no saved position.
     */
    @Query("SELECT * FROM playback_progress WHERE profileId = :profileId AND itemId = :itemId")
    suspend fun progressOf(profileId: String, itemId: String): PlaybackProgressEntity?

    @Upsert
    suspend fun saveProgress(progress: PlaybackProgressEntity)

    /**
     * Clears the profile's per-channel customizations only; categories and favourites stay.
     */
    @Query("DELETE FROM channel_customizations WHERE profileId = :profileId")
    suspend fun clearChannelCustomizations(profileId: String)

    /**
     * Must run before clearCustomCategories. The subquery finds the profile's category ids, and
     * once those categories are deleted their links can no longer be found this way.
     */
    @Query("DELETE FROM custom_category_channels WHERE categoryId IN (SELECT id FROM custom_categories WHERE profileId = :profileId)")
    suspend fun clearCategoryChannels(profileId: String)

    @Query("DELETE FROM custom_categories WHERE profileId = :profileId")
    suspend fun clearCustomCategories(profileId: String)

    /**
     * Unlike upsertCustomCategory, this never overwrites an existing category's name, hidden flag
     * or order.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCustomCategory(category: CustomCategoryEntity)

    /**
     * Returns the category's channels for one server, in the category's sortOrder, then by name.
     * Links to channels of other servers, or to deleted channels, drop out of the join.
     */
    @Query("SELECT c.* FROM canonical_channels c JOIN custom_category_channels l ON l.channelId = c.id WHERE l.categoryId = :categoryId AND c.serverId = :serverId ORDER BY l.sortOrder, c.displayName")
    fun categoryChannelEntities(categoryId: String, serverId: String): Flow<List<CanonicalChannelEntity>>

    /**
     * Returns 0 or 1 as Boolean, like the other COUNT(*) > 0 checks.
     */
    @Query("SELECT COUNT(*) > 0 FROM custom_category_channels WHERE categoryId = :categoryId AND channelId = :channelId")
    suspend fun isInCategory(categoryId: String, channelId: String): Boolean

    /**
     * UPDATE OR IGNORE skips any link that would duplicate an existing (categoryId, targetId) row,
     * and that link stays on sourceId. For example, if source and target are both in category K, K
     * keeps both rows, so deleteCategoryMemberships(sourceId) removes what is left.
     */
    @Query("UPDATE OR IGNORE custom_category_channels SET channelId = :targetId WHERE channelId = :sourceId")
    suspend fun moveCategoryMemberships(sourceId: String, targetId: String)

    /**
     * Deletes the channel's links from every category of every profile.
     */
    @Query("DELETE FROM custom_category_channels WHERE channelId = :channelId")
    suspend fun deleteCategoryMemberships(channelId: String)

    /**
     * Same OR IGNORE rule on the (profileId, logicalChannelId) key. A profile that already
     * customized the target keeps that customization, and its source row stays until
     * deleteChannelCustomizations.
     */
    @Query("UPDATE OR IGNORE channel_customizations SET logicalChannelId = :targetId WHERE logicalChannelId = :sourceId")
    suspend fun moveChannelCustomizations(sourceId: String, targetId: String)

    /**
     * Deletes the channel's customizations for every profile.
     */
    @Query("DELETE FROM channel_customizations WHERE logicalChannelId = :channelId")
    suspend fun deleteChannelCustomizations(channelId: String)

    /**
     * Returns 0 or 1 as Boolean.
     */
    @Query("SELECT COUNT(*) > 0 FROM favorites WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun isFavorite(profileId: String, type: String, itemId: String): Boolean

    /**
     * Removes all of the profile's favourites, of every type.
     */
    @Query("DELETE FROM favorites WHERE profileId = :profileId")
    suspend fun clearFavorites(profileId: String)

    /**
     * Removes all of the profile's blocks, of every type.
     */
    @Query("DELETE FROM parental_blocks WHERE profileId = :profileId")
    suspend fun clearBlocks(profileId: String)

    /** The profile's most recent history entry of [type] whose channel belongs to the server. */
    @Query("SELECT h.itemId FROM watch_history h JOIN canonical_channels c ON c.id = h.itemId WHERE h.profileId = :profileId AND h.type = :type AND c.serverId = :serverId ORDER BY h.watchedAtMs DESC LIMIT 1")
    suspend fun lastChannelOfServer(profileId: String, type: String, serverId: String): String?

    @Query("SELECT categoryId FROM custom_category_channels WHERE channelId = :channelId")
    fun channelCategoryIds(channelId: String): Flow<List<String>>
}

/**
 * Field names must match the aliases in summary()'s SELECT, because Room maps result columns by
 * name.
 */
data class EpgSummary(val programmes: Int, val epgChannels: Int, val firstStartMs: Long?, val lastEndMs: Long?)

/**
 * Filled by channelCoverage. programmes is 0 for a channel whose epgChannelId is null or matches
 * no programme, because of the LEFT JOIN.
 */
data class ChannelEpgCoverage(val channelId: String, val name: String, val epgChannelId: String?, val programmes: Int)

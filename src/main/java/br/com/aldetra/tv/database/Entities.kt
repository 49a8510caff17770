/*
 * Room entity classes, one per table, holding the servers, profiles, catalogue, EPG and
 * per-profile user data that the DAOs read and write. No table declares a foreign key, so rows are
 * related only by matching id strings, and each table is cleaned up by its own delete. Tables with
 * composite primary keys make a second row for the same key an update or an ignored insert,
 * depending on the DAO method. Defaults such as createdAtMs and addedAtMs are taken when the
 * object is constructed, not when it is written.
 */
package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// Ids are Strings built from the server id and the server's own id ("<serverId>:<remoteId>"), so
// two servers never collide and routes can carry them as they are. Passwords live in
// CredentialVault, never here.

@Entity(tableName = "servers")
data class ServerProfileEntity(
    @PrimaryKey val id: String,
    val name: String,
    val baseUrl: String,
    val username: String,
    val isActive: Boolean = false,
    val status: String? = null,
    val preferredRegion: String? = null,
    val lastSyncAtMs: Long? = null,
    val lastSyncStep: String? = null,
    val lastSyncError: String? = null,
    val createdAtMs: Long = System.currentTimeMillis(),
)

/**
 * ProfileDao.activate keeps isActive true on at most one row. isKids is stored here, and nothing
 * in this table enforces it.
 */
@Entity(tableName = "profiles")
data class UserProfileEntity(
    @PrimaryKey val id: String,
    val name: String,
    val isKids: Boolean = false,
    val isActive: Boolean = false,
    val createdAtMs: Long = System.currentTimeMillis(),
)

/** One logical channel: the streams of the same channel (qualities, codecs, affiliates) are its variants. */
@Entity(tableName = "canonical_channels", indices = [Index("serverId")])
data class CanonicalChannelEntity(
    @PrimaryKey val id: String,
    val serverId: String,
    val canonicalKey: String,
    val displayName: String,
    val logoUrl: String? = null,
    val channelNumber: Int? = null,
    val originalCategoryId: String? = null,
    val epgChannelId: String? = null,
    val isAdult: Boolean = false,
    val sortOrder: Int = 0,
)

/** One raw live stream of the server, attached to a logical channel. */
@Entity(tableName = "channel_variants", indices = [Index("logicalChannelId"), Index("serverId")])
data class ChannelVariantEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val logicalChannelId: String,
    val serverId: String,
    val streamId: String,
    val sourceName: String,
    val categoryId: String? = null,
    val quality: String? = null,
    val codec: String? = null,
    val region: String? = null,
    val containerExtension: String? = null,
    val epgChannelId: String? = null,
    val logoUrl: String? = null,
    val matchRule: String? = null,
    val healthScore: Int = 100,
    val lastFailureAtMs: Long? = null,
)

/**
 * The (serverId, categoryId) key lets the server's own category id be stored unchanged, because
 * serverId keeps two servers apart.
 */
@Entity(tableName = "raw_live_categories", primaryKeys = ["serverId", "categoryId"])
data class RawLiveCategoryEntity(
    val serverId: String,
    val categoryId: String,
    val name: String,
    val sortOrder: Int = 0,
)

/**
 * Same key rule as the live categories, in a separate table.
 */
@Entity(tableName = "vod_categories", primaryKeys = ["serverId", "categoryId"])
data class VodCategoryEntity(
    val serverId: String,
    val categoryId: String,
    val name: String,
    val sortOrder: Int = 0,
)

/**
 * Same key rule as the live categories, in a separate table.
 */
@Entity(tableName = "series_categories", primaryKeys = ["serverId", "categoryId"])
data class SeriesCategoryEntity(
    val serverId: String,
    val categoryId: String,
    val name: String,
    val sortOrder: Int = 0,
)

/**
 * The serverId index serves CatalogDao's per-server listing and delete.
 */
@Entity(tableName = "vod_items", indices = [Index("serverId")])
data class VodItemEntity(
    @PrimaryKey val id: String,
    val serverId: String,
    val streamId: String,
    val name: String,
    val categoryId: String? = null,
    val streamIcon: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val plot: String? = null,
    val containerExtension: String? = null,
    val addedAtMs: Long? = null,
)

/**
 * Indexed on serverId like the VOD items. Besides the row key id, it stores seriesId as its own
 * column.
 */
@Entity(tableName = "series_items", indices = [Index("serverId")])
data class SeriesItemEntity(
    @PrimaryKey val id: String,
    val serverId: String,
    val seriesId: String,
    val name: String,
    val categoryId: String? = null,
    val cover: String? = null,
    val genre: String? = null,
    val plot: String? = null,
    val rating: String? = null,
    val year: String? = null,
)

/**
 * Indexed on seriesId for CatalogDao.episodes. seasonNumber and episodeNumber are non-null and set
 * the listing order.
 */
@Entity(tableName = "episodes", indices = [Index("seriesId")])
data class EpisodeEntity(
    @PrimaryKey val id: String,
    val seriesId: String,
    val serverId: String,
    val streamId: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val duration: String? = null,
    val imageUrl: String? = null,
    val plot: String? = null,
    val containerExtension: String? = null,
)

/**
 * Times are epoch milliseconds in UTC. epgChannelId matches CanonicalChannelEntity.epgChannelId by
 * value, not a channel id, and the (serverId, epgChannelId) index serves EpgDao.upcoming.
 */
@Entity(tableName = "epg_programs", indices = [Index("serverId", "epgChannelId")])
data class EpgProgramEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: String,
    val epgChannelId: String,
    val startUtcMillis: Long,
    val endUtcMillis: Long,
    val title: String,
    val description: String? = null,
)

/** A category the profile made itself; "Minha TV" is the one whose id ends in ":my-tv". */
@Entity(tableName = "custom_categories", indices = [Index("profileId")])
data class CustomCategoryEntity(
    @PrimaryKey val id: String,
    val profileId: String,
    val name: String,
    val hidden: Boolean = false,
    val sortOrder: Int = 0,
)

/**
 * The (categoryId, channelId) key lets a channel appear at most once per category. sortOrder
 * orders members within it.
 */
@Entity(tableName = "custom_category_channels", primaryKeys = ["categoryId", "channelId"])
data class CustomCategoryChannelEntity(
    val categoryId: String,
    val channelId: String,
    val sortOrder: Int = 0,
)

/**
 * Keyed by profile and channel, so each profile holds at most one customization per channel.
 * moveChannelCustomizations skips any move that would break this.
 */
@Entity(tableName = "channel_customizations", primaryKeys = ["profileId", "logicalChannelId"])
data class ChannelCustomizationEntity(
    val profileId: String,
    val logicalChannelId: String,
    val customName: String? = null,
    val customLogoUrl: String? = null,
    val customNumber: Int? = null,
    val regionOverride: String? = null,
    val hidden: Boolean = false,
)

@Entity(tableName = "category_customizations", indices = [Index(value = ["serverId", "categoryId"], unique = true)])
data class CategoryCustomizationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: String,
    val categoryId: String,
    val customName: String? = null,
    val hidden: Boolean = false,
    val sortOrder: Int = 0,
)

/** type: LIVE, VOD or SERIES. */
@Entity(tableName = "favorites", primaryKeys = ["profileId", "type", "itemId"])
data class FavoriteEntity(
    val profileId: String,
    val type: String,
    val itemId: String,
    val addedAtMs: Long = System.currentTimeMillis(),
)

/** type: LIVE, LIVE_CATEGORY, VOD_CATEGORY, SERIES_CATEGORY or CUSTOM_CATEGORY. */
@Entity(tableName = "parental_blocks", primaryKeys = ["profileId", "type", "itemId"])
data class ParentalBlockEntity(
    val profileId: String,
    val type: String,
    val itemId: String,
)

/** type: LIVE, VOD or EPISODE. */
@Entity(tableName = "watch_history", indices = [Index(value = ["profileId", "type", "itemId"], unique = true)])
data class WatchHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val profileId: String,
    val type: String,
    val itemId: String,
    val title: String,
    val imageUrl: String? = null,
    val watchedAtMs: Long = System.currentTimeMillis(),
)

/**
 * Keyed by profile and item, so saveProgress keeps only the latest position and completion flag
 * for each item.
 */
@Entity(tableName = "playback_progress", primaryKeys = ["profileId", "itemId"])
data class PlaybackProgressEntity(
    val profileId: String,
    val itemId: String,
    val type: String,
    val positionMs: Long,
    val durationMs: Long = 0,
    val completed: Boolean = false,
    val updatedAtMs: Long = System.currentTimeMillis(),
)

/*
 * Declares the Room database over the nineteen entity tables and gives one DAO accessor for each
 * area. create() builds the instance backed by the file aldetra.db.
 */
package br.com.aldetra.tv.database

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The schema is at version 1 and is not exported. If an entity changes without a version bump and
 * a migration, Room fails when it opens an existing database, because create() adds no migrations.
 */
@Database(
    entities = [
        ServerProfileEntity::class, UserProfileEntity::class, CanonicalChannelEntity::class,
        ChannelVariantEntity::class, RawLiveCategoryEntity::class, VodCategoryEntity::class,
        SeriesCategoryEntity::class, VodItemEntity::class, SeriesItemEntity::class, EpisodeEntity::class,
        EpgProgramEntity::class, CustomCategoryEntity::class, CustomCategoryChannelEntity::class,
        ChannelCustomizationEntity::class, CategoryCustomizationEntity::class, FavoriteEntity::class,
        ParentalBlockEntity::class, WatchHistoryEntity::class, PlaybackProgressEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun serverDao(): ServerDao
    abstract fun profileDao(): ProfileDao
    abstract fun channelDao(): ChannelDao
    abstract fun catalogDao(): CatalogDao
    abstract fun epgDao(): EpgDao
    abstract fun userDataDao(): UserDataDao

    companion object {
        /**
         * Builds a new instance on every call. Room touches the file only when the database is
         * first opened or queried.
         */
        fun create(app: Application): AppDatabase =
            Room.databaseBuilder(app, AppDatabase::class.java, "aldetra.db").build()
    }
}

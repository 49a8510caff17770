/*
 * Exercises LibraryRepository against a fresh in-memory Room database, with the repository wired
 * to the same SyncCoordinator, CredentialVault and ChannelNameNormalizer the app uses. Each test
 * seeds channels straight through the channel DAO with the channels helper, fetches the active
 * profile from the repository, and then checks the results only through repository calls: parental
 * blocks, custom categories, history, export and import, channel merging, variant moves, playback
 * progress and episode order. Test bodies run under runBlocking, and the database is closed after
 * each test.
 */
package br.com.aldetra.tv.repository

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.*
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.matcher.RegionalAffiliateRepository
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.sync.XmlTvParser
import br.com.aldetra.tv.xtream.XtreamClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Main-thread queries are allowed because the DAOs are called from runBlocking on the test
     * thread. JUnit builds a new instance for every test, so each test gets its own empty
     * database.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repo = run {
        val xtream = XtreamClient()
        val vault = CredentialVault(app)
        val normalizer = ChannelNameNormalizer()
        val sync = SyncCoordinator(db, vault, xtream, normalizer, CanonicalCatalogRepository(app), RegionalAffiliateRepository(app, normalizer), XmlTvParser())
        LibraryRepository(db, xtream, vault, normalizer, sync, AdultContentPolicy(app, db))
    }

    @After fun close() = db.close()

    /**
     * For each id, writes a canonical channel that uses the id for its other name fields and has
     * category "10", plus one variant whose streamId is that id. For example, channels("s:1")
     * yields channel s:1 on server "s", and its category block key becomes "s:10".
     */
    private fun channels(vararg ids: String, server: String = "s") = runBlocking {
        db.channelDao().upsertChannels(ids.map { CanonicalChannelEntity(it, server, it, it, originalCategoryId = "10") })
        db.channelDao().upsertVariants(ids.map { ChannelVariantEntity(logicalChannelId = it, serverId = server, streamId = it, sourceName = it) })
    }

    @Test
    fun parentalBlocksMyTvAndLastChannel() = runBlocking {
        channels("s:1", "s:2")
        channels("t:9", server = "t")
        val p = repo.activeProfileId()
        // A second call returns the same profile, and only the one default profile exists
        // afterwards.
        assertEquals(p, repo.activeProfileId())
        assertEquals(listOf("Perfil padrão"), repo.profiles.first().map { it.name })

        // toggleBlocked returns true when it adds a block and false when it removes one.
        assertTrue(repo.toggleBlocked(p, "LIVE", "s:1"))
        assertEquals(listOf("s:1"), repo.liveBlockKeys(p, "s:1", null))
        assertFalse(repo.toggleBlocked(p, "LIVE", "s:1"))
        assertTrue(repo.liveBlockKeys(p, "s:1", null).isEmpty())
        repo.toggleBlocked(p, "LIVE_CATEGORY", "s:10")
        repo.toggleBlocked(p, "CUSTOM_CATEGORY", "$p:my-tv")
        // For s:2 the keys are its server category (server "s" plus category "10") and the custom
        // category. The custom category is passed as "custom:<id>" but is reported as the bare id.
        // s:1's own block was lifted earlier, so it is absent.
        assertEquals(listOf("s:10", "$p:my-tv"), repo.liveBlockKeys(p, "s:2", "custom:$p:my-tv"))

        // Every profile starts with exactly one custom category, "<profile>:my-tv".
        val myTv = repo.customCategories(p).first().single()
        assertEquals("$p:my-tv" to "Minha TV", myTv.id to myTv.name)
        repo.setChannelInCategory(myTv.id, "s:2", true)
        assertTrue(repo.isMyTvChannel("s:2"))
        assertFalse(repo.isMyTvChannel("s:1"))
        assertEquals(listOf("s:2"), repo.myTvChannels(p, "s").first().map { it.id })

        repo.recordHistory(p, "LIVE", "s:1", "Um", null)
        repo.recordHistory(p, "VOD", "s:7", "Filme", null)
        repo.recordHistory(p, "LIVE", "t:9", "Outro servidor", null)
        // VOD entries and channels on server "t" are skipped, so s:1 is the answer even though t:9
        // was recorded after it.
        assertEquals("s:1", repo.lastLiveChannelId(p, "s"))
    }

    @Test
    fun exportThenImportIntoAnotherProfile() = runBlocking {
        channels("s:1", "s:2")
        val p = repo.activeProfileId()
        val sports = repo.createCategory(p, "Esportes")
        // Channels are added s:2 first, and that order must survive the export and import below.
        repo.setChannelInCategory(sports.id, "s:2", true)
        repo.setChannelInCategory(sports.id, "s:1", true)
        repo.setChannelCustomization(ChannelCustomizationEntity(p, "s:1", customName = "Canal Um", customNumber = 5))
        repo.toggleFavorite(p, "LIVE", "s:2")
        repo.toggleBlocked(p, "CUSTOM_CATEGORY", sports.id)
        val json = repo.exportCustomizations(p)

        val kids = repo.createProfile("Kids", true)
        // This VOD favourite is gone after the import, which leaves only the exported LIVE
        // favourite.
        repo.toggleFavorite(kids.id, "VOD", "s:old")
        repo.importCustomizations(kids.id, json)
        val imported = repo.customCategories(kids.id).first()
        val newSports = imported.single { it.name == "Esportes" }
        // Imported category ids are rebuilt by swapping the source profile id for the target one.
        assertEquals(setOf("${kids.id}:my-tv", sports.id.replace(p, kids.id)), imported.map { it.id }.toSet())
        assertEquals(listOf("s:2", "s:1"), repo.categoryChannelIds(newSports.id).first())
        assertEquals(listOf(ChannelCustomizationEntity(kids.id, "s:1", customName = "Canal Um", customNumber = 5)),
            repo.channelCustomizations(kids.id).first())
        assertEquals(listOf("LIVE" to "s:2"), repo.favorites(kids.id).first().map { it.type to it.itemId })
        assertTrue(repo.isBlocked(kids.id, "CUSTOM_CATEGORY", newSports.id))

        // Malformed JSON throws JSONException and leaves the earlier import untouched: My TV plus
        // Esportes, two categories.
        assertThrows(org.json.JSONException::class.java) { runBlocking { repo.importCustomizations(kids.id, "{nope") } }
        assertEquals(2, repo.customCategories(kids.id).first().size)
    }

    @Test
    fun mergeAndMoveVariants() = runBlocking {
        channels("s:a", "s:b", "s:c")
        val p = repo.activeProfileId()
        repo.setChannelInCategory("$p:my-tv", "s:b", true)
        repo.setChannelCustomization(ChannelCustomizationEntity(p, "s:b", customName = "B"))
        // Merging s:b into s:a deletes channel s:b, appends its variant after s:a's own, and moves
        // s:b's My TV membership and customization onto s:a.
        repo.mergeChannels("s:a", "s:b")
        assertNull(repo.channel("s:b"))
        assertEquals(listOf("s:a", "s:b"), repo.variants("s:a").map { it.streamId })
        assertEquals(listOf("s:a"), repo.categoryChannelIds("$p:my-tv").first())
        assertEquals(listOf("s:a"), repo.channelCustomizations(p).first().map { it.logicalChannelId })

        val moved = repo.variants("s:a").last().id
        // Moving a variant to a channel that does not exist throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.moveVariant(moved, "s:none") } }
        repo.moveVariant(moved, "s:c")
        // After the move, s:c lists the moved variant (stream s:b) ahead of its own.
        assertEquals(listOf("s:b", "s:c"), repo.variants("s:c").map { it.streamId })
    }

    @Test
    fun progressCompletionAndNextEpisode() = runBlocking {
        val p = repo.activeProfileId()
        // 940 of 1000 is 94% and is not completed; 950 of 1000, 95%, is.
        repo.saveProgress(p, "VOD", "s:m", 940, 1000)
        assertFalse(repo.progressOf(p, "s:m")!!.completed)
        repo.saveProgress(p, "VOD", "s:m", 950, 1000)
        assertTrue(repo.progressOf(p, "s:m")!!.completed)
        // With a duration of 0 the item is never marked completed, whatever the position.
        repo.saveProgress(p, "VOD", "s:m", 950, 0)
        assertFalse(repo.progressOf(p, "s:m")!!.completed)

        fun ep(id: String, season: Int, n: Int) = EpisodeEntity("s:$id", "s:serie", "s", id, season, n, id)
        // Episodes are inserted out of order; nextEpisode walks by season and then episode number:
        // 1×1 → 1×2 → 2×1 → none.
        db.catalogDao().upsertEpisodes(listOf(ep("21", 2, 1), ep("12", 1, 2), ep("11", 1, 1)))
        assertEquals("s:12", repo.nextEpisode("s:11")?.id)
        assertEquals("s:21", repo.nextEpisode("s:12")?.id)
        assertNull(repo.nextEpisode("s:21"))
    }
}

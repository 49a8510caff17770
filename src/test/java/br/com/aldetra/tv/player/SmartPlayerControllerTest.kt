/*
 * Tests SmartPlayerController wired by hand over an in-memory Room database and an XtreamClient
 * aimed at XtreamStub, with the sync and library layers built on top. Test rows are written
 * straight to the DAOs rather than synced. One test checks the pure orderVariants ranking. The
 * others play through the real player and poll with waitFor, which advances the paused main looper
 * so that queued work runs.
 */
package br.com.aldetra.tv.player

import android.os.Looper
import androidx.media3.common.Player
import androidx.room.Room
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.matcher.RegionalAffiliateRepository
import br.com.aldetra.tv.repository.AdultContentPolicy
import br.com.aldetra.tv.repository.LibraryRepository
import br.com.aldetra.tv.repository.SettingsRepository
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.sync.XmlTvParser
import br.com.aldetra.tv.xtream.XtreamClient
import java.nio.file.Paths
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xtream.XtreamStub

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SmartPlayerControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test gets a new database, server and controller, all released in tearDown.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private val stub = XtreamStub.start(Paths.get("stubs/xtream/data"), 0)
    private lateinit var library: LibraryRepository
    private lateinit var controller: SmartPlayerController

    @Before
    fun setUp() = runBlocking {
        // The password is stored under server id S, the id of the profile inserted next.
        val vault = CredentialVault(app).apply { savePassword("S", "demo") }
        db.serverDao().upsert(ServerProfileEntity("S", "Teste", "http://127.0.0.1:${stub.port()}", "demo", isActive = true))
        val xtream = XtreamClient()
        val normalizer = ChannelNameNormalizer()
        val sync = SyncCoordinator(db, vault, xtream, normalizer, CanonicalCatalogRepository(app), RegionalAffiliateRepository(app, normalizer), XmlTvParser())
        library = LibraryRepository(db, xtream, vault, normalizer, sync, AdultContentPolicy(app, db))
        controller = SmartPlayerController(app, library, SettingsRepository(app), db)
    }

    @After
    fun tearDown() {
        // Playback stops before the player is released, and only then are the server and the
        // database shut down.
        controller.stopPlayback()
        controller.player.release()
        stub.stop()
        db.close()
    }

    /**
     * Every variant belongs to server S and carries the wav container extension, and health
     * defaults to 100.
     */
    private fun variant(id: Long, streamId: String, quality: String?, channel: String = "S:a", codec: String? = null, region: String? = null, health: Int = 100) =
        ChannelVariantEntity(id, channel, "S", streamId, "f$streamId", quality = quality, codec = codec, region = region, containerExtension = "wav", healthScore = health)

    private fun waitFor(condition: () -> Boolean) {
        // Runs at most 600 rounds of 50 ms of looper time, about 30 s, with a short real sleep so
        // background threads can progress.
        repeat(600) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(2)
        }
        // The message includes the controller state to show where it stalled.
        throw AssertionError("timed out: ${controller.state.value}")
    }

    @Test
    fun variantOrderFollowsQualityRegionCodecAndHealth() {
        // Variant 5 (UHD, health 5) and the two regional HD variants (4 in RJ, 6 in SP) test the
        // ranking beyond plain quality.
        val all = listOf(variant(1, "1", "SD"), variant(2, "2", "FHD", codec = "HEVC"), variant(3, "3", "FHD", codec = "H264"),
            variant(4, "4", "HD", region = "RJ"), variant(5, "5", "UHD", health = 5), variant(6, "6", "HD", region = "SP"))
        fun order(q: QualityPreference, c: CodecPreference = CodecPreference.AUTO, region: String? = null, fallback: Boolean = true) =
            orderVariants(all, q, c, region, fallback).map { it.id }
        // With no preferences the FHD pair leads with HEVC before H264, the regionless SD variant
        // precedes the regional ones, and the low-health UHD variant comes last.
        assertEquals(listOf(2L, 3, 1, 4, 6, 5), order(QualityPreference.AUTO))
        // Preferring H264 swaps only the FHD pair.
        assertEquals(listOf(3L, 2, 1, 4, 6, 5), order(QualityPreference.AUTO, CodecPreference.H264))
        // With region SP and no fallback, the SP variant leads and the RJ one is dropped.
        assertEquals(listOf(6L, 2, 3, 1, 5), order(QualityPreference.HD, region = "SP", fallback = false))
        // With fallback the RJ variant returns, placed after the regionless SD one.
        assertEquals(listOf(6L, 2, 3, 1, 4, 5), order(QualityPreference.HD, region = "SP"))
        // Only other regions: they still play without the fallback.
        assertEquals(listOf(4L), orderVariants(all.subList(3, 4), QualityPreference.HD, CodecPreference.AUTO, "SP", false).map { it.id })
    }

    @Test
    fun failsOverToTheNextVariantRecordingHealthAndErrsWhenAllFail() = runBlocking {
        db.channelDao().upsertChannels(listOf(CanonicalChannelEntity("S:a", "S", "a", "Canal A"), CanonicalChannelEntity("S:b", "S", "b", "Canal B")))
        // Channel S:a has an FHD variant on stream 999 and an HD one on 101, and S:b has only 998.
        db.channelDao().upsertVariants(listOf(variant(1, "999", "FHD"), variant(2, "101", "HD"), variant(3, "998", "HD", channel = "S:b")))
        controller.playChannel("S:a")
        waitFor { controller.state.value.isPlaying }
        // Playback settles on 101, so the higher-ranked 999 was tried first and failed, which
        // lowered its health score.
        assertEquals("101", controller.state.value.variant?.streamId)
        assertTrue(db.channelDao().variant(1)!!.healthScore < 100)
        // The channel played is recorded as the profile's last LIVE item.
        assertEquals("S:a", db.userDataDao().lastOfType(library.activeProfileId(), "LIVE")?.itemId)

        controller.playChannel("S:b")
        waitFor { controller.state.value.error != null }
        // With its only variant failing, S:b ends in this error.
        assertEquals("Nenhuma fonte deste canal está funcionando no momento.", controller.state.value.error)
    }

    @Test
    fun vodProgressAndHistorySavedOnStopThenResumed() = runBlocking {
        db.catalogDao().upsertVodItems(listOf(VodItemEntity("S:m", "S", "201", "Fuga no Cerrado", containerExtension = "wav")))
        controller.playVod("S:m", restart = false)
        waitFor { controller.state.value.isPlaying }
        // Paused half way through the stand-in's one-second tone, so the clock cannot end it.
        controller.player.pause()
        controller.player.seekTo(500)
        // Waiting for READY lets the seek finish before playback is stopped.
        waitFor { controller.player.playbackState == Player.STATE_READY }
        controller.stopPlayback()
        val profileId = library.activeProfileId()
        // The save is polled because it may complete after stopPlayback returns.
        waitFor { runBlocking { db.userDataDao().progressOf(profileId, "S:m") } != null }
        val saved = db.userDataDao().progressOf(profileId, "S:m")!!
        // Position and duration are saved in milliseconds.
        assertEquals(500L to 1000L, saved.positionMs to saved.durationMs)
        assertEquals("Fuga no Cerrado", db.userDataDao().lastOfType(profileId, "VOD")?.title)

        // restart = false resumes playback, so it starts at or after the saved 500 ms.
        controller.playVod("S:m", restart = false)
        waitFor { controller.state.value.isPlaying }
        assertTrue(controller.player.currentPosition >= 500)
    }
}

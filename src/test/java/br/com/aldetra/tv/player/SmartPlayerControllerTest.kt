package br.com.aldetra.tv.player

import android.os.Looper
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
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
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

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SmartPlayerControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private lateinit var server: HttpServer
    private lateinit var library: LibraryRepository
    private lateinit var controller: SmartPlayerController

    /** 30 s of silence, 8 kHz mono 16-bit PCM: long enough not to end while the test's clock runs. */
    private val wav = ByteBuffer.allocate(44 + 480000).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + 480000); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
        putInt(8000); putInt(16000); putShort(2); putShort(16); put("data".toByteArray()); putInt(480000)
    }.array()

    @Before
    fun setUp() = runBlocking {
        // Streams whose id starts with "bad" do not exist on this server.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = wav.takeUnless { ex.requestURI.path.contains("/bad") }
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { ex.responseBody.write(it) }
                ex.close()
            }
            start()
        }
        val vault = CredentialVault(app).apply { savePassword("S", "p") }
        db.serverDao().upsert(ServerProfileEntity("S", "Teste", "http://127.0.0.1:${server.address.port}", "u", isActive = true))
        val xtream = XtreamClient()
        val normalizer = ChannelNameNormalizer()
        val sync = SyncCoordinator(db, vault, xtream, normalizer, CanonicalCatalogRepository(app), RegionalAffiliateRepository(app, normalizer), XmlTvParser())
        library = LibraryRepository(db, xtream, vault, normalizer, sync, AdultContentPolicy(app, db))
        controller = SmartPlayerController(app, library, SettingsRepository(app), db)
    }

    @After
    fun tearDown() {
        controller.stopPlayback()
        controller.player.release()
        server.stop(0)
        db.close()
    }

    private fun variant(id: Long, streamId: String, quality: String?, channel: String = "S:a", codec: String? = null, region: String? = null, health: Int = 100) =
        ChannelVariantEntity(id, channel, "S", streamId, streamId, quality = quality, codec = codec, region = region, containerExtension = "wav", healthScore = health)

    private fun waitFor(condition: () -> Boolean) {
        repeat(600) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(2)
        }
        throw AssertionError("timed out: ${controller.state.value}")
    }

    @Test
    fun variantOrderFollowsQualityRegionCodecAndHealth() {
        val all = listOf(variant(1, "1", "SD"), variant(2, "2", "FHD", codec = "HEVC"), variant(3, "3", "Full HD", codec = "H.264"),
            variant(4, "4", "HD", region = "RJ"), variant(5, "5", "4K", health = 5), variant(6, "6", "HD", region = "SP"))
        fun order(q: QualityPreference, c: CodecPreference = CodecPreference.AUTO, region: String? = null, fallback: Boolean = true) =
            orderVariants(all, q, c, region, fallback).map { it.id }
        assertEquals(listOf(2L, 3, 1, 4, 6, 5), order(QualityPreference.AUTO))
        assertEquals(listOf(3L, 2, 1, 4, 6, 5), order(QualityPreference.AUTO, CodecPreference.H264))
        assertEquals(listOf(6L, 2, 3, 1, 5), order(QualityPreference.HD, region = "SP", fallback = false))
        assertEquals(listOf(6L, 2, 3, 1, 4, 5), order(QualityPreference.HD, region = "SP"))
        // Only other regions: they still play without the fallback.
        assertEquals(listOf(4L), orderVariants(all.subList(3, 4), QualityPreference.HD, CodecPreference.AUTO, "SP", false).map { it.id })
    }

    @Test
    fun failsOverToTheNextVariantRecordingHealthAndErrsWhenAllFail() = runBlocking {
        db.channelDao().upsertChannels(listOf(CanonicalChannelEntity("S:a", "S", "a", "Canal A"), CanonicalChannelEntity("S:b", "S", "b", "Canal B")))
        db.channelDao().upsertVariants(listOf(variant(1, "bad1", "FHD"), variant(2, "good", "HD"), variant(3, "bad3", "HD", channel = "S:b")))
        controller.playChannel("S:a")
        waitFor { controller.state.value.isPlaying }
        assertEquals("good", controller.state.value.variant?.streamId)
        assertTrue(db.channelDao().variant(1)!!.healthScore < 100)
        assertEquals("S:a", db.userDataDao().lastOfType(library.activeProfileId(), "LIVE")?.itemId)

        controller.playChannel("S:b")
        waitFor { controller.state.value.error != null }
        assertEquals("Nenhuma fonte deste canal está funcionando no momento.", controller.state.value.error)
    }

    @Test
    fun vodProgressAndHistorySavedOnStopThenResumed() = runBlocking {
        db.catalogDao().upsertVodItems(listOf(VodItemEntity("S:m", "S", "m", "Filme", containerExtension = "wav")))
        controller.playVod("S:m", restart = false)
        waitFor { controller.state.value.isPlaying }
        controller.player.seekTo(1500)
        waitFor { controller.state.value.isPlaying }
        controller.stopPlayback()
        val profileId = library.activeProfileId()
        waitFor { runBlocking { db.userDataDao().progressOf(profileId, "S:m") } != null }
        val saved = db.userDataDao().progressOf(profileId, "S:m")!!
        assertEquals(30000L, saved.durationMs)
        assertTrue(saved.positionMs >= 1500)
        assertEquals("Filme", db.userDataDao().lastOfType(profileId, "VOD")?.title)

        controller.playVod("S:m", restart = false)
        waitFor { controller.state.value.isPlaying }
        assertTrue(controller.player.currentPosition >= saved.positionMs)
    }
}

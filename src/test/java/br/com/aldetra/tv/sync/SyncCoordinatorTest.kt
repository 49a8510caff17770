/*
 * Runs a full SyncCoordinator sync against an XtreamStub HTTP server that serves a temporary copy
 * of stubs/xtream/data, and stores the results in an in-memory Room database. Each test registers
 * server s1, saves its password in the CredentialVault, calls sync, and then reads channels,
 * variants, catalogues, parental blocks, guide entries and server status straight from the DAOs.
 * Because the data is a copy, a test can delete files partway through to make later syncs lose the
 * guide or fail at a chosen step. The stub is stopped and the database closed after each test.
 */
package br.com.aldetra.tv.sync

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ParentalBlockEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.matcher.RegionalAffiliateRepository
import br.com.aldetra.tv.repository.AdultContentPolicy
import br.com.aldetra.tv.sync.SyncCoordinator.Companion.RULE_CATALOG
import br.com.aldetra.tv.sync.SyncCoordinator.Companion.RULE_NAME
import br.com.aldetra.tv.sync.SyncCoordinator.Companion.RULE_REGIONAL
import br.com.aldetra.tv.xtream.XtreamClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xtream.XtreamStub
import java.nio.file.Files
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    /**
     * Each instance copies the sample files into its own directory, so deleting them never touches
     * the shared sample data.
     */
    private val data = Files.createTempDirectory("xtream").also { dir -> Files.list(Paths.get("stubs/xtream/data")).forEach { Files.copy(it, dir.resolve(it.fileName)) } }
    /**
     * Port 0 lets the system choose a free port, which is read back with stub.port().
     */
    private val stub = XtreamStub.start(data, 0)
    private val vault = CredentialVault(app)
    private val normalizer = ChannelNameNormalizer()
    /**
     * The adult-content policy is set after construction, and the adult blocks checked below come
     * from it.
     */
    private val sync = SyncCoordinator(db, vault, XtreamClient(), normalizer, CanonicalCatalogRepository(app), RegionalAffiliateRepository(app, normalizer), XmlTvParser())
        .also { it.adultContentPolicy = AdultContentPolicy(app, db) }

    @After
    fun stop() {
        stub.stop()
        db.close()
    }

    /**
     * Saves the password again before every sync because the sync reads credentials from the
     * vault. Progress reports are discarded.
     */
    private fun syncNow(password: String = "demo") = runBlocking {
        vault.savePassword("s1", password)
        sync.sync("s1") { _, _, _ -> }
    }

    /**
     * Returns the SyncException thrown by a sync that is expected to fail.
     */
    private fun fails(password: String = "demo") = runCatching { syncNow(password) }.exceptionOrNull() as SyncException

    private fun server() = runBlocking { db.serverDao().byId("s1")!! }

    @Test
    fun syncOrganisesChannelsSavesCataloguesBlocksAdultContentAndCoversNowInTheGuide() = runBlocking {
        db.serverDao().upsert(ServerProfileEntity("s1", "Teste", "http://127.0.0.1:${stub.port()}", "demo"))
        val progress = mutableListOf<Triple<String, Int, Int>>()
        vault.savePassword("s1", "demo")
        sync.sync("s1") { message, done, total -> progress += Triple(message, done, total) }
        // Progress counts every step from 0 to 6 out of 6 and ends with the completion message.
        assertEquals(Triple("Sincronização concluída.", 6, 6), progress.last())
        assertEquals((0..6).toList(), progress.map { it.second })

        val channels = db.channelDao().channelsNow("s1")
        // Channel ids are the server id joined to a slug of the name, in the order channelsNow
        // returns them.
        assertEquals(listOf("globo", "sbt", "sportv", "sportv2", "canalcomunitario", "sexyhot", "venus").map { "s1:$it" }, channels.map { it.id })
        assertEquals(listOf("Globo", "SBT", "SporTV", "SporTV 2", "Canal Comunitário", "Sexy Hot", "Venus"), channels.map { it.displayName })
        assertEquals(listOf("s1:sexyhot", "s1:venus"), channels.filter { it.isAdult }.map { it.id })
        val globo = db.channelDao().variants("s1:globo")
        // Globo gets two catalogue variants by quality with no region, then regional variants for
        // SP and RS.
        assertEquals(listOf(Triple("FHD", null, RULE_CATALOG), Triple("HD", null, RULE_CATALOG), Triple("HD", "SP", RULE_REGIONAL), Triple("HD", "RS", RULE_REGIONAL)),
            globo.map { Triple(it.quality, it.region, it.matchRule) })
        assertEquals(listOf("HEVC", null), db.channelDao().variants("s1:sbt").map { it.codec })
        assertEquals(RULE_NAME, db.channelDao().variants("s1:canalcomunitario").single().matchRule)
        assertEquals(4, db.catalogDao().liveCategories("s1").first().size)
        assertEquals(listOf("Casamento em Dobro", "Fuga no Cerrado", "Operação Litoral"), db.catalogDao().vodItems("s1").first().map { it.name })
        assertEquals("Cidade Pequena", db.catalogDao().seriesItems("s1").first().single().name)

        val profile = db.profileDao().allNow().single()
        assertEquals("Perfil padrão", profile.name)
        // The sync writes exactly two blocks for the default profile: adult category s1:4 and the
        // channel s1:sexyhot.
        assertEquals(setOf(ParentalBlockEntity(profile.id, "LIVE_CATEGORY", "s1:4"), ParentalBlockEntity(profile.id, "LIVE", "s1:sexyhot")),
            db.userDataDao().blocks(profile.id).first().toSet())
        val now = System.currentTimeMillis()
        // With a limit of 1 from now, the single entry returned is the programme currently on air,
        // so it started at or before now.
        val onAir = db.epgDao().upcoming("s1", "globo.br", now, 1).single()
        assertTrue(onAir.startUtcMillis <= now)
        assertEquals("Sincronizado", server().status)

        // A block the user lifted stays lifted, and variants keep their ids through the next sync.
        db.userDataDao().unblock(profile.id, "LIVE", "s1:sexyhot")
        // The second sync must neither bring back the lifted block nor replace variant rows, which
        // would change their ids.
        sync.sync("s1") { _, _, _ -> }
        assertFalse(db.userDataDao().isBlocked(profile.id, "LIVE", "s1:sexyhot"))
        assertEquals(globo.map { it.id }, db.channelDao().variants("s1:globo").map { it.id })
    }

    @Test
    fun failuresRecordTheStepAndKeepWhatWasSaved() = runBlocking {
        db.serverDao().upsert(ServerProfileEntity("s1", "Teste", "http://127.0.0.1:${stub.port()}", "demo"))
        syncNow()
        val channels = db.channelDao().channelsNow("s1")
        // These snapshots from the first successful sync are compared against the later, failing
        // runs.
        val programmes = db.epgDao().allFrom("s1", 0)

        // No guide: the sync still ends, channels organised, the old programmes kept, the step noted.
        Files.delete(data.resolve("schedule.tsv"))
        syncNow()
        // Without schedule.tsv, status reads "Sincronizado sem guia", the step is STEP_EPG, and
        // the programme rows stay as they were.
        assertEquals(Triple("Sincronizado sem guia", SyncCoordinator.STEP_EPG, programmes), Triple(server().status, server().lastSyncStep, db.epgDao().allFrom("s1", 0)))

        Files.delete(data.resolve("movies.tsv"))
        // The server's error answer (HTTP 500) reaches the app.
        assertEquals(SyncCoordinator.STEP_MOVIES to "O servidor respondeu com o erro HTTP 500.", fails().let { it.step to it.message })
        // The three films saved by the first sync are still there after the failure.
        assertEquals(3, db.catalogDao().vodItems("s1").first().size)

        val wrong = fails("errada")
        assertEquals(SyncCoordinator.STEP_LOGIN to "Usuário ou senha inválidos", wrong.step to wrong.message)
        stub.stop()
        // With the stub stopped, the connection fails at the login step. The server row records
        // the failure status, the step and a "Não foi possível conectar" error.
        assertEquals(SyncCoordinator.STEP_LOGIN, fails().step)
        assertEquals(Triple("Falha na sincronização", SyncCoordinator.STEP_LOGIN, true), Triple(server().status, server().lastSyncStep, server().lastSyncError!!.startsWith("Não foi possível conectar")))
        // Failed syncs leave the saved channels and films unchanged.
        assertEquals(channels, db.channelDao().channelsNow("s1"))
        assertEquals(3, db.catalogDao().vodItems("s1").first().size)
    }
}

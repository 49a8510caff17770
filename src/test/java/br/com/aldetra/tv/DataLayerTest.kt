/*
 * Covers three stores under a plain Application: the PIN, the technical settings and the server
 * table. Each check reads back through a fresh PinManager, a fresh SettingsRepository or a new
 * query. That shows the value was stored, not just held by one instance.
 */
package br.com.aldetra.tv

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.repository.SettingsRepository
import br.com.aldetra.tv.repository.StartupDestination
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun pinStartsAt1234AndTakesOnlyFourToEightDigits() {
        val pins = PinManager(app)
        assertTrue(pins.hasPin())
        assertTrue(pins.verify("1234"))
        // Three digits, nine digits and a letter are each rejected; any exception counts as a
        // failure.
        for (bad in listOf("123", "123456789", "12a4")) {
            assertTrue(runCatching { pins.setPin(bad) }.isFailure)
        }
        pins.setPin("98765")
        assertFalse(pins.verify("1234"))
        assertTrue(PinManager(app).verify("98765"))
        pins.clear()
        assertFalse(PinManager(app).hasPin())
    }

    @Test
    fun settingsAreSavedAndReadBack() {
        val changed = SettingsRepository(app).technical.value
            .copy(QualityPreference.FHD, codec = CodecPreference.HEVC, startupDestination = StartupDestination.LAST_CHANNEL, circularZapping = false)
        SettingsRepository(app).update(changed)
        assertEquals(changed, SettingsRepository(app).technical.value)
    }

    @Test
    fun onlyOneServerIsActive() = runBlocking {
        // Main-thread queries are allowed because runBlocking runs the DAO calls on the test
        // thread.
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        val dao = db.serverDao()
        dao.upsert(ServerProfileEntity("a", "A", "http://a", "u", isActive = true))
        dao.upsert(ServerProfileEntity("b", "B", "http://b", "u"))
        dao.activate("b")
        // Activating b must also clear a's flag, leaving exactly one active server.
        assertEquals(listOf("b"), dao.allNow().filter { it.isActive }.map { it.id })
        db.close()
    }
}

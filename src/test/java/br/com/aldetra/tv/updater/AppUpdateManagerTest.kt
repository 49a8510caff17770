/*
 * Runs AppUpdateManager against a local UpdateStub that serves a temporary folder holding a
 * manifest and an APK. serve() writes both files, starts the stub on a free port and stores its
 * address as the update base URL before it builds the manager. Each test then calls start(),
 * download() and install() in that order, and await() waits on the manager's state flow between
 * the steps. One case installs a newer required version; the other refuses a download whose hash
 * does not match.
 */
package br.com.aldetra.tv.updater

import android.app.Application
import android.content.Context
import android.content.Intent
import backend.UpdateStub
import br.com.aldetra.tv.BuildConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * A plain Application replaces the app's own Application class for these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateManagerTest {
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * 200 000 bytes cycling through 0..250 (byte 251 is 0 again), so a truncated or reordered
     * download fails the content comparison.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    @After fun stopStub() = UpdateStub.stop()

    private fun serve(manifest: String): AppUpdateManager {
        folder.root.resolve("manifest.json").writeText(manifest)
        folder.root.resolve("aldetra.apk").writeBytes(apk)
        app.getSharedPreferences("aldetra_settings", Context.MODE_PRIVATE).edit()
            .putString(AppUpdateManager.SETTING_BASE_URL, "http://127.0.0.1:${UpdateStub.start(folder.root.toPath(), 0)}").commit()
        return AppUpdateManager(app)
    }

    /**
     * first(done) suspends until a state matches; after 20 s withTimeoutOrNull gives null and the
     * test fails with the last state seen.
     */
    private fun AppUpdateManager.await(done: (UpdateState) -> Boolean) = runBlocking { withTimeoutOrNull(20_000) { state.first(done) } ?: error("stuck: " + state.value) }

    @Test
    fun aRequiredNewerVersionIsDownloadedAndHandedToTheInstaller() {
        // A version code one above the build's makes the update newer, and required is set.
        val manager = serve("""{"versionCode": ${BuildConfig.VERSION_CODE + 1}, "versionName": "9.9.9", "required": true, "notes": "Correções", "url": "aldetra.apk"}""")
        manager.start()
        val checked = manager.await { !it.checking && it.latestVersion != null }
        assertTrue(checked.required && checked.updateAvailable)
        assertEquals("9.9.9", checked.latestVersion)

        manager.download()
        val downloaded = manager.await { it.downloadedFile != null || it.error != null }
        val file = File(downloaded.downloadedFile!!)
        // The APK is stored under the cache directory's updates folder.
        assertEquals(File(app.cacheDir, "updates"), file.parentFile)
        assertTrue(file.readBytes().contentEquals(apk))

        manager.install()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Handed over as a content Uri built from the file's name, not as a file path.
        assertEquals("content://br.com.aldetra.tv.updates/updates/${file.name}", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets a read grant for that content Uri.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aDownloadThatDoesNotMatchTheManifestHashIsNotInstalled() {
        // minSupportedVersionCode equals the current build, so the update is offered but not
        // required; the served APK does not match the given sha256.
        val manager = serve("""{"versionCode": ${BuildConfig.VERSION_CODE + 1}, "minSupportedVersionCode": ${BuildConfig.VERSION_CODE}, "url": "aldetra.apk", "sha256": "00ff"}""")
        manager.start()
        val checked = manager.await { !it.checking && it.latestVersion != null }
        assertTrue(checked.updateAvailable)
        assertFalse(checked.required)

        manager.download()
        val failed = manager.await { it.downloadedFile != null || it.error != null }
        assertNull(failed.downloadedFile)
        // The mismatched download must not be left in the updates folder.
        assertTrue(File(app.cacheDir, "updates").listFiles()!!.isEmpty())
        manager.install()
        // With no downloaded file, install() starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

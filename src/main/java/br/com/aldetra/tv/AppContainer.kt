/*
 * Builds the app's shared services once and exposes them as read-only properties. Properties are
 * set up top to bottom, so each service is created after the services it is given. Sync receives
 * the database, vault, Xtream client, normalizer and both catalogs, and library then receives
 * sync. Only the player is deferred until it is first read.
 */
package br.com.aldetra.tv

import android.app.Application
import android.content.Context
import android.util.Log
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.licensing.LicenseManager
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.matcher.RegionalAffiliateRepository
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.repository.AdultContentPolicy
import br.com.aldetra.tv.repository.LibraryRepository
import br.com.aldetra.tv.repository.SettingsRepository
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.sync.XmlTvParser
import br.com.aldetra.tv.updater.AppUpdateManager
import br.com.aldetra.tv.xtream.XtreamClient
import kotlin.LazyThreadSafetyMode

class AppContainer(app: Application) {
    val database = AppDatabase.create(app)
    val vault = CredentialVault(app)
    val pinManager = PinManager(app)
    val xtream = XtreamClient()
    val normalizer = ChannelNameNormalizer()
    val catalog = CanonicalCatalogRepository(app)
    val regionalCatalog = RegionalAffiliateRepository(app, normalizer)
    val settings = SettingsRepository(app)
    val licensing = LicenseManager(app)
    val updates = AppUpdateManager(app)
    val adultContentPolicy = AdultContentPolicy(app, database)
    /**
     * Keep this after its inputs: Kotlin runs property initializers in declaration order, so
     * moving it above database or catalog would pass null into the constructor.
     */
    val sync = SyncCoordinator(database, vault, xtream, normalizer, catalog, regionalCatalog, XmlTvParser())
    val library = LibraryRepository(database, xtream, vault, normalizer, sync, adultContentPolicy)

    // The player is built on first access only.
    private val playerDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The marks before and after construction bracket it, so a failure inside the constructor
        // leaves the first mark without the second.
        CrashDiagnostics.mark(app, "Creating SmartPlayerController")
        SmartPlayerController(app, library, settings, database).also {
            CrashDiagnostics.mark(app, "SmartPlayerController created")
        }
    }
    val player: SmartPlayerController
        get() = playerDelegate.value

    fun stopPlayerForBackgroundIfInitialized() {
        // Checking isInitialized first keeps a background stop from building a player that was
        // never used. Any Throwable from stopping is logged and swallowed, so lifecycle callbacks
        // carry on.
        if (playerDelegate.isInitialized()) {
            try {
                playerDelegate.value.stopForBackground()
            } catch (error: Throwable) {
                Log.e("AldeTra", "Unable to stop player", error)
            }
        }
    }
}

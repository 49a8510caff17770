/*
 * Puts the TV app behind update and license checks, then hosts the navigation graph for licensed
 * use. SmartIPTVApp collects licensing, update and technical-settings state from the container and
 * starts the licensing and update services once. It then shows one screen by priority: mandatory
 * update, license check in progress, licensed content, or the blocked screen. LicensedAppContent
 * builds one AppViewModel and passes that same instance and NavController to every route, so all
 * screens share one model's state.
 */
package br.com.aldetra.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import br.com.aldetra.tv.AppContainer
import br.com.aldetra.tv.licensing.LicenseCode
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.screens.*

@Composable
fun SmartIPTVApp(container: AppContainer) {
    val licenseState by container.licensing.state.collectAsStateWithLifecycle()
    val updateState by container.updates.state.collectAsStateWithLifecycle()
    // The value stays null until settings emit their first value, so the `== true` check below
    // hides the optional update notice until then. Keying on container.settings restarts
    // collection if that object changes.
    val technicalSettings by produceState<TechnicalSettings?>(initialValue = null, container.settings) {
        container.settings.technical.collect { value = it }
    }

    // Both calls run in order in one coroutine. If licensing.start suspends, updates.start waits
    // until it returns.
    LaunchedEffect(Unit) {
        container.licensing.start()
        container.updates.start()
    }

    when {
        // This branch is checked first, so a required update blocks the app even when the license
        // is valid. Both flags must be true. A required update that is not available falls through
        // to the license branches.
        updateState.required && updateState.updateAvailable -> {
            MandatoryUpdateScreen(container.updates, updateState)
        }
        // The CHECKING test comes before allowsUsage, so nothing licensed is composed while
        // validation is still running.
        licenseState.code == LicenseCode.CHECKING -> LoadingState("Validando licença...")
        licenseState.allowsUsage -> {
            // Box stacks its children in order, so the trial notice and the optional update notice
            // draw on top of the app content.
            Box(contentAlignment = Alignment.TopStart) {
                LicensedAppContent(container)
                TrialStartupNotice(licenseState)
                if (technicalSettings?.showOptionalUpdatesAutomatically == true) {
                    OptionalUpdateNotice(container.updates, updateState)
                }
            }
        }
        else -> LicenseBlockedScreen(licenseState, onRetry = { container.licensing.refreshNow() })
    }
}

@Composable
internal fun LicensedAppContent(container: AppContainer) {
    val navController = rememberNavController()
    // A new factory is built on every recomposition. viewModel() only uses it when no AppViewModel
    // exists yet for this owner, and later calls return the stored instance.
    val factory = AppViewModelFactory(container)
    val owner = LocalViewModelStoreOwner.current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // This reuses the owner's default creation extras when it has them. Otherwise the factory gets
    // empty extras.
    val extras = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
    val model: AppViewModel = viewModel(viewModelStoreOwner = owner, factory = factory, extras = extras)

    // Navigation always starts at "bootstrap". The routes below are plain strings, so callers must
    // build matching paths.
    NavHost(navController = navController, startDestination = "bootstrap") {
        composable("bootstrap") {
            BootstrapScreen(model, navController)
        }
        composable("servers") {
            ServerListScreen(model, navController)
        }
        composable("region/{serverId}") {
            // A missing serverId becomes an empty string, not null, so the screen must handle "".
            RegionScreen(model, navController, it.arguments?.getString("serverId").orEmpty())
        }
        composable("sync/{serverId}") {
            SyncScreen(model, navController, it.arguments?.getString("serverId").orEmpty())
        }
        composable("profile-select") {
            ProfileSelectScreen(model, navController)
        }
        composable("home") { HomeScreen(model, navController) }
        composable("live") { LiveScreen(viewModel = model, navController = navController) }
        composable("player/{channelId}") {
            // categoryKey is null on this route. The route below passes the category so the player
            // can use it.
            LivePlayerScreen(viewModel = model, navController = navController, channelId = it.arguments?.getString("channelId").orEmpty(), categoryKey = null)
        }
        composable("player/{channelId}/category/{categoryKey}") {
            LivePlayerScreen(
                viewModel = model,
                navController = navController,
                channelId = it.arguments?.getString("channelId").orEmpty(),
                categoryKey = it.arguments?.getString("categoryKey")
            )
        }
        composable("guide") { GuideScreen(viewModel = model, navController = navController) }
        composable("movies") { MoviesScreen(viewModel = model, navController = navController) }
        composable("movie/{itemId}") {
            MovieDetailScreen(viewModel = model, navController = navController, itemId = it.arguments?.getString("itemId").orEmpty())
        }
        // restart is an optional query argument. toBoolean gives true only for "true" in any case,
        // so a missing or other value falls back to false. For example, "vod-player/42" plays with
        // restart = false.
        composable("vod-player/{itemId}?restart={restart}") {
            VodPlayerScreen(
                viewModel = model,
                navController = navController,
                itemId = it.arguments?.getString("itemId").orEmpty(),
                restart = it.arguments?.getString("restart")?.toBoolean() ?: false
            )
        }
        composable("series") { SeriesScreen(viewModel = model, navController = navController) }
        composable("series-detail/{itemId}") {
            SeriesDetailScreen(viewModel = model, navController = navController, itemId = it.arguments?.getString("itemId").orEmpty())
        }
        composable("episode-player/{itemId}") {
            EpisodePlayerScreen(viewModel = model, navController = navController, itemId = it.arguments?.getString("itemId").orEmpty())
        }
        composable("favorites") { FavoritesScreen(viewModel = model, navController = navController) }
        composable("search") { SearchScreen(viewModel = model, navController = navController) }
        composable("settings") { SettingsScreen(model, navController) }
        composable("channel-editor/{channelId}") {
            ChannelEditorScreen(viewModel = model, navController = navController, channelId = it.arguments?.getString("channelId").orEmpty())
        }
        composable("merge/{channelId}") {
            MergeChannelsScreen(viewModel = model, navController = navController, channelId = it.arguments?.getString("channelId").orEmpty())
        }
        composable("variant-test/{variantId}") {
            // A missing or non-numeric variantId becomes 0L. For example, "variant-test/abc" opens
            // the screen with variantId 0.
            VariantTestScreen(viewModel = model, navController = navController, variantId = it.arguments?.getString("variantId")?.toLongOrNull() ?: 0L)
        }
        composable("variant-move/{variantId}") {
            VariantMoveScreen(viewModel = model, navController = navController, variantId = it.arguments?.getString("variantId")?.toLongOrNull() ?: 0L)
        }
        composable("diagnostics") { ServerDiagnosticsScreen(viewModel = model, navController = navController) }
        composable("epg-diagnostics") { EpgDiagnosticsScreen(viewModel = model, navController = navController) }
        composable("mapping-diagnostics") { MappingDiagnosticsScreen(viewModel = model, navController = navController) }
        composable("profiles") { ProfilesScreen(model, navController) }
        composable("categories") { CategoriesScreen(model, navController) }
        // Both path arguments are passed by position as type then categoryId, and each defaults to
        // "" if absent.
        composable("category-editor/{type}/{categoryId}") {
            CategoryEditorScreen(
                model,
                navController,
                it.arguments?.getString("type").orEmpty(),
                it.arguments?.getString("categoryId").orEmpty()
            )
        }
        composable("adult-content") { AdultContentScreen(model, navController) }
    }
}

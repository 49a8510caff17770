/*
 * Keeps the user's technical playback and interface settings in app-private SharedPreferences and
 * publishes them as a StateFlow. The flow is seeded once from the stored values when the
 * repository is built. update writes every field and then publishes the new object, so collectors
 * see the change at once. A key that is missing, or holds a name that no enum constant has, falls
 * back to the data class default.
 */
package br.com.aldetra.tv.repository

import android.app.Application
import android.content.Context
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.QualityPreference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stored by constant name, so renaming a constant makes an existing stored value fall back to
 * HOME.
 */
enum class StartupDestination { HOME, LIVE, LAST_CHANNEL }

/** preferredQuality stays the first parameter: copy(quality) is called positionally. */
data class TechnicalSettings(
    val preferredQuality: QualityPreference = QualityPreference.AUTO,
    val codec: CodecPreference = CodecPreference.AUTO,
    val startupDestination: StartupDestination = StartupDestination.HOME,
    val showOptionalUpdatesAutomatically: Boolean = true,
    val hideBlockedContent: Boolean = false,
    val allowRegionalFallback: Boolean = true,
    val autoFailover: Boolean = true,
    val autoUpgrade: Boolean = true,
    val manualQualityCanDowngrade: Boolean = false,
    val circularZapping: Boolean = true,
    val showQuality: Boolean = true,
    val autoplayNextEpisode: Boolean = true,
)

/** The user's technical settings, kept in app-private preferences. */
class SettingsRepository(app: Application) {
    private val prefs = app.getSharedPreferences("aldetra_settings", Context.MODE_PRIVATE)
    /**
     * Declared after prefs because read() runs during property initialisation and needs prefs to
     * be set already; swapping the two lines would make read() see an uninitialised field.
     */
    private val state = MutableStateFlow(read())

    val technical: StateFlow<TechnicalSettings> = state.asStateFlow()

    /**
     * apply() commits to disk in the background, but state is set right away, so the flow reflects
     * the new settings before the write finishes. StateFlow skips a value that equals the current
     * one, so saving identical settings writes the keys but notifies no collector.
     */
    fun update(settings: TechnicalSettings) {
        prefs.edit()
            .putString("preferredQuality", settings.preferredQuality.name)
            .putString("codec", settings.codec.name)
            .putString("startupDestination", settings.startupDestination.name)
            .putBoolean("showOptionalUpdatesAutomatically", settings.showOptionalUpdatesAutomatically)
            .putBoolean("hideBlockedContent", settings.hideBlockedContent)
            .putBoolean("allowRegionalFallback", settings.allowRegionalFallback)
            .putBoolean("autoFailover", settings.autoFailover)
            .putBoolean("autoUpgrade", settings.autoUpgrade)
            .putBoolean("manualQualityCanDowngrade", settings.manualQualityCanDowngrade)
            .putBoolean("circularZapping", settings.circularZapping)
            .putBoolean("showQuality", settings.showQuality)
            .putBoolean("autoplayNextEpisode", settings.autoplayNextEpisode)
            .apply()
        state.value = settings
    }

    /**
     * Each getter's default is the matching field of a fresh TechnicalSettings, so on first launch
     * the result equals TechnicalSettings().
     */
    private fun read(): TechnicalSettings {
        val d = TechnicalSettings()
        return TechnicalSettings(
            preferredQuality = enumOr(prefs.getString("preferredQuality", null), d.preferredQuality),
            codec = enumOr(prefs.getString("codec", null), d.codec),
            startupDestination = enumOr(prefs.getString("startupDestination", null), d.startupDestination),
            showOptionalUpdatesAutomatically = prefs.getBoolean("showOptionalUpdatesAutomatically", d.showOptionalUpdatesAutomatically),
            hideBlockedContent = prefs.getBoolean("hideBlockedContent", d.hideBlockedContent),
            allowRegionalFallback = prefs.getBoolean("allowRegionalFallback", d.allowRegionalFallback),
            autoFailover = prefs.getBoolean("autoFailover", d.autoFailover),
            autoUpgrade = prefs.getBoolean("autoUpgrade", d.autoUpgrade),
            manualQualityCanDowngrade = prefs.getBoolean("manualQualityCanDowngrade", d.manualQualityCanDowngrade),
            circularZapping = prefs.getBoolean("circularZapping", d.circularZapping),
            showQuality = prefs.getBoolean("showQuality", d.showQuality),
            autoplayNextEpisode = prefs.getBoolean("autoplayNextEpisode", d.autoplayNextEpisode),
        )
    }

    /**
     * Matches the stored string against constant names exactly. Null, or a name that no longer
     * exists in E, returns default.
     */
    private inline fun <reified E : Enum<E>> enumOr(name: String?, default: E): E =
        enumValues<E>().firstOrNull { it.name == name } ?: default
}

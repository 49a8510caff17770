package br.com.aldetra.tv.player

import android.app.Application
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.repository.LibraryRepository
import br.com.aldetra.tv.repository.SettingsRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What the player screens show. `ended` tells a VOD/episode screen that the item played to its end. */
data class SmartPlayerState(
    val channelId: String? = null,
    val itemId: String? = null,
    val title: String? = null,
    val variant: ChannelVariantEntity? = null,
    val quality: String? = null,
    val codec: String? = null,
    val isBuffering: Boolean = false,
    val isPlaying: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val ended: Boolean = false,
)

/**
 * One media3 ExoPlayer for live channels, movies and episodes. Live channels play the variant the
 * settings prefer and fail over to the next one; movies and episodes resume and save their progress.
 * Every call is made on the main thread, where the player and its callbacks live.
 */
class SmartPlayerController(
    private val app: Application,
    private val library: LibraryRepository,
    private val settings: SettingsRepository,
    private val database: AppDatabase,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(SmartPlayerState())
    val state: StateFlow<SmartPlayerState> = mutableState.asStateFlow()

    private var exo: ExoPlayer? = null

    /** Built on first use, on the main looper; the screens show it through AndroidView(PlayerView). */
    val player: Player
        get() = exoPlayer()

    /** What is loaded now: type LIVE, VOD or EPISODE, the item and the profile it is saved for. */
    private class Media(val type: String, val id: String, val profileId: String)

    private var media: Media? = null
    private var candidates: List<ChannelVariantEntity> = emptyList()
    private val failedVariants = mutableSetOf<Long>()
    private var manualChoice = false
    private var variantStarted = false
    private var loadJob: Job? = null
    private var tickJob: Job? = null
    private var upgradeJob: Job? = null

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            mutableState.update { it.copy(isBuffering = playbackState == Player.STATE_BUFFERING) }
            when (playbackState) {
                Player.STATE_READY -> onReady()
                Player.STATE_BUFFERING -> upgradeJob?.cancel()
                Player.STATE_ENDED -> onEnded()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            mutableState.update { it.copy(isPlaying = isPlaying) }
        }

        override fun onPlayerError(error: PlaybackException) = onFailure(error)
    }

    private fun exoPlayer(): ExoPlayer = exo ?: ExoPlayer.Builder(app).setLooper(Looper.getMainLooper()).build().also {
        it.addListener(listener)
        exo = it
    }

    /** Plays a logical channel; an explicit quality or variant is a manual choice. */
    fun playChannel(channelId: String, quality: QualityPreference? = null, variantId: Long? = null) {
        begin(SmartPlayerState(channelId = channelId, isBuffering = true)) {
            val channel = library.channel(channelId) ?: return@begin fail("Canal não encontrado.")
            val profileId = library.activeProfileId()
            val custom = library.channelCustomizations(profileId).first().firstOrNull { it.logicalChannelId == channelId }
            val region = custom?.regionOverride ?: database.serverDao().byId(channel.serverId)?.preferredRegion
            val technical = settings.technical.value
            val variants = library.variants(channelId)
            val chosen = variants.firstOrNull { it.id == variantId }
            val wanted = quality ?: chosen?.let { v -> QualityPreference.entries.firstOrNull { qualityRank(v.quality) == it.ordinal } }
            val ordered = orderVariants(variants, wanted ?: technical.preferredQuality, technical.codec, region, technical.allowRegionalFallback)
            var list = listOfNotNull(chosen) + ordered.filter { it.id != chosen?.id }
            manualChoice = chosen != null || (quality != null && quality != QualityPreference.AUTO)
            if (manualChoice && !technical.manualQualityCanDowngrade) {
                // A manual choice never falls below the quality it started with.
                val floor = qualityRank(list.firstOrNull()?.quality)
                list = list.filter { qualityRank(it.quality) <= floor }
            }
            candidates = list
            failedVariants.clear()
            media = Media(LIVE, channelId, profileId)
            mutableState.update { it.copy(title = custom?.customName ?: channel.displayName) }
            library.recordHistory(profileId, LIVE, channelId, channel.displayName, channel.logoUrl)
            val first = list.firstOrNull() ?: return@begin fail("Nenhuma fonte disponível para este canal.")
            playVariant(first, null)
        }
    }

    fun selectVariant(variantId: Long) {
        state.value.channelId?.let { playChannel(it, variantId = variantId) }
    }

    fun selectQuality(quality: QualityPreference) {
        state.value.channelId?.let { playChannel(it, quality = quality) }
    }

    fun playVod(itemId: String, restart: Boolean) {
        begin(SmartPlayerState(itemId = itemId, isBuffering = true)) {
            val item = library.movie(itemId) ?: return@begin fail("Filme não encontrado.")
            playItem(VOD, itemId, item.name, item.streamIcon, restart) { library.vodUrl(item) }
        }
    }

    fun playEpisode(episodeId: String, restart: Boolean = false) {
        begin(SmartPlayerState(itemId = episodeId, isBuffering = true)) {
            val episode = library.episode(episodeId) ?: return@begin fail("Episódio não encontrado.")
            val series = library.seriesItem(episode.seriesId)
            val title = listOfNotNull(series?.name, "T${episode.seasonNumber}E${episode.episodeNumber}", episode.title.ifBlank { null })
                .joinToString(" · ")
            playItem(EPISODE, episodeId, title, episode.imageUrl ?: series?.cover, restart) { library.episodeUrl(episode) }
        }
    }

    /** Saves the progress, stops and clears the media. */
    fun stopPlayback() {
        loadJob?.cancel()
        upgradeJob?.cancel()
        tickJob?.cancel()
        saveProgress()
        media = null
        exo?.run {
            stop()
            clearMediaItems()
        }
        mutableState.value = SmartPlayerState()
    }

    /** Called from lifecycle callbacks: the same as stopPlayback, and it never throws. */
    fun stopForBackground() {
        try {
            stopPlayback()
        } catch (error: Throwable) {
            Log.e(TAG, "Unable to stop playback", error)
        }
    }

    private suspend fun playItem(type: String, id: String, title: String, image: String?, restart: Boolean, url: suspend () -> String) {
        val profileId = library.activeProfileId()
        val saved = if (restart) null else library.progressOf(profileId, id)?.takeIf { !it.completed }
        media = Media(type, id, profileId)
        mutableState.update { it.copy(title = title) }
        library.recordHistory(profileId, type, id, title, image)
        load(url(), saved?.positionMs ?: 0)
    }

    /** Stops what plays, saving its progress, then runs [start] with [initial] as the new state. */
    private fun begin(initial: SmartPlayerState, start: suspend () -> Unit) {
        loadJob?.cancel()
        upgradeJob?.cancel()
        saveProgress()
        media = null
        exo?.stop()
        mutableState.value = initial
        loadJob = scope.launch { guarded(start) }
    }

    private suspend fun guarded(block: suspend () -> Unit) {
        try {
            block()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Exception) {
            Log.e(TAG, "Unable to start playback", error)
            fail("Não foi possível iniciar a reprodução: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    private suspend fun playVariant(variant: ChannelVariantEntity, message: String?) {
        val url = library.liveUrl(variant)
        mutableState.update {
            it.copy(variant = variant, quality = variant.quality, codec = variant.codec, error = null, message = message, isBuffering = true)
        }
        variantStarted = false
        load(url, 0)
    }

    private fun load(url: String, startMs: Long) {
        exoPlayer().run {
            setMediaItem(MediaItem.fromUri(url), startMs)
            prepare()
            playWhenReady = true
        }
        if (tickJob?.isActive != true) tickJob = scope.launch { tick() }
    }

    /** Updates position and duration every second and saves the progress every PROGRESS_SAVE_SECONDS. */
    private suspend fun tick() {
        var seconds = 0
        while (true) {
            delay(1_000)
            val p = exo ?: continue
            mutableState.update { it.copy(positionMs = p.currentPosition.coerceAtLeast(0), durationMs = p.duration.takeIf { d -> d != C.TIME_UNSET } ?: 0) }
            if (++seconds % PROGRESS_SAVE_SECONDS == 0 && p.isPlaying) saveProgress()
        }
    }

    private fun saveProgress() {
        val m = media?.takeIf { it.type != LIVE } ?: return
        val p = exo ?: return
        val duration = p.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: return
        val position = if (p.playbackState == Player.STATE_ENDED) duration else p.currentPosition.coerceIn(0, duration)
        background { library.saveProgress(m.profileId, m.type, m.id, position, duration) }
    }

    private fun onReady() {
        val variant = state.value.variant
        if (media?.type != LIVE || variant == null) return
        if (!variantStarted) {
            variantStarted = true
            if (variant.healthScore < 100) recordHealth(variant, minOf(100, variant.healthScore + HEALTH_RECOVERY), failed = false)
        }
        // Back to the preferred variant once this fallback has played without a stall for a while.
        val preferred = candidates.firstOrNull()
        upgradeJob?.cancel()
        if (manualChoice || preferred == null || preferred.id == variant.id || !settings.technical.value.autoUpgrade) return
        upgradeJob = scope.launch {
            delay(UPGRADE_AFTER_MS)
            val target = candidates.first()
            if (target.healthScore >= LOW_HEALTH && exo?.isPlaying == true) {
                failedVariants.clear()
                guarded { playVariant(target, "Voltando para a fonte preferida.") }
            }
        }
    }

    private fun onEnded() {
        if (media?.type == LIVE) return
        saveProgress()
        mutableState.update { it.copy(ended = true, isPlaying = false) }
    }

    private fun onFailure(error: PlaybackException) {
        upgradeJob?.cancel()
        val m = media ?: return
        val player = exo ?: return
        val variant = state.value.variant
        if (m.type == LIVE && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition()
            player.prepare()
            return
        }
        if (m.type != LIVE || variant == null) return fail("Não foi possível reproduzir este conteúdo (${error.errorCodeName}).")
        recordHealth(variant, maxOf(0, variant.healthScore - FAILURE_PENALTY), failed = true)
        failedVariants += variant.id
        val next = candidates.firstOrNull { it.id !in failedVariants }
        when {
            !settings.technical.value.autoFailover -> fail("A fonte ${sourceName(variant)} falhou (${error.errorCodeName}).")
            next == null -> fail("Nenhuma fonte deste canal está funcionando no momento.")
            else -> loadJob = scope.launch {
                guarded { playVariant(next, "A fonte ${sourceName(variant)} falhou; usando ${sourceName(next)}.") }
            }
        }
    }

    private fun recordHealth(variant: ChannelVariantEntity, score: Int, failed: Boolean) {
        val updated = variant.copy(healthScore = score)
        candidates = candidates.map { if (it.id == variant.id) updated else it }
        mutableState.update { if (it.variant?.id == variant.id) it.copy(variant = updated) else it }
        background { library.setVariantHealth(variant.id, score, failed) }
    }

    /** Writes that must not touch what the screen shows: a failure is only logged. */
    private fun background(write: suspend () -> Unit) {
        scope.launch {
            try {
                write()
            } catch (error: Exception) {
                Log.e(TAG, "Unable to save playback data", error)
            }
        }
    }

    private fun fail(message: String) {
        mutableState.update { it.copy(error = message, isBuffering = false, isPlaying = false) }
    }

    private fun sourceName(variant: ChannelVariantEntity) = variant.sourceName.ifBlank { "Fonte ${variant.streamId}" }

    private companion object {
        const val TAG = "AldeTra"
        const val LIVE = "LIVE"
        const val VOD = "VOD"
        const val EPISODE = "EPISODE"
        const val PROGRESS_SAVE_SECONDS = 10
        const val UPGRADE_AFTER_MS = 60_000L
        const val FAILURE_PENALTY = 30
        const val HEALTH_RECOVERY = 10
    }
}

/** Below this health score a variant is tried only after the others. */
internal const val LOW_HEALTH = 20

/** UHD 1 … SD 4 (the QualityPreference order, lower is better); a quality the sync did not tell ranks after SD. */
internal fun qualityRank(quality: String?): Int =
    QualityPreference.entries.firstOrNull { it != QualityPreference.AUTO && it.name == quality }?.ordinal ?: QualityPreference.entries.size

/**
 * The order in which a channel's variants are tried. Region first: the chosen region (server or
 * channel override), then national variants (no region), then other regions, which are left out when
 * regional fallback is off unless nothing else exists. Then the quality nearest the preferred one
 * (AUTO: the best; on a tie the better one), then the preferred codec. Variants with a very low
 * health score go last.
 */
internal fun orderVariants(
    variants: List<ChannelVariantEntity>,
    quality: QualityPreference,
    codec: CodecPreference,
    region: String?,
    allowRegionalFallback: Boolean,
): List<ChannelVariantEntity> {
    fun regionGroup(v: ChannelVariantEntity) = when {
        v.region.isNullOrBlank() -> if (region == null) 0 else 1
        v.region.equals(region, ignoreCase = true) -> 0
        else -> 2
    }
    val own = variants.filter { region == null || regionGroup(it) < 2 }
    val usable = if (allowRegionalFallback || own.isEmpty()) variants else own
    val wanted = if (quality == QualityPreference.AUTO) QualityPreference.UHD.ordinal else quality.ordinal
    return usable.sortedWith(
        compareBy<ChannelVariantEntity>(
            { it.healthScore < LOW_HEALTH },
            { regionGroup(it) },
            { (qualityRank(it.quality) - wanted).let { d -> kotlin.math.abs(d) * 2 + if (d > 0) 1 else 0 } },
            { codec != CodecPreference.AUTO && !codec.name.equals(it.codec, ignoreCase = true) },
        ),
    )
}

/*
 * Runs one full catalogue sync of a server in a fixed order: login, categories, live channels,
 * movies, series, then the programme guide, reporting progress as done out of TOTAL. Each kind of
 * data is replaced for this server only, inside its own Room transaction, right after its download
 * succeeds. Live streams pass through organize, which groups them into logical channels and
 * carries over variant ids, health and hand-made placements from the previous sync. When an adult
 * content policy is set, adult categories and channels are flagged and passed to it for blocking.
 * The result is written to the server row by record. Any failure except cancellation becomes a
 * SyncException that names the failed step, while a failing guide still ends as a success.
 */
package br.com.aldetra.tv.sync

import androidx.room.withTransaction
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.CatalogChannel
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.matcher.RegionalAffiliateRepository
import br.com.aldetra.tv.repository.AdultContentPolicy
import br.com.aldetra.tv.xtream.XtreamAccount
import br.com.aldetra.tv.xtream.XtreamCategory
import br.com.aldetra.tv.xtream.XtreamClient
import br.com.aldetra.tv.xtream.XtreamLiveStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** A failed sync: [step] is the step that failed, the message the technical error. */
class SyncException(val step: String, message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * One sync of a server: categories, live channels (organised into logical channels with their
 * variants), movies, series and the EPG. Each table is replaced only once its own download has
 * succeeded, so a failing sync keeps what the previous one saved.
 */
class SyncCoordinator(
    private val database: AppDatabase,
    private val vault: CredentialVault,
    private val xtream: XtreamClient,
    private val normalizer: ChannelNameNormalizer,
    private val catalog: CanonicalCatalogRepository,
    private val regionalCatalog: RegionalAffiliateRepository,
    private val xmlTvParser: XmlTvParser,
) {
    /** Set by LibraryRepository, which AppContainer gives the policy; while null, nothing is detected as adult. */
    var adultContentPolicy: AdultContentPolicy? = null

    /**
     * Progress runs 0 to 5 as each step starts, then TOTAL of TOTAL at the end. For example, the
     * movies step reports 3 of 6. The server row must exist. A missing vault password is sent as
     * an empty string.
     */
    suspend fun sync(serverId: String, onProgress: (message: String, done: Int, total: Int) -> Unit) {
        val server = database.serverDao().byId(serverId) ?: throw SyncException(STEP_LOGIN, "Servidor não encontrado.")
        val account = XtreamAccount(server.baseUrl, server.username, vault.password(serverId).orEmpty())
        // Read once into a local val so the null checks below can smart-cast it.
        val policy = adultContentPolicy
        // Updated by begin, so the catch block knows which step was running when an exception
        // came.
        var step = STEP_LOGIN
        // Checks for cancellation before each step, so a cancelled job stops between steps and
        // does not start a new download.
        suspend fun begin(name: String, message: String, done: Int) {
            currentCoroutineContext().ensureActive()
            step = name
            onProgress(message, done, TOTAL)
        }
        val cat = database.catalogDao()
        try {
            begin(STEP_LOGIN, "Conectando ao servidor...", 0)
            xtream.login(account)

            begin(STEP_CATEGORIES, "Baixando categorias...", 1)
            val liveCategories = xtream.liveCategories(account)
            // Delete and insert share a transaction, so readers never see this server's categories
            // half replaced. The list index is saved as the sort order, keeping the server's
            // order.
            database.withTransaction {
                cat.deleteLiveCategories(serverId)
                cat.upsertLiveCategories(liveCategories.mapIndexed { i, c -> RawLiveCategoryEntity(serverId, c.id, c.name, i) })
            }
            val vodCategories = xtream.vodCategories(account)
            database.withTransaction {
                cat.deleteVodCategories(serverId)
                cat.upsertVodCategories(vodCategories.mapIndexed { i, c -> VodCategoryEntity(serverId, c.id, c.name, i) })
            }
            val seriesCategories = xtream.seriesCategories(account)
            database.withTransaction {
                cat.deleteSeriesCategories(serverId)
                cat.upsertSeriesCategories(seriesCategories.mapIndexed { i, c -> SeriesCategoryEntity(serverId, c.id, c.name, i) })
            }
            // With no policy, the comparison null == true is false, so the set is empty and
            // nothing is blocked.
            fun adult(categories: List<XtreamCategory>) = categories.filter { policy?.isAdult(it.name) == true }.map { it.id }.toSet()
            val adultLive = adult(liveCategories)
            policy?.blockOnFirstDetection(
                adultLive.map { "LIVE_CATEGORY" to "$serverId:$it" } + adult(vodCategories).map { "VOD_CATEGORY" to "$serverId:$it" } +
                    adult(seriesCategories).map { "SERIES_CATEGORY" to "$serverId:$it" },
            )

            begin(STEP_CHANNELS, "Baixando e organizando canais...", 2)
            val streams = xtream.liveStreams(account)
            // Runs before the deletes below, because organize reads the previous variants and
            // channels from the database.
            val (channels, variants) = organize(serverId, streams, adultLive)
            // Channels are inserted before the variants that refer to them through
            // logicalChannelId.
            database.withTransaction {
                database.channelDao().deleteVariants(serverId)
                database.channelDao().deleteChannels(serverId)
                database.channelDao().upsertChannels(channels)
                database.channelDao().upsertVariants(variants)
            }
            // A channel is blocked by name: its own display name, or the source name of any of its
            // variants. Categories take no part in this check.
            if (policy != null) {
                val named = variants.filter { policy.isAdult(it.sourceName) }.map { it.logicalChannelId }.toSet()
                policy.blockOnFirstDetection(channels.filter { policy.isAdult(it.displayName) || it.id in named }.map { "LIVE" to it.id })
            }

            begin(STEP_MOVIES, "Baixando filmes...", 3)
            // Xtream's added value is multiplied by 1000, so 1700000000 is stored as
            // 1700000000000; null stays null.
            val movies = xtream.vodStreams(account).map {
                VodItemEntity("$serverId:${it.streamId}", serverId, it.streamId, it.name, it.categoryId, it.icon, null, it.rating, null, it.extension, it.added?.times(1000))
            }
            database.withTransaction { cat.deleteVodItems(serverId); cat.upsertVodItems(movies) }

            begin(STEP_SERIES, "Baixando séries...", 4)
            val series = xtream.series(account).map {
                SeriesItemEntity("$serverId:${it.seriesId}", serverId, it.seriesId, it.name, it.categoryId, it.cover, it.genre, it.plot, it.rating, it.year)
            }
            database.withTransaction { cat.deleteSeriesItems(serverId); cat.upsertSeriesItems(series) }

            // EPG policy: the guide is the last step, so a failing guide never costs the channels, which are
            // already organised and saved. Its failure keeps the previous programmes, ends the sync as a success
            // "without guide", and leaves the step and error on the server row for the diagnostics screen.
            begin(STEP_EPG, "Baixando guia de programação...", 5)
            // Null on success, otherwise the error text that record stores on the server row.
            val epgError = try {
                // Only programmes for guide ids that some variant carries are kept.
                val wanted = variants.mapNotNull { it.epgChannelId }.toSet()
                // use closes the XMLTV stream even when parsing throws.
                val programmes = withContext(Dispatchers.IO) { xtream.xmltv(account).use { xmlTvParser.parse(it, serverId, wanted) } }
                database.withTransaction { database.epgDao().clear(serverId); database.epgDao().insert(programmes) }
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            // On success the last step and error are cleared to null, so an older failure no
            // longer shows.
            record(serverId) {
                it.copy(
                    status = if (epgError == null) "Sincronizado" else "Sincronizado sem guia", lastSyncAtMs = System.currentTimeMillis(),
                    lastSyncStep = epgError?.let { STEP_EPG }, lastSyncError = epgError,
                )
            }
            onProgress("Sincronização concluída.", TOTAL, TOTAL)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message is reported by its class name.
            val message = e.message ?: e.javaClass.simpleName
            record(serverId) { it.copy(status = "Falha na sincronização", lastSyncStep = step, lastSyncError = message) }
            throw SyncException(step, message, e)
        }
    }

    /** Raw streams to logical channels: regional affiliate, else catalogue alias, else the normalised name. */
    private suspend fun organize(serverId: String, streams: List<XtreamLiveStream>, adultCategories: Set<String>): Pair<List<CanonicalChannelEntity>, List<ChannelVariantEntity>> {
        // Kept from the previous sync: variant ids and health, and variants the user moved by hand (MANUAL).
        val oldVariants = database.channelDao().variantsOfServer(serverId).associateBy { it.streamId }
        val oldChannels = database.channelDao().channelsNow(serverId).associateBy { it.id }
        // Maps a logical channel id to its display name and catalogue entry. getOrPut keeps the
        // first stream's values for each id.
        val matched = HashMap<String, Pair<String, CatalogChannel?>>()
        val variants = streams.map { s ->
            val name = normalizer.normalize(s.name)
            val affiliate = regionalCatalog.match(s.name)
            val entry = if (affiliate != null) catalog.byKey(affiliate.networkKey) else catalog.match(name.key)
            // The key is the affiliate network, else the catalogue key, else the normalised key.
            // When that key is empty, the stream number is used: stream 42 on server s1 with no
            // match becomes s1:stream42.
            val id = "$serverId:${affiliate?.networkKey ?: entry?.key ?: name.key.ifEmpty { "stream${s.streamId}" }}"
            matched.getOrPut(id) { (entry?.displayName ?: name.cleanName.ifEmpty { s.name }) to entry }
            val old = oldVariants[s.streamId]
            // A variant moved by hand keeps its earlier logical channel and its MANUAL rule,
            // whatever matching gives now.
            val manual = old?.takeIf { it.matchRule == RULE_MANUAL }
            // A stream not seen before gets id 0 and a health score of 100. A known stream keeps
            // its previous id, score and last failure time.
            ChannelVariantEntity(
                id = old?.id ?: 0, logicalChannelId = manual?.logicalChannelId ?: id, serverId = serverId, streamId = s.streamId,
                sourceName = s.name, categoryId = s.categoryId, quality = name.quality, codec = name.codec, region = affiliate?.uf,
                epgChannelId = s.epgChannelId, logoUrl = s.icon,
                matchRule = manual?.matchRule ?: if (affiliate != null) RULE_REGIONAL else if (entry != null) RULE_CATALOG else RULE_NAME,
                healthScore = old?.healthScore ?: 100, lastFailureAtMs = old?.lastFailureAtMs,
            )
        }
        // groupBy keeps first-appearance order, so sortOrder follows the position of each
        // channel's first stream in the server list.
        val channels = variants.groupBy { it.logicalChannelId }.entries.mapIndexed { index, (id, list) ->
            val national = list.filter { it.region == null }.ifEmpty { list }
            // Only ids that came from manual placements can be missing here. They fall back to the
            // previous display name, then to the first variant's source name.
            val (name, entry) = matched[id] ?: ((oldChannels[id]?.displayName ?: list.first().sourceName) to null)
            CanonicalChannelEntity(
                id = id, serverId = serverId, canonicalKey = id.substringAfter(':'), displayName = name,
                logoUrl = national.firstNotNullOfOrNull { it.logoUrl } ?: list.firstNotNullOfOrNull { it.logoUrl },
                channelNumber = entry?.number ?: oldChannels[id]?.channelNumber, originalCategoryId = national.first().categoryId,
                epgChannelId = national.firstNotNullOfOrNull { it.epgChannelId } ?: list.firstNotNullOfOrNull { it.epgChannelId },
                isAdult = adultContentPolicy?.let { p -> p.isAdult(name) || list.any { p.isAdult(it.sourceName) || it.categoryId in adultCategories } } == true,
                sortOrder = index,
            )
        }
        return channels to variants
    }

    /**
     * Does nothing if the server row no longer exists.
     */
    private suspend fun record(serverId: String, change: (ServerProfileEntity) -> ServerProfileEntity) {
        database.serverDao().byId(serverId)?.let { database.serverDao().upsert(change(it)) }
    }

    companion object {
        const val STEP_LOGIN = "Conexão"
        const val STEP_CATEGORIES = "Categorias"
        const val STEP_CHANNELS = "Canais"
        const val STEP_MOVIES = "Filmes"
        const val STEP_SERIES = "Séries"
        const val STEP_EPG = "Guia de programação"
        /**
         * Six steps report 0 to 5 as they begin, and the final message reports 6 of 6.
         */
        const val TOTAL = 6

        /** ChannelVariantEntity.matchRule: how the stream was matched to its logical channel. */
        const val RULE_CATALOG = "CATALOG_ALIAS"
        const val RULE_REGIONAL = "REGIONAL_AFFILIATE"
        const val RULE_NAME = "NORMALIZED_NAME"
        /** Set by whoever moves a variant by hand; the sync then keeps it where it was put. */
        const val RULE_MANUAL = "MANUAL"
    }
}

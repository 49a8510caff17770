/*
 * Wraps an Xtream Codes panel's HTTP API for the app. Every network call goes through request or
 * open on the IO dispatcher. request builds a player_api.php query from the account and an action,
 * reads the whole body as UTF-8, parses it, and rejects any user_info whose auth is not "1". open
 * sets timeouts and turns HTTP failures into XtreamException. The public list methods pass that
 * result through list, then map each JSON object with str and drop entries that lack their id.
 * streamUrl builds a playback address locally and makes no request.
 */
package br.com.aldetra.tv.xtream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The username and password travel in every query string and stream path, URL-encoded by enc.
 */
data class XtreamAccount(val baseUrl: String, val username: String, val password: String)

/** A failure of the server or of the connection; the message is shown to the user as it is. */
class XtreamException(message: String, cause: Throwable? = null) : Exception(message, cause)

data class XtreamCategory(val id: String, val name: String)
data class XtreamLiveStream(val streamId: String, val name: String, val categoryId: String?, val icon: String?, val epgChannelId: String?, val num: Int?)
data class XtreamVod(val streamId: String, val name: String, val categoryId: String?, val icon: String?, val rating: String?, val extension: String?, val added: Long?)
data class XtreamSeries(val seriesId: String, val name: String, val categoryId: String?, val cover: String?, val genre: String?, val plot: String?, val rating: String?, val year: String?)
data class XtreamEpisode(val id: String, val season: Int, val episodeNum: Int, val title: String, val extension: String?, val duration: String?, val image: String?, val plot: String?)
data class XtreamAccountInfo(val status: String, val expiresAtEpochSec: Long?, val maxConnections: Int?, val activeConnections: Int?)

/** The Xtream Codes API: player_api.php for the account and the lists, xmltv.php for the guide. */
class XtreamClient {
    suspend fun login(account: XtreamAccount): XtreamAccountInfo {
        // A null action asks player_api.php for the account alone. A wrong login has already
        // thrown BAD_LOGIN inside request, so only a missing or non-object answer is left to
        // reject here.
        val json = request(account, null) as? JSONObject ?: throw XtreamException(INVALID_ANSWER)
        val user = json.optJSONObject("user_info") ?: throw XtreamException(INVALID_ANSWER)
        // An exp_date that is missing or not a whole number gives a null expiry, and the same
        // holds for both connection counts.
        return XtreamAccountInfo(
            status = user.str("status") ?: "Desconhecido",
            expiresAtEpochSec = user.str("exp_date")?.toLongOrNull(),
            maxConnections = user.str("max_connections")?.toIntOrNull(),
            activeConnections = user.str("active_cons")?.toIntOrNull(),
        )
    }

    /**
     * The three category lists differ only in the action they send; see categories.
     */
    suspend fun liveCategories(account: XtreamAccount): List<XtreamCategory> = categories(account, "get_live_categories")
    suspend fun vodCategories(account: XtreamAccount): List<XtreamCategory> = categories(account, "get_vod_categories")
    suspend fun seriesCategories(account: XtreamAccount): List<XtreamCategory> = categories(account, "get_series_categories")

    suspend fun liveStreams(account: XtreamAccount): List<XtreamLiveStream> = list(account, "get_live_streams").mapNotNull {
        val id = it.str("stream_id") ?: return@mapNotNull null
        // A missing name becomes "". A num sent as "12" or 12 becomes 12, and anything non-numeric
        // becomes null.
        XtreamLiveStream(id, it.str("name").orEmpty(), it.str("category_id"), it.str("stream_icon"), it.str("epg_channel_id"), it.str("num")?.toIntOrNull())
    }

    suspend fun vodStreams(account: XtreamAccount): List<XtreamVod> = list(account, "get_vod_streams").mapNotNull {
        val id = it.str("stream_id") ?: return@mapNotNull null
        // added becomes null unless it parses as a Long.
        XtreamVod(id, it.str("name").orEmpty(), it.str("category_id"), it.str("stream_icon"), it.str("rating"), it.str("container_extension"), it.str("added")?.toLongOrNull())
    }

    suspend fun vodInfo(account: XtreamAccount, vodStreamId: String): Map<String, String?> {
        // When no info object is found, including when the answer is not an object, the result is
        // an empty map rather than an error. Network and login failures still throw from request.
        val info = (request(account, "get_vod_info", "vod_id" to vodStreamId) as? JSONObject)?.optJSONObject("info") ?: return emptyMap()
        // Only scalar entries are kept, so nested objects and arrays drop out. A key whose value
        // is null or blank stays in the map with a null value.
        return info.keys().asSequence().filter { info.opt(it) !is JSONObject && info.opt(it) !is JSONArray }.associateWith { info.str(it) }
    }

    suspend fun series(account: XtreamAccount): List<XtreamSeries> = list(account, "get_series").mapNotNull {
        val id = it.str("series_id") ?: return@mapNotNull null
        // A missing year falls back to the first four characters of releaseDate, so "2019-05-03"
        // gives "2019".
        XtreamSeries(
            id, it.str("name").orEmpty(), it.str("category_id"), it.str("cover"), it.str("genre"), it.str("plot"), it.str("rating"),
            it.str("year") ?: it.str("releaseDate")?.take(4),
        )
    }

    suspend fun seriesInfo(account: XtreamAccount, seriesId: String): List<XtreamEpisode> {
        // A missing episodes entry or a non-object answer gives an empty list.
        val episodes = (request(account, "get_series_info", "series_id" to seriesId) as? JSONObject)?.opt("episodes") ?: return emptyList()
        // Servers send the seasons as an object keyed by season number or, more rarely, as an array.
        val seasons = when (episodes) {
            is JSONObject -> episodes.keys().asSequence().mapNotNull { episodes.optJSONArray(it)?.let { list -> it.toIntOrNull() to list } }.toList()
            is JSONArray -> (0 until episodes.length()).mapNotNull { episodes.optJSONArray(it)?.let { list -> null to list } }
            else -> emptyList()
        }
        // Each episode takes its own season field first, then the numeric key it was listed under,
        // then 1. An episode under an array, or under a non-numeric key, with no season field
        // therefore lands in season 1. A missing episode_num becomes 0 and sorts first within its
        // season.
        return seasons.flatMap { (season, list) ->
            list.objects().mapNotNull {
                val id = it.str("id") ?: return@mapNotNull null
                // Duration, image and plot come from the nested info object and are null when it
                // is absent.
                val info = it.optJSONObject("info")
                XtreamEpisode(
                    id, it.str("season")?.toIntOrNull() ?: season ?: 1, it.str("episode_num")?.toIntOrNull() ?: 0, it.str("title").orEmpty(),
                    it.str("container_extension"), info?.str("duration"), info?.str("movie_image"), info?.str("plot"),
                )
            }
        }.sortedWith(compareBy({ it.season }, { it.episodeNum }))
    }

    /** The XMLTV guide of the account; the caller closes the stream. */
    suspend fun xmltv(account: XtreamAccount): InputStream = withContext(Dispatchers.IO) {
        // Unlike request, this reads and closes nothing. HTTP errors thrown by open pass through
        // unchanged, and only I/O failures become UNREACHABLE.
        try {
            open(URL("${base(account)}/xmltv.php?username=${enc(account.username)}&password=${enc(account.password)}"))
        } catch (e: IOException) {
            throw XtreamException(UNREACHABLE, e)
        }
    }

    fun streamUrl(account: XtreamAccount, kind: String, streamId: String, extension: String?): String {
        // A null or blank extension falls back to ts for live and to mp4 for any other kind.
        val ext = extension?.takeIf { it.isNotBlank() } ?: if (kind == "live") "ts" else "mp4"
        return "${base(account)}/$kind/${enc(account.username, true)}/${enc(account.password, true)}/${enc(streamId, true)}.$ext"
    }

    /**
     * Categories lacking category_id are skipped, and a missing name becomes "".
     */
    private suspend fun categories(account: XtreamAccount, action: String) = list(account, action).mapNotNull {
        val id = it.str("category_id") ?: return@mapNotNull null
        XtreamCategory(id, it.str("category_name").orEmpty())
    }

    /**
     * An array gives its object elements. An object gives its object-valued entries, which covers
     * servers that key each item by id. A blank body (null) or any other value gives an empty
     * list.
     */
    private suspend fun list(account: XtreamAccount, action: String): List<JSONObject> =
        when (val json = request(account, action)) {
            is JSONArray -> json.objects()
            is JSONObject -> json.keys().asSequence().mapNotNull { json.optJSONObject(it) }.toList()
            else -> emptyList()
        }

    private suspend fun request(account: XtreamAccount, action: String?, vararg params: Pair<String, String>): Any? = withContext(Dispatchers.IO) {
        val query = buildString {
            // The credentials are always encoded. The action is appended as it is, which matches
            // the fixed action names this class passes.
            append("username=").append(enc(account.username)).append("&password=").append(enc(account.password))
            if (action != null) append("&action=").append(action)
            // Extra parameter values are encoded, but their names are not.
            params.forEach { (k, v) -> append('&').append(k).append('=').append(enc(v)) }
        }
        val text = try {
            // use closes the stream whether reading succeeds or fails, and the whole body is read
            // before parsing starts.
            open(URL("${base(account)}/player_api.php?$query")).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: IOException) {
            throw XtreamException(UNREACHABLE, e)
        }
        val json = try {
            // A blank body becomes null instead of a parse error, and the list methods treat null
            // as an empty result.
            if (text.isBlank()) null else JSONTokener(text).nextValue()
        } catch (e: JSONException) {
            throw XtreamException(INVALID_ANSWER, e)
        }
        // A wrong user or password gets {"user_info":{"auth":0}} whatever the action.
        val user = (json as? JSONObject)?.optJSONObject("user_info")
        // Any answer carrying user_info must have auth "1". A numeric 1 passes too, since str
        // turns it into "1", while a missing auth fails. Answers without user_info, such as
        // arrays, skip this check.
        if (user != null && user.str("auth") != "1") throw XtreamException(BAD_LOGIN)
        json
    }

    private fun open(url: URL): InputStream {
        val connection = try {
            (url.openConnection() as HttpURLConnection).apply {
                // Connecting may take up to 15 s and each read may wait up to 60 s before an
                // IOException, which the callers report as UNREACHABLE.
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("User-Agent", "AldeTra")
            }
        } catch (e: IOException) {
            throw XtreamException(UNREACHABLE, e)
        }
        val code = try {
            // Reading responseCode sends the request and waits for the status line, so connection
            // failures surface here.
            connection.responseCode
        } catch (e: IOException) {
            connection.disconnect()
            throw XtreamException(UNREACHABLE, e)
        }
        // Each error case disconnects before throwing, because the caller never receives the
        // connection. 401 and 403 count as a bad login. Any other status outside 200..299,
        // redirects included, is reported with its number.
        if (code == 401 || code == 403) throw XtreamException(BAD_LOGIN).also { connection.disconnect() }
        if (code !in 200..299) throw XtreamException("O servidor respondeu com o erro HTTP $code.").also { connection.disconnect() }
        // The caller owns this stream and must close it.
        return connection.inputStream
    }

    private fun base(account: XtreamAccount): String {
        val url = account.baseUrl.trim().trimEnd('/').removeSuffix("/player_api.php")
        // An address already containing "://" keeps its own scheme.
        return if ("://" in url) url else "http://$url"
    }

    /**
     * URLEncoder writes a space as "+", which a path would read literally, so path segments use
     * "%20" instead. A real "+" is already encoded as "%2B" and is unaffected.
     */
    private fun enc(value: String, path: Boolean = false): String =
        URLEncoder.encode(value, "UTF-8").let { if (path) it.replace("+", "%20") else it }

    private companion object {
        /**
         * These messages reach the user unchanged through XtreamException.
         */
        const val UNREACHABLE = "Não foi possível conectar ao servidor. Verifique o endereço e a conexão."
        const val INVALID_ANSWER = "O servidor enviou uma resposta inválida."
        const val BAD_LOGIN = "Usuário ou senha inválidos"

        /**
         * Elements that are not objects are skipped.
         */
        fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

        /** A value as text, whether the server sent it as a string or a number; empty and null give null. */
        fun JSONObject.str(key: String): String? {
            val value = opt(key)
            // Numbers come back as their text, so 1 gives "1". A missing key, a JSON null and a
            // blank string all give null.
            return if (value == null || value == JSONObject.NULL) null else value.toString().takeIf { it.isNotBlank() }
        }
    }
}

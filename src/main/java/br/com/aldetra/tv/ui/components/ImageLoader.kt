/*
 * Loads remote images in three tiers: an in-memory LRU of decoded bitmaps keyed by URL, a disk
 * file named by the SHA-1 of the URL, and a network download. load tries memory first. On the IO
 * dispatcher it then downloads only when the file is missing, decodes the file downsampled, and
 * stores the result in memory. RemoteImage reads the memory cache synchronously for its first
 * frame and calls load only when that misses.
 */
package br.com.aldetra.tv.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Logos and posters: downloaded once with HttpURLConnection into cacheDir/image_cache (the storage
 * settings clear that folder), decoded with BitmapFactory, and the last decoded ones kept in memory.
 */
internal object ImageLoader {
    private const val MAX_SIDE = 720
    /**
     * Counted in entries, not bytes: once 80 distinct images are held, the next one evicts the
     * least recently used.
     */
    private val memory = LruCache<String, ImageBitmap>(80)

    /**
     * Memory only, with no disk or network work, so it can be called during composition.
     */
    fun cached(url: String): ImageBitmap? = memory.get(url)

    /**
     * Any exception in the disk, network or decode steps yields null. The image is then simply not
     * shown and is tried again on the next call.
     */
    suspend fun load(context: Context, url: String): ImageBitmap? = memory.get(url) ?: withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(context.cacheDir, "image_cache").apply { mkdirs() }
            // The hex SHA-1 gives each URL a 40-character name that is valid as a file name.
            val name = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
            val file = File(dir, name)
            // An existing file is reused without checking the server again.
            if (!file.exists()) download(url, file)
            decode(file)?.also { memory.put(url, it) }
        }.getOrNull()
    }

    private fun download(url: String, target: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = true
            // A non-2xx answer writes nothing, so the decode that follows finds no file and
            // returns null.
            if (connection.responseCode !in 200..299) return
            // Written beside the target and renamed, so a broken download never stays as a cached image.
            val partial = File(target.parentFile, target.name + ".part")
            connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
            partial.renameTo(target)
        } finally {
            connection.disconnect()
        }
    }

    private fun decode(file: File): ImageBitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // Not a decodable image: the file is deleted so the next load downloads it again.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            file.delete()
            return null
        }
        var sample = 1
        // Doubles the sample while the halved side still reaches MAX_SIDE. A 3000-pixel side gives
        // 1500 and 750, then stops at sample 4 because 375 is too small.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(file.path, options)?.asImageBitmap()
    }
}

/** Shows the image at url once it is loaded; nothing is drawn while loading or when it fails. */
@Composable
internal fun RemoteImage(url: String?, contentScale: ContentScale, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on url, so a new url restarts the producer; a memory hit is already the first frame.
    val bitmap by produceState(initialValue = url?.let { ImageLoader.cached(it) }, url) {
        value = url?.let { ImageLoader.cached(it) }
        // A null or blank url is never loaded; the application context keeps the activity out of
        // the suspended load.
        if (!url.isNullOrBlank() && value == null) value = ImageLoader.load(context.applicationContext, url)
    }
    bitmap?.let { Image(it, contentDescription = null, modifier = modifier, contentScale = contentScale) }
}

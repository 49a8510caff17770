package br.com.aldetra.tv.matcher

import android.app.Application
import org.json.JSONArray

/** A known national channel: the names servers give it (aliases) all lead to its canonical key. */
data class CatalogChannel(val key: String, val displayName: String, val number: Int?, val aliases: List<String>)

/** The national channels of assets/canonical_channels.json. */
class CanonicalCatalogRepository(private val app: Application) {
    val channels: List<CatalogChannel> by lazy {
        val json = JSONArray(app.assets.open("canonical_channels.json").use { it.readBytes().toString(Charsets.UTF_8) })
        (0 until json.length()).map { i ->
            val item = json.getJSONObject(i)
            val aliases = item.optJSONArray("aliases")
            CatalogChannel(
                item.getString("key"), item.getString("name"), item.optInt("number").takeIf { item.has("number") },
                (0 until (aliases?.length() ?: 0)).map { aliases!!.getString(it) },
            )
        }
    }

    private val byAlias: Map<String, CatalogChannel> by lazy {
        channels.flatMap { channel -> (channel.aliases + channel.displayName + channel.key).map { compactKey(it) to channel } }.toMap()
    }

    fun byKey(key: String): CatalogChannel? = channels.firstOrNull { it.key == key }

    /** The catalogue channel whose name or alias has this key (ChannelNameNormalizer.canonicalKey). */
    fun match(normalizedKey: String): CatalogChannel? = byAlias[normalizedKey]
}

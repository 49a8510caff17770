package br.com.aldetra.tv.matcher

import android.app.Application
import org.json.JSONArray

/** A regional station of a national network (Globo's EPTV, RBS TV...) in a state (UF). */
data class RegionalAffiliate(val name: String, val networkKey: String, val uf: String)

/** The regional affiliates per state of assets/regional_affiliates.json. */
class RegionalAffiliateRepository(private val app: Application, private val normalizer: ChannelNameNormalizer) {
    val affiliates: List<RegionalAffiliate> by lazy {
        val json = JSONArray(app.assets.open("regional_affiliates.json").use { it.readBytes().toString(Charsets.UTF_8) })
        (0 until json.length()).flatMap { i ->
            val group = json.getJSONObject(i)
            val names = group.getJSONArray("names")
            (0 until names.length()).map { RegionalAffiliate(names.getString(it), group.getString("network"), group.getString("uf")) }
        }
    }

    private val byKey: Map<String, RegionalAffiliate> by lazy { affiliates.associateBy { normalizer.canonicalKey(it.name) } }

    /** The affiliate a raw stream name stands for ("EPTV Campinas FHD" -> globo, SP), if it is one. */
    fun match(rawName: String): RegionalAffiliate? = byKey[normalizer.canonicalKey(rawName)]
}

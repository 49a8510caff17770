package br.com.aldetra.tv.matcher

import java.text.Normalizer

/** A raw stream name taken apart: the channel's name without marks, its key, and the marks found. */
data class NormalizedChannelName(val cleanName: String, val key: String, val quality: String?, val codec: String?)

/**
 * Turns the names servers give their streams ("BR: GLOBO FHD H265", "|BR| SporTV 2 [HD]") into the
 * channel's name and a canonical key, and reads the quality (QualityPreference names: UHD, FHD, HD, SD)
 * and codec (CodecPreference names: HEVC, H264) the name announces.
 */
class ChannelNameNormalizer {
    fun normalize(raw: String): NormalizedChannelName {
        val clean = clean(raw)
        return NormalizedChannelName(clean, compactKey(clean).ifEmpty { compactKey(raw) }, quality(raw), codec(raw))
    }

    fun canonicalKey(raw: String): String = normalize(raw).key

    fun quality(raw: String): String? = QUALITIES.firstOrNull { (_, regex) -> regex.containsMatchIn(raw) }?.first

    fun codec(raw: String): String? = when {
        HEVC.containsMatchIn(raw) -> "HEVC"
        H264.containsMatchIn(raw) -> "H264"
        else -> null
    }

    fun clean(raw: String): String = raw
        .replace(COUNTRY_PREFIX, "")
        .replace(BRACKETS, " ")
        .replace(MARKS, " ")
        .replace(SEPARATORS, " ")
        .replace(SPACES, " ")
        .trim(' ', '-', ':', '.')

    private companion object {
        val QUALITIES = listOf(
            "UHD" to Regex("""(?i)\b(4K|UHD|2160P?)\b"""),
            "FHD" to Regex("""(?i)\b(FHD|FULL ?HD|1080[PI]?)\b"""),
            "HD" to Regex("""(?i)\b(HD|720P?)\b"""),
            "SD" to Regex("""(?i)\b(SD|480P?)\b"""),
        )
        val HEVC = Regex("""(?i)\b(HEVC|[HX]\.?265)\b""")
        val H264 = Regex("""(?i)\b(AVC|[HX]\.?264)\b""")
        val COUNTRY_PREFIX = Regex("""(?i)^\s*\|?\s*[A-Z]{2}\s*[:|]\s*""")
        val BRACKETS = Regex("""\[[^\]]*\]|\([^)]*\)""")
        val MARKS = Regex("""(?i)\b(4K|UHD|2160P?|FHD|FULL ?HD|1080[PI]?|HD|720P?|SD|480P?|HEVC|[HX]\.?26[45]|AVC)\b""")
        val SEPARATORS = Regex("""[|_]+""")
        val SPACES = Regex("""\s+""")
    }
}

/** Lower case, no accents, letters and digits only: "SporTV 2" and "SPORTV2" give the same key. */
internal fun compactKey(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD).lowercase().filter { it in 'a'..'z' || it in '0'..'9' }

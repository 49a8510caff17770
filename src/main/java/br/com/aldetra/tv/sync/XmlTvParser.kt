/*
 * Turns an XMLTV guide stream into programme entities in one forward pass of a pull parser. parse
 * keeps the fields of the programme being read in local variables. The programme start tag sets
 * the channel and the two times, title and desc tags fill in the text, and the matching end tag
 * emits an entity and resets the channel. parseTime converts the start and stop attributes. A
 * programme is kept only when its channel is wanted and its two times are valid and in order.
 */
package br.com.aldetra.tv.sync

import android.util.Xml
import br.com.aldetra.tv.database.EpgProgramEntity
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Reads the <programme start stop channel><title><desc> entries of an XMLTV guide. */
class XmlTvParser {
    /** The programmes of the channels in [channels] (all when null), ready to be stored for [serverId]. */
    fun parse(input: InputStream, serverId: String, channels: Set<String>? = null): List<EpgProgramEntity> {
        val parser = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser take the encoding from the XML declaration; the
            // stream is read here but not closed.
            setInput(input, null)
        }
        val result = ArrayList<EpgProgramEntity>()
        var channel: String? = null
        var start: Long? = null
        var stop: Long? = null
        var title: String? = null
        var description: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                "programme" -> {
                    // A channel outside the filter becomes null, which makes the title, desc and
                    // end-tag branches skip this whole programme.
                    channel = parser.getAttributeValue(null, "channel")?.takeIf { channels == null || it in channels }
                    start = parser.getAttributeValue(null, "start")?.let(::parseTime)
                    stop = parser.getAttributeValue(null, "stop")?.let(::parseTime)
                    // Cleared for each programme so no text carries over; the null checks below
                    // keep only the first title and desc of each programme.
                    title = null
                    description = null
                }
                "title" -> if (channel != null && title == null) title = parser.nextText().trim()
                "desc" -> if (channel != null && description == null) description = parser.nextText().trim()
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme") {
                val (s, e) = start to stop
                // A missing or unparsable time, or a stop that is not after start, drops the
                // programme.
                if (channel != null && s != null && e != null && e > s) {
                    result += EpgProgramEntity(serverId = serverId, epgChannelId = channel, startUtcMillis = s, endUtcMillis = e, title = title.orEmpty(), description = description)
                }
                // Reset so title or desc tags outside a programme are ignored.
                channel = null
            }
        }
        return result
    }

    /** XMLTV time "yyyyMMddHHmmss +hhmm" (no offset means UTC) in epoch milliseconds. */
    fun parseTime(value: String): Long? {
        val text = value.trim()
        // More than 14 characters means an offset follows the timestamp. The offset is re-spaced,
        // so it parses with or without a space before it.
        val withOffset = text.length > 14
        val format = SimpleDateFormat(if (withOffset) "yyyyMMddHHmmss Z" else "yyyyMMddHHmmss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        // With a ParsePosition, a failed parse returns null instead of throwing. An offset such as
        // +0300 is subtracted, so a 21:00 local time becomes 18:00 UTC.
        return format.parse(if (withOffset) text.substring(0, 14) + " " + text.substring(14).trim() else text, ParsePosition(0))?.time
    }
}

/*
 * Exercises the channel-name normaliser and the rules built on it: catalogue matching, regional
 * affiliates and adult-content detection, each against fixed sample names.
 */
package br.com.aldetra.tv.matcher

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.repository.AdultContentPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MatchingRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun namesNormaliseAndMatchTheCatalogueTheAffiliatesAndTheAdultKeywords() {
        val n = ChannelNameNormalizer()
        // The expected values show prefixes such as "BR:" and "|BR|" dropped, the quality tag
        // lifted out of the name, and H.265 reported as HEVC.
        assertEquals(NormalizedChannelName("GLOBO", "globo", "FHD", "HEVC"), n.normalize("BR: GLOBO FHD H.265"))
        // 4K maps to UHD, and the bracketed tag is removed from the display name.
        assertEquals(NormalizedChannelName("SporTV 2", "sportv2", "UHD", null), n.normalize("|BR| SporTV 2 (4K) [Alt]"))
        assertEquals(NormalizedChannelName("ESPN", "espn", "HD", "H264"), n.normalize("ESPN | 720p | H264"))
        assertEquals(NormalizedChannelName("Discovery Science", "discoveryscience", null, null), n.normalize("  Discovery   Science "))

        val catalog = CanonicalCatalogRepository(app)
        // "Globo SP" gets no catalogue match, while the other two names resolve to their keys.
        assertEquals(listOf("globo", "record", null), listOf("TV Globo HD", "RecordTV SD", "Globo SP").map { catalog.match(n.canonicalKey(it))?.key })
        val regional = RegionalAffiliateRepository(app, n)
        assertEquals(RegionalAffiliate("EPTV Campinas", "globo", "SP"), regional.match("EPTV CAMPINAS FHD"))
        assertEquals("SP", regional.match("BR: Globo São Paulo HD")?.uf)
        // A plain network name with no region yields no affiliate.
        assertNull(regional.match("Globo HD"))

        val policy = AdultContentPolicy(app, Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build())
        assertEquals(List(7) { true }, listOf("Canal XXX", "ADULTOS", "Pornô BR", "EROTICO", "sexy", "Sexy Hot HD", "Filmes +18").map(policy::isAdult))
        // "Adultério" and "Essex" contain adult and sex inside longer words yet are not flagged,
        // so the match is not a plain substring search.
        assertEquals(List(3) { false }, listOf("Sessão da Tarde", "Adultério em Família", "Essex TV").map(policy::isAdult))
    }
}

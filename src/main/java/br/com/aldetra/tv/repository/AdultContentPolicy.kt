package br.com.aldetra.tv.repository

import android.app.Application
import android.content.Context
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ParentalBlockEntity
import br.com.aldetra.tv.database.UserProfileEntity
import java.text.Normalizer
import java.util.UUID

/**
 * Adult content by name (the keywords the parental settings list: XXX, Adulto, Pornô, Erótico, Sexy,
 * Sexy Hot, +18), blocked for every profile the first time the sync sees it. What was detected is
 * remembered per profile, so a block the user lifts stays lifted after the next sync.
 */
class AdultContentPolicy(app: Application, private val database: AppDatabase) {
    private val prefs = app.getSharedPreferences("aldetra_adult_detected", Context.MODE_PRIVATE)

    fun isAdult(name: String): Boolean {
        val text = Normalizer.normalize(name, Normalizer.Form.NFD).replace(ACCENTS, "").lowercase()
        return "+18" in text || KEYWORDS.containsMatchIn(text)
    }

    /** Blocks (type, itemId) for each profile that has not had it detected before; creates the default profile if none exists. */
    suspend fun blockOnFirstDetection(items: List<Pair<String, String>>) {
        if (items.isEmpty()) return
        val profiles = database.profileDao().allNow().ifEmpty {
            listOf(UserProfileEntity(UUID.randomUUID().toString(), "Perfil padrão", isActive = true)).onEach { database.profileDao().upsert(it) }
        }
        val detected = prefs.getStringSet(KEY, emptySet())!!.toMutableSet()
        for (profile in profiles) for ((type, itemId) in items) {
            if (detected.add("${profile.id}|$type|$itemId")) database.userDataDao().block(ParentalBlockEntity(profile.id, type, itemId))
        }
        prefs.edit().putStringSet(KEY, detected).apply()
    }

    /** Gives a profile created after a detection the blocks that the detection made. */
    suspend fun blockDetectedFor(profileId: String) {
        val detected = prefs.getStringSet(KEY, emptySet())!!
        val items = detected.map { it.substringAfter('|') }.toSet()
        for (item in items) item.split('|', limit = 2).let { (type, itemId) -> database.userDataDao().block(ParentalBlockEntity(profileId, type, itemId)) }
        prefs.edit().putStringSet(KEY, detected + items.map { "$profileId|$it" }).apply()
    }

    private companion object {
        const val KEY = "detected"
        val ACCENTS = Regex("\\p{Mn}+")
        val KEYWORDS = Regex("""\b(xxx|adult[oa]s?|porno\w*|erotic[oa]s?|sexy)\b""")
    }
}

package br.com.aldetra.tv.core

import android.app.Application
import android.content.Context

/** Server passwords, kept in app-private preferences and out of the database. */
class CredentialVault(app: Application) {
    private val prefs = app.getSharedPreferences("aldetra_vault", Context.MODE_PRIVATE)

    fun savePassword(serverId: String, password: String) {
        prefs.edit().putString(serverId, password).apply()
    }

    fun password(serverId: String): String? = prefs.getString(serverId, null)

    fun remove(serverId: String) {
        prefs.edit().remove(serverId).apply()
    }
}

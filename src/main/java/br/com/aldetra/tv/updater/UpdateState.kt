package br.com.aldetra.tv.updater

import br.com.aldetra.tv.BuildConfig

/** What the update screens show; [progress] runs from 0 to 1 while [downloading]. */
data class UpdateState(
    val checking: Boolean = false,
    val currentVersion: String = BuildConfig.VERSION_NAME,
    val latestVersion: String? = null,
    val updateAvailable: Boolean = false,
    val required: Boolean = false,
    val notes: String? = null,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val downloadedFile: String? = null,
    val error: String? = null,
)

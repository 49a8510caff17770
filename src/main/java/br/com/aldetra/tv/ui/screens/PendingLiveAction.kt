/*
 * Holds a pending live playback request for a channel: Auto carries an optional quality
 * preference, and Variant carries a specific variant id.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.core.QualityPreference

internal sealed interface PendingLiveAction {
    val channelId: String

    data class Auto(
        override val channelId: String,
        val quality: QualityPreference? = null,
    ) : PendingLiveAction

    data class Variant(
        override val channelId: String,
        val variantId: Long,
    ) : PendingLiveAction
}

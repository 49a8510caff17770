package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import br.com.aldetra.tv.player.SmartPlayerController

/**
 * Stops playback when the effect leaves composition or its keys change.
 */
internal class PlayerStopOnDispose(
    private val controller: SmartPlayerController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.stopPlayback()
    }
}

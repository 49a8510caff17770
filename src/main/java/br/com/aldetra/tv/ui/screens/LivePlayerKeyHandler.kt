package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Key handler for the live player. Only key-down events are handled; anything not consumed returns
 * false so it can reach other handlers. The order of the branches matters, because the first match
 * wins.
 */
private class LivePlayerKeyHandler(
    private val modalOpen: Boolean,
    private val scope: CoroutineScope,
    private val nav: NavHostController,
    private val qualityMenu: MutableState<Boolean>,
    private val overlay: MutableState<Boolean>,
    private val overlayTick: MutableIntState,
    private val advancedMenu: MutableState<Boolean>,
    private val overlayActionsFocused: MutableState<Boolean>,
    private val okStage: MutableIntState,
    private val channelId: String,
    private val zappable: List<CanonicalChannelEntity>,
    private val state: State<SmartPlayerState>,
    private val technical: State<TechnicalSettings>,
    private val vm: AppViewModel,
    private val activeCategoryKey: MutableState<String>,
    private val unlockedBlocks: SnapshotStateList<String>,
    private val pendingAction: MutableState<PendingLiveAction?>,
    private val pendingBlocks: MutableState<List<String>>,
    private val pin: MutableState<String>,
    private val pinError: MutableState<Boolean>,
    private val pinDialog: MutableState<Boolean>,
    private val controller: SmartPlayerController,
    private val playerFocusRequester: FocusRequester,
    private val overlayActionRequestTick: MutableIntState,
    private val channelMenu: MutableState<Boolean>,
    private val miniGuide: MutableState<Boolean>,
    private val playerCategories: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are never consumed, so each press is handled once.
        if (event.type != KeyEventType.KeyDown) return false
        val k = event.key
        when {
            // While a modal is open, Menu only closes the quality menu and brings back the
            // overlay. If that menu is not the open modal, the key falls through to the final
            // return false.
            modalOpen && k == Key.Menu -> {
                if (qualityMenu.value) {
                    qualityMenu.value = false
                    overlay.value = true
                    // Bumping the tick lets observers keyed on it react even when overlay was
                    // already true.
                    overlayTick.intValue = overlayTick.intValue + 1
                    return true
                }
            }

            // Info follows the same rule as Menu, but for the advanced menu.
            modalOpen && k == Key.Info -> {
                if (advancedMenu.value) {
                    advancedMenu.value = false
                    overlay.value = true
                    overlayTick.intValue = overlayTick.intValue + 1
                    return true
                }
            }

            // Any other key is left unconsumed while a modal is open, so the modal's own controls
            // receive it.
            modalOpen -> Unit
            // While the overlay action buttons hold focus, only Up/Down, the channel keys, Menu
            // and Info are handled here. The OK branch below is never reached from this state.
            overlayActionsFocused.value -> {
                overlay.value = true
                overlayTick.intValue = overlayTick.intValue + 1
                when (k) {
                    Key.DirectionUp, Key.ChannelUp -> {
                        overlayActionsFocused.value = false
                        // Leaving the action row restarts the two-press OK sequence.
                        okStage.intValue = 0
                        zap(
                            channelId, zappable, state, technical, scope, vm,
                            activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks,
                            pin, pinError, pinDialog, controller, +1,
                        )
                        // Return focus to the player after zapping from the overlay actions
                        scope.launch { playerFocusRequester.requestFocus() }
                    }

                    Key.DirectionDown, Key.ChannelDown -> {
                        overlayActionsFocused.value = false
                        okStage.intValue = 0
                        zap(
                            channelId, zappable, state, technical, scope, vm,
                            activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks,
                            pin, pinError, pinDialog, controller, -1,
                        )
                        // Hands focus back to the player, as in the upward branch.
                        scope.launch { playerFocusRequester.requestFocus() }
                    }

                    Key.Menu -> {
                        overlayActionsFocused.value = false
                        qualityMenu.value = true
                    }

                    Key.Info -> {
                        overlayActionsFocused.value = false
                        advancedMenu.value = true
                    }

                    else -> return false
                }
                return true
            }

            k == Key.DirectionCenter || k == Key.Enter || k == Key.NumPadEnter -> {
                // OK works in two steps. The first press shows the overlay and asks for the
                // actions to take focus. The second press opens the channel menu.
                when (okStage.intValue) {
                    0 -> {
                        overlay.value = true
                        overlayTick.intValue = overlayTick.intValue + 1
                        okStage.intValue = 1
                        // This is a separate counter from overlayTick, so only an OK press asks
                        // the actions to take focus.
                        overlayActionRequestTick.intValue = overlayActionRequestTick.intValue + 1
                    }

                    else -> {
                        // Closes the other panels so the channel menu is the only one shown.
                        channelMenu.value = true
                        miniGuide.value = false
                        playerCategories.value = false
                        qualityMenu.value = false
                        advancedMenu.value = false
                        okStage.intValue = 0
                    }
                }
                return true
            }

            k == Key.DirectionUp || k == Key.ChannelUp -> {
                overlayActionsFocused.value = false
                // Every key except OK resets the stage, so a later OK starts again at the first
                // step.
                okStage.intValue = 0
                overlay.value = true
                overlayTick.intValue = overlayTick.intValue + 1
                // A step of +1 for up and -1 for down, same as from the action row. Focus is not
                // requested here because the player already holds it.
                zap(
                    channelId, zappable, state, technical, scope, vm,
                    activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks,
                    pin, pinError, pinDialog, controller, +1,
                )
                return true
            }

            k == Key.DirectionDown || k == Key.ChannelDown -> {
                overlayActionsFocused.value = false
                okStage.intValue = 0
                overlay.value = true
                overlayTick.intValue = overlayTick.intValue + 1
                zap(
                    channelId, zappable, state, technical, scope, vm,
                    activeCategoryKey, unlockedBlocks, pendingAction, pendingBlocks,
                    pin, pinError, pinDialog, controller, -1,
                )
                return true
            }

            k == Key.DirectionLeft -> {
                okStage.intValue = 0
                overlay.value = true
                overlayTick.intValue = overlayTick.intValue + 1
                miniGuide.value = true
                playerCategories.value = false
                qualityMenu.value = false
                advancedMenu.value = false
                return true
            }

            // Opens the full guide directly, without showing the overlay first.
            k == Key.DirectionRight -> {
                okStage.intValue = 0
                nav.navigate("guide")
                return true
            }

            // Menu and Info each open their panel and close the other panels, so only one is shown
            // at a time.
            k == Key.Menu -> {
                okStage.intValue = 0
                overlay.value = true
                overlayTick.intValue = overlayTick.intValue + 1
                miniGuide.value = false
                playerCategories.value = false
                advancedMenu.value = false
                qualityMenu.value = true
                return true
            }

            k == Key.Info -> {
                okStage.intValue = 0
                overlay.value = true
                overlayTick.intValue = overlayTick.intValue + 1
                miniGuide.value = false
                playerCategories.value = false
                qualityMenu.value = false
                advancedMenu.value = true
                return true
            }
        }
        return false
    }
}

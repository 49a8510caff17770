/*
 * Draws one row of the series letter index inside a lazy list: it takes the letter String at the
 * given index and shows it as a full-width FocusButton. The row is selected, holding
 * letterFocusRequester, when the letter equals currentLetter; that value is fixed per instance, so
 * the selection moves only when the caller builds a new one. A click runs a remembered
 * SeriesJumpToLetterAction that gets the letter, the visible list, the coroutine scope, the list
 * state and the focus and panel states. Two further remembered actions,
 * SeriesCategoriesPanelAction and SeriesReturnToListAction, work on panelState and
 * pendingListFocusState and are handed to the button as well.
 */
package br.com.aldetra.tv.ui.screens;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.focus.FocusRequester;

import br.com.aldetra.tv.ui.components.TvComponentsKt;

import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

import kotlinx.coroutines.CoroutineScope;

public final class LetterItemsContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List items;
    private final List visible;
    private final MutableState focusedItemIdState;
    private final CoroutineScope scope;
    private final LazyListState listState;
    private final String currentLetter;
    private final FocusRequester letterFocusRequester;
    private final MutableState panelState;
    private final MutableState pendingListFocusState;

    public LetterItemsContent(List items, List visible, MutableState focusedItemIdState, CoroutineScope scope,
            LazyListState listState, String currentLetter, FocusRequester letterFocusRequester,
            MutableState panelState, MutableState pendingListFocusState) {
        this.items = items;
        this.visible = visible;
        this.focusedItemIdState = focusedItemIdState;
        this.scope = scope;
        this.listState = listState;
        this.currentLetter = currentLetter;
        this.letterFocusRequester = letterFocusRequester;
        this.panelState = panelState;
        this.pendingListFocusState = pendingListFocusState;
    }

    /**
     * Boxed Function4 entry; forwards to the int overload and returns Unit.
     */
    @Override
    public Unit invoke(LazyItemScope itemScope, Integer index, Composer composer, Integer changed) {
        invoke(itemScope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope itemScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // Bits de estabilidade do Compose para o scope e o index
        int dirty = changed;
        // Same scheme as the category rows: with changed = 0, dirty gains 4 or 2 for a changed or
        // unchanged scope, and 0x20 or 0x10 for the index.
        if ((changed & 0x6) == 0) {
            dirty = dirty | (composer.changed(itemScope) ? 4 : 2);
        }
        if ((changed & 0x30) == 0) {
            dirty = dirty | (composer.changed(index) ? 0x20 : 0x10);
        }
        // If the composer may skip this row, skipToGroupEnd below keeps the last drawn output.
        if (composer.shouldExecute((dirty & 0x93) != 0x92, dirty & 0x1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                        802480018,
                        dirty,
                        -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // items must contain Strings and index must be in range, or the get or the cast
            // throws.
            String letter = (String) items.get(index);
            composer.startReplaceGroup(1625863744);
            ComposerKt.sourceInformation(composer, "CN(letter)*696@37719L24,700@38048L39,701@38135L18,694@37626L561:CatalogScreens.kt#khgmzq");
            ComposerKt.sourceInformationMarkerStart(composer, 1715017642, "CC(remember):CatalogScreens.kt#9igjgp");
            // Every changed call runs on each pass; the jump action is rebuilt when visible or
            // scope is a new instance, when focusedItemIdState, listState or the letter changes,
            // or on first composition.
            boolean invalid = composer.changedInstance(visible) | composer.changed(focusedItemIdState)
                    | composer.changedInstance(scope) | composer.changed(listState) | composer.changed(letter);
            Object rememberedClick = composer.rememberedValue();
            if (invalid || rememberedClick == Composer.Companion.getEmpty()) {
                rememberedClick = new SeriesJumpToLetterAction(letter, visible, scope, focusedItemIdState, listState,
                        panelState, pendingListFocusState);
                composer.updateRememberedValue(rememberedClick);
            }
            Function0 onClick = (Function0) rememberedClick;
            ComposerKt.sourceInformationMarkerEnd(composer);
            Modifier modifier = SizeKt.fillMaxWidth(Modifier.Companion, 1.0F);
            // With currentLetter "B", only the "B" row is selected and gets letterFocusRequester;
            // every other row passes false and null.
            boolean selected = Objects.equals(letter, currentLetter);
            FocusRequester requester = Objects.equals(letter, currentLetter) ? letterFocusRequester : null;
            // These three remember blocks read slots by position, so their order must stay the
            // same on each pass; the panel and reset actions take no keys and are built once per
            // row.
            ComposerKt.sourceInformationMarkerStart(composer, 1715028185, "CC(remember):CatalogScreens.kt#9igjgp");
            Object rememberedPanel = composer.rememberedValue();
            if (rememberedPanel == Composer.Companion.getEmpty()) {
                rememberedPanel = new SeriesCategoriesPanelAction(panelState);
                composer.updateRememberedValue(rememberedPanel);
            }
            Function0 panelAction = (Function0) rememberedPanel;
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerStart(composer, 1715030948, "CC(remember):CatalogScreens.kt#9igjgp");
            Object rememberedReset = composer.rememberedValue();
            if (rememberedReset == Composer.Companion.getEmpty()) {
                rememberedReset = new SeriesReturnToListAction(panelState, pendingListFocusState);
                composer.updateRememberedValue(rememberedReset);
            }
            Function0 focusResetAction = (Function0) rememberedReset;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // A mascara final marca os parametros que usam o valor padrao
            TvComponentsKt.FocusButton_6NCvTQU(letter, onClick, modifier, false, selected, requester, null,
                    panelAction, focusResetAction, false, 0L, 0L, composer, 113246592, 0, 3656);
            // Matches the startReplaceGroup above on the path that draws the row.
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }
}

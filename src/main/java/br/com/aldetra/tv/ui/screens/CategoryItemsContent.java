/*
 * Draws one row of the series category list inside a lazy list: it takes the SeriesCategoryEntity
 * at the given index and shows it as a full-width FocusButton. The label carries a lock prefix for
 * ids in lockedCategoryIds, and the row is selected, holding categoryFocusRequester, when
 * categoryState holds its id. A click runs a remembered SeriesCategorySelectAction that gets the
 * category plus the shared states for category, panel, pending focus, transition readiness,
 * focused item and pending scroll, while a remembered SeriesLettersPanelAction touches only
 * panelState. Because categoryState is read during composition, a new value recomposes the rows
 * and moves the selection.
 */
package br.com.aldetra.tv.ui.screens;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.focus.FocusRequester;

import br.com.aldetra.tv.database.SeriesCategoryEntity;
import br.com.aldetra.tv.ui.components.TvComponentsKt;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public final class CategoryItemsContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List items;
    private final Set lockedCategoryIds;
    private final MutableState categoryState;
    private final MutableState focusedItemIdState;
    private final FocusRequester categoryFocusRequester;
    private final MutableState pendingProtectedCategoryState;
    private final MutableState panelState;
    private final MutableState pendingListFocusState;
    private final MutableState categoryTransitionReadyState;
    private final MutableState pendingScrollTopState;

    public CategoryItemsContent(List items, Set lockedCategoryIds, MutableState categoryState,
            MutableState focusedItemIdState, FocusRequester categoryFocusRequester,
            MutableState pendingProtectedCategoryState, MutableState panelState, MutableState pendingListFocusState,
            MutableState categoryTransitionReadyState, MutableState pendingScrollTopState) {
        this.items = items;
        this.lockedCategoryIds = lockedCategoryIds;
        this.categoryState = categoryState;
        this.focusedItemIdState = focusedItemIdState;
        this.categoryFocusRequester = categoryFocusRequester;
        this.pendingProtectedCategoryState = pendingProtectedCategoryState;
        this.panelState = panelState;
        this.pendingListFocusState = pendingListFocusState;
        this.categoryTransitionReadyState = categoryTransitionReadyState;
        this.pendingScrollTopState = pendingScrollTopState;
    }

    /**
     * Generic entry the lazy list calls; it unboxes index and flags, forwards them to the int
     * overload, then returns Unit.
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
        // With changed = 0 nothing is known yet, so the composer is asked: dirty gains 4 if
        // itemScope changed and 2 if not, and the index check below does the same with 0x20 and
        // 0x10.
        if ((changed & 0x6) == 0) {
            dirty = dirty | (composer.changed(itemScope) ? 4 : 2);
        }
        if ((changed & 0x30) == 0) {
            dirty = dirty | (composer.changed(index) ? 0x20 : 0x10);
        }
        // When the dirty bits allow skipping, the else branch keeps the row's previous output
        // instead of rebuilding it.
        if (composer.shouldExecute((dirty & 0x93) != 0x92, dirty & 0x1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                        802480018,
                        dirty,
                        -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // items must hold SeriesCategoryEntity objects and index must be in range, or the get
            // or the cast throws.
            SeriesCategoryEntity category = (SeriesCategoryEntity) items.get(index);
            composer.startReplaceGroup(-1061420262);
            ComposerKt.sourceInformation(composer, "CN(c)*671@36152L33,675@36495L36,669@36002L615:CatalogScreens.kt#khgmzq");
            // A locked category named Drama shows as "🔒 Drama"; an unlocked one shows its name
            // unchanged.
            String label = (lockedCategoryIds.contains(category.getCategoryId()) ? "🔒 " : "") + category.getName();
            ComposerKt.sourceInformationMarkerStart(composer, 381406851, "CC(remember):CatalogScreens.kt#9igjgp");
            // The non-short-circuit | runs every changed call on each pass so the remembered slots
            // stay aligned; the click action is rebuilt only when the locked set instance,
            // categoryState, focusedItemIdState or the category changes, or on first composition.
            boolean invalid = composer.changedInstance(lockedCategoryIds) | composer.changed(categoryState)
                    | composer.changed(focusedItemIdState) | composer.changed(category);
            Object rememberedClick = composer.rememberedValue();
            if (invalid || rememberedClick == Composer.Companion.getEmpty()) {
                rememberedClick = new SeriesCategorySelectAction(category, lockedCategoryIds, pendingProtectedCategoryState,
                        categoryState, panelState, pendingListFocusState, categoryTransitionReadyState,
                        focusedItemIdState, pendingScrollTopState);
                composer.updateRememberedValue(rememberedClick);
            }
            Function0 onClick = (Function0) rememberedClick;
            ComposerKt.sourceInformationMarkerEnd(composer);
            Modifier modifier = SizeKt.fillMaxWidth(Modifier.Companion, 1.0F);
            // When categoryState holds the id of one row, only that row is selected and gets
            // categoryFocusRequester; every other row gets false and null.
            boolean selected = Objects.equals(categoryState.getValue(), category.getCategoryId());
            FocusRequester requester = Objects.equals(categoryState.getValue(), category.getCategoryId())
                    ? categoryFocusRequester : null;
            ComposerKt.sourceInformationMarkerStart(composer, 381417830, "CC(remember):CatalogScreens.kt#9igjgp");
            Object rememberedPanel = composer.rememberedValue();
            // No keys here: each row builds this action on its first composition and reuses it
            // afterwards.
            if (rememberedPanel == Composer.Companion.getEmpty()) {
                rememberedPanel = new SeriesLettersPanelAction(panelState);
                composer.updateRememberedValue(rememberedPanel);
            }
            Function0 panelAction = (Function0) rememberedPanel;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // A mascara final marca os parametros que usam o valor padrao
            TvComponentsKt.FocusButton_6NCvTQU(label, onClick, modifier, false, selected, requester, null, null,
                    panelAction, true, 0L, 0L, composer, 905970048, 0, 3272);
            // Closes the group opened above; only the executing path opens it, so only that path
            // closes it.
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }
}

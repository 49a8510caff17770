/*
 * Builds one variant menu row per index, with a title and subtitle taken from the variant's
 * fields. Clicking a row reports that variant's id through the callback.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import br.com.aldetra.tv.database.ChannelVariantEntity

// Variant list row: source name as title, region, badges and health as subtitle; clicking picks the variant.
internal class VariantItemContent(val items: List<ChannelVariantEntity>, val currentVariantId: Long?, val onVariant: (Long) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val variant = items[index]
        // Badge helpers that return null are dropped, so a row shows zero, one or two badges.
        val badges = listOfNotNull(qualityBadgeLabel(variant), codecBadgeLabel(variant))
        // A blank source name falls back to the stream id, and a null or blank region falls back
        // to Nacional. The subtitle parts are joined with " · " in the order region, badges,
        // health.
        VariantMenuButton(variant.sourceName.ifBlank { "Fonte ${variant.streamId}" }, (listOf(variant.region?.takeIf { it.isNotBlank() } ?: "Nacional") + badges + healthLabel(variant.healthScore)).joinToString(" · "), currentVariantId == variant.id, remember(onVariant, variant) { { onVariant(variant.id) } })
    }
}

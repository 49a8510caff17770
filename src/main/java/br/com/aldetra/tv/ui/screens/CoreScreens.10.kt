package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvListItem

@Composable
private fun HomeChannelListRow(
    model: AppViewModel,
    entity: CanonicalChannelEntity,
    title: String,
    logoUrl: String,
    channelNumber: Int?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Keyed on entity.id so the row reloads its guide data when it shows another channel. It
    // starts as null to null, so the fallback subtitle shows until the lookup returns.
    val epg by produceState<Pair<EpgProgramEntity?, EpgProgramEntity?>>(initialValue = null to null, key1 = entity.id) {
        value = model.container.library.currentAndNext(entity.id)
    }
    // Only the current program feeds the subtitle, and a null channelNumber drops the leading
    // label.
    TvListItem(
        title = title,
        subtitle = epg.first?.title?.let { "Agora: $it" } ?: "Sem programação no momento",
        imageUrl = logoUrl,
        modifier = Modifier.fillMaxWidth(),
        imageHeight = 92.dp,
        leadingLabel = channelNumber?.let { "Canal $it" },
        onClick = onClick,
        onLongClick = onLongClick,
    )
}

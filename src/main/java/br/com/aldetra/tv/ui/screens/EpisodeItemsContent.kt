/*
 * Renders one episode row of a lazy list from an index. It reads the episode, looks up its
 * playback progress by episode id, and hands TvListItem a title, a subtitle, cropped 16:9 artwork
 * and a click handler. The click navigates to the episode player route for that episode id.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.PlaybackProgressEntity
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.TvListItem

internal class EpisodeItemsContent(
    private val items: List<EpisodeEntity>,
    private val progressByEpisode: Map<String, PlaybackProgressEntity>,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Index must lie within items, the same list the lazy list was sized from, or this lookup
        // throws.
        val episode = items[index]
        val progress = progressByEpisode[episode.id]
        TvListItem(
            title = "E${episode.episodeNumber} · ${episode.title}",
            subtitle = listOfNotNull(
                "Temporada ${episode.seasonNumber}",
                episode.duration,
                when {
                    // Completed wins over position, so a finished episode shows Assistido even
                    // when positionMs is above zero. With no progress entry the branch yields null
                    // and listOfNotNull drops it, leaving only season and duration, such as
                    // Temporada 2 · duration.
                    progress?.completed == true -> "Assistido"
                    (progress?.positionMs ?: 0L) > 0 -> {
                        "Continuar de ${formatDuration(progress?.positionMs ?: 0L)}"
                    }
                    else -> null
                }
            ).joinToString(" · "),
            imageUrl = episode.imageUrl,
            modifier = Modifier.fillMaxWidth(),
            imageWidth = 126.dp,
            imageAspectRatio = 16f / 9f,
            imageContentScale = ContentScale.Crop,
            onClick = {
                nav.navigate(Routes.episodePlayer(episode.id))
            }
        )
    }
}

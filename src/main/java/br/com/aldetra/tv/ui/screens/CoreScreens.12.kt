package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvPanel

/*
 * Home screen content: the action buttons, then the recent, live TV, movie and series rows.
 * Card sizes and horizontal padding follow the available width.
 */
@Composable
fun BoxWithConstraintsScope.homeScreenBody(
    recentState: State<List<Any?>>,
    watchState: State<*>,
    progressState: State<*>,
    historyState: State<*>,
    resumeState: State<*>,
    customizationsByChannelId: Map<Long, ChannelCustomizationEntity>,
    model: AppViewModel,
    controller: NavHostController,
    recentEntries: List<*>,
    searchQuery: String,
    liveChannels: List<CanonicalChannelEntity>,
    movies: List<*>,
    series: List<*>
) {
    // Two width breakpoints are used here. Below 1000dp, cards are 220x154dp, and from 1000dp up
    // they are 252x172dp. Padding switches at 900dp instead, so widths from 900dp to 1000dp get
    // the small cards with the wide 36dp padding.
    val cardWidth = if (maxWidth < 1000.dp) 220.dp else 252.dp
            val cardHeight = if (maxWidth < 1000.dp) 154.dp else 172.dp
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = if (maxWidth < 900.dp) 24.dp else 36.dp, vertical = 18.dp)
            ,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    FocusButton("Assistir TV") { openLiveTv(controller) }
                    FocusButton("Abrir guia") { openGuide(controller) }
                    FocusButton("Buscar") { openSearch(controller) }
                }

                // The whole recent section, title included, is left out while the list is empty.
                // Reading recentState.value here recomposes the section when that list changes.
                if (recentState.value.isNotEmpty()) {
                    SectionTitle("Continuar / recentes")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        recentRowItems(
                            recentState, customizationsByChannelId, progressState, watchState, historyState,
                            model, cardHeight, cardWidth, controller, recentEntries, searchQuery, resumeState
                        )
                    }
                }

                SectionTitle("TV ao vivo")
                if (liveChannels.isEmpty()) {
                    TvPanel(Modifier.fillMaxWidth()) {
                        Text("Importe dados nas Configurações para listar canais aqui.", style = MaterialTheme.typography.bodyLarge)
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only the first eight channels are listed here; the rest are reachable via "Ver todos os canais".
                        liveChannels.take(8).forEach { channel ->
                            val customization = customizationsByChannelId[channel.id]
                            // Each customized field overrides the channel's own value separately.
                            // A null custom name, logo or number falls back to the channel's
                            // value, and a channel with no customization entry shows only its own
                            // data.
                            HomeChannelListRow(
                                model,
                                channel,
                                customization?.customName ?: channel.displayName,
                                customization?.customLogoUrl ?: channel.logoUrl,
                                customization?.customNumber ?: channel.channelNumber,
                                { onChannelClick(controller, channel, searchQuery) },
                                { onChannelInfo(controller, channel) }
                            )
                        }
                    }
                    // This limit must match take(8) above, so the button appears only when some
                    // channels are left out of the list. Change both numbers together.
                    if (liveChannels.size > 8) {
                        Spacer(Modifier.height(8.dp))
                        FocusButton("Ver todos os canais") { openAllChannels(controller) }
                    }
                }

                SectionTitle("Filmes")
                // Only cardHeight is passed to the movie and series rows, not cardWidth. Unlike
                // the recent section, these titles always show, even with empty lists.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) { movieRowItems(movies, cardHeight, controller) }

                SectionTitle("Séries")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) { seriesRowItems(series, cardHeight, controller) }

                // This keeps 48dp of scrollable space below the series row.
                Spacer(
                Modifier.height(48.dp
            ))
            }
}

/*
 * Renders the favourites and search screens. Both collect view-model state, drop whatever the
 * parental view hides, and pass the remaining channels, movies and series to catalogSections.
 * Favourites matches the profile's favourite records, by type and item id, against the live, movie
 * and series lists the view model already holds. Search waits for a pause in typing, queries the
 * library for the active server and adds a programme section of its own. Tapping a channel or a
 * programme opens the player on that channel.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.repository.SearchResults
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvTextField
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** The TV, movie and series sections shared by favourites and search; empty sections are left out. */
private fun LazyListScope.catalogSections(nav: NavHostController, channels: List<CanonicalChannelEntity>, movies: List<VodItemEntity>, series: List<SeriesItemEntity>) {
    if (channels.isNotEmpty()) {
        item(content = tvSectionTitleItem)
        // Channel keys carry a "tv:" prefix because they share the outer LazyColumn with the
        // search screen's "epg:" programme keys, and Compose rejects duplicate keys in one list. A
        // null channel number leaves the subtitle out.
        items(channels, key = { "tv:${it.id}" }) { c ->
            TvListItem(c.displayName, c.channelNumber?.let { "Canal $it" }, c.logoUrl, Modifier.fillMaxWidth(), imageWidth = 72.dp, onClick = { nav.navigate(Routes.player(c.id, null)) })
        }
    }
    if (movies.isNotEmpty()) {
        item(content = moviesSectionTitleItem)
        // Each row is a single LazyColumn item holding its own LazyRow, so poster keys only need
        // to be unique within that row. VodItemContent is built for the row and then invoked with
        // the row's item scope and index.
        item { LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) { items(movies.size, { movies[it].id }) { VodItemContent(movies, 150.dp, nav)(this, it) } } }
    }
    if (series.isNotEmpty()) {
        item(content = seriesSectionTitleItem)
        item { LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) { items(series.size, SeriesItemsKey({ (it as SeriesItemEntity).id }, series)) { SeriesItemContent(series, 150.dp, nav)(this, it) } } }
    }
}

/**
 * Shows the current profile's favourites grouped into TV, movies and series, and recomposes
 * whenever any of the four collected flows changes.
 */
@Composable
fun FavoritesScreen(viewModel: AppViewModel, navController: NavHostController) {
    val vm = viewModel
    val nav = navController
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val live by vm.live.collectAsStateWithLifecycle()
    val movies by vm.movies.collectAsStateWithLifecycle()
    val series by vm.series.collectAsStateWithLifecycle()
    val parental = parentalView(vm)
    // Newest first, as the favourites come; those of another server or no longer listed are left out.
    fun ids(type: String) = favorites.filter { it.type == type }.map { it.itemId }
    // Order comes from the favourites, not the catalogue: with favourites [VOD 5, LIVE 2, VOD 9]
    // and movie 9 absent, favoriteMovies is [movie 5]. Each id is found by a linear scan of the
    // whole list.
    val channels = ids("LIVE").mapNotNull { id -> live.firstOrNull { it.id == id } }.filterNot(parental::hides)
    val favoriteMovies = ids("VOD").mapNotNull { id -> movies.firstOrNull { it.id == id } }.filterNot(parental::hides)
    val favoriteSeries = ids("SERIES").mapNotNull { id -> series.firstOrNull { it.id == id } }.filterNot(parental::hides)
    Column(Modifier.fillMaxSize()) {
        MainNav(nav, "favorites")
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { TvPageHeader("Favoritos", "Canais, filmes e séries favoritos deste perfil") }
            // This check runs after parental filtering, so favourites that exist but are all
            // hidden still show the empty state. catalogSections then adds nothing, since it skips
            // empty lists.
            if (channels.isEmpty() && favoriteMovies.isEmpty() && favoriteSeries.isEmpty()) {
                item { EmptyState("Nenhum favorito", "Adicione filmes e séries aos favoritos na tela de detalhes.") }
            }
            catalogSections(nav, channels, favoriteMovies, favoriteSeries)
        }
    }
}

@Composable
fun SearchScreen(viewModel: AppViewModel, navController: NavHostController) {
    val vm = viewModel
    val nav = navController
    val server by vm.activeServer.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed query when the screen is recreated.
    var query by rememberSaveable { mutableStateOf("") }
    // The producer restarts whenever the query or the server id changes, which cancels the
    // previous run, so a keystroke within 300 ms discards the pending search. The state is not
    // reset on restart: earlier results stay on screen until new ones are assigned. With no active
    // server the value is left as it was.
    val results by produceState<SearchResults?>(null, query, server?.id) {
        val serverId = server?.id ?: return@produceState
        // Waits for a pause in typing before searching.
        delay(300)
        // A blank query yields null, which hides both the results and the empty state.
        value = if (query.isBlank()) null else vm.container.library.search(serverId, query)
    }
    val parental = parentalView(vm)
    // Remembered so one formatter serves every row. It formats in the device's default time zone,
    // so a programme starting at 21:00 UTC reads 18:00 on a device set to UTC−3.
    val time = remember { SimpleDateFormat("HH:mm", Locale("pt", "BR")) }
    Column(Modifier.fillMaxSize()) {
        MainNav(nav, "search")
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { TvPageHeader("Busca", "Canais, filmes, séries e programação") }
            item { TvTextField(query, { query = it }, "Buscar", Modifier.fillMaxWidth(), placeholder = "Nome do canal, filme, série ou programa") }
            results?.let { r ->
                val programmes = r.programmes.filterNot { parental.hides(it.first) }
                val channels = r.channels.filterNot(parental::hides)
                val movies = r.movies.filterNot(parental::hides)
                val series = r.series.filterNot(parental::hides)
                catalogSections(nav, channels, movies, series)
                if (programmes.isNotEmpty()) {
                    item(content = programmeSectionTitleItem)
                    // Programme rows come after the catalogue sections and are keyed by programme
                    // id. Tapping one opens the player on its channel.
                    items(programmes, key = { "epg:${it.second.id}" }) { (channel, program) ->
                        TvListItem(
                            program.title,
                            "${channel.displayName} · ${time.format(Date(program.startUtcMillis))}–${time.format(Date(program.endUtcMillis))}",
                            channel.logoUrl, Modifier.fillMaxWidth(), imageWidth = 72.dp,
                            onClick = { nav.navigate(Routes.player(channel.id, null)) },
                        )
                    }
                }
                // Counted after filtering, so a query whose only matches are hidden reads as
                // nothing found.
                if (channels.isEmpty() && movies.isEmpty() && series.isEmpty() && programmes.isEmpty()) {
                    item { EmptyState("Nada encontrado", "Nenhum resultado para \"$query\".") }
                }
            }
        }
    }
}

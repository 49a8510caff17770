/*
 * Builds the movie and series catalog screens of a TV app, their detail pages and the two player
 * screens. Parental blocks are read from the view model's flows into a ParentalView. The list
 * screens use it to drop hidden categories and to mark locked ones, which open a PinDialog whose
 * success stores a session unlock key. Detail and player screens wrap their content in
 * ProtectedContent, which waits for the item, checks its category in the library and shows a
 * loading state, the PIN dialog or the content. The series list passes its MutableState flags
 * (pendingListFocus, transitionReady, pendingScrollTop, restoreAfterDetail) to helpers such as
 * requestCategory and jumpToLetter, and LaunchedEffects act on them so that scrolling happens
 * before focus.
 */
package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.PinDialog
import br.com.aldetra.tv.ui.components.RemoteImage
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.theme.AppColors
import br.com.aldetra.tv.ui.theme.AppRadius
import java.text.Normalizer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The side list the series screen shows beside its list: the categories or the A–Z letters. */
internal enum class CatalogSidePanel { CATEGORIES, LETTERS }

/** The A–Z letter of a title: its first letter without accents, "#" for any other first character. */
internal fun letterOf(name: String): String {
    // NFD splits an accented letter into its base letter and a combining mark, so the first char
    // is the bare letter. For example "Ética" gives 'E' and "çarpa" gives 'C', while "  9 Filhos"
    // is trimmed to '9', which is not in A..Z and gives "#". An empty or blank name has no char
    // and also gives "#".
    val c = Normalizer.normalize(name.trim().take(1), Normalizer.Form.NFD).firstOrNull()?.uppercaseChar()
    return if (c != null && c in 'A'..'Z') c.toString() else "#"
}

/** A position or length in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
internal fun formatDuration(ms: Long): String {
    val s = ms / 1000
    // Integer division drops the leftover milliseconds, and the leading unit is not padded. For
    // example 3_725_000 ms is s = 3725, which gives "1:02:05", and 599_000 ms is s = 599, which
    // gives "9:59".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Opens a category, or leaves it in pendingProtected for the PIN when it is locked. A new category
 * brings the list back to the top, which takes the focus once it is shown (transitionReady); the
 * letters of the category take the side.
 */
internal fun requestCategory(
    lockedIds: Set<String>, pendingProtected: MutableState<String?>, category: MutableState<String>,
    panel: MutableState<CatalogSidePanel>, pendingListFocus: MutableState<Boolean>, transitionReady: MutableState<Boolean>,
    focusedItemId: MutableState<String?>, pendingScrollTop: MutableState<Boolean>, categoryId: String,
) {
    // A locked id changes nothing but pendingProtected. After a correct PIN the caller calls this
    // again with an empty lockedIds, so the category then opens.
    if (categoryId in lockedIds) {
        pendingProtected.value = categoryId
        return
    }
    // Picking the category already open keeps the scroll and the focused series. A new one clears
    // focusedItemId so the target falls back to the first series. It also holds transitionReady
    // false until the category effect has scrolled to the top, so the focus is not requested on a
    // row that is about to move.
    if (category.value != categoryId) {
        transitionReady.value = false
        focusedItemId.value = null
        pendingScrollTop.value = true
        category.value = categoryId
    }
    panel.value = CatalogSidePanel.LETTERS
    pendingListFocus.value = true
}

/** Scrolls the list to the first series of the letter, which then takes the focus. */
internal fun jumpToLetter(
    visible: List<SeriesItemEntity>, scope: CoroutineScope, focusedItemId: MutableState<String?>, listState: LazyListState,
    panel: MutableState<CatalogSidePanel>, pendingListFocus: MutableState<Boolean>, letter: String,
) {
    // The index in visible is also the row index in the series LazyColumn, since that list has no
    // header item.
    val index = visible.indexOfFirst { letterOf(it.name) == letter }
    // A letter with no series in the current list does nothing.
    if (index < 0) return
    // The id is set before the scroll so that row becomes the target holding the list's
    // FocusRequester. The focus flag is raised only after scrollToItem, when the row is composed.
    focusedItemId.value = visible[index].id
    panel.value = CatalogSidePanel.LETTERS
    scope.launch {
        listState.scrollToItem(index)
        pendingListFocus.value = true
    }
}

/** Gives the focus back to the list; the letters stay on the side. */
internal fun returnToList(panel: MutableState<CatalogSidePanel>, pendingListFocus: MutableState<Boolean>) {
    // The screen's LaunchedEffect on pendingListFocus then requests the focus on the list's target
    // row.
    panel.value = CatalogSidePanel.LETTERS
    pendingListFocus.value = true
}

/** The session unlock of a parental block: "<type>:<key>". */
internal fun unlockKey(type: String, key: String) = "$type:$key"

/**
 * The active profile's parental blocks as the settings apply them. A block counts while a PIN is set and
 * its key ("<serverId>:<categoryId>", a channel id for LIVE) was not unlocked with the PIN in this
 * session; blocked content is hidden when "hide blocked content" is on, otherwise it asks the PIN.
 */
internal class ParentalView(private val blocks: Map<String, Set<String>>, private val unlocks: Set<String>, private val hide: Boolean) {
    /**
     * A type with no entry in blocks counts as empty, so it never blocks. For example key
     * "srv1:42" is blocked under VOD_CATEGORY while "VOD_CATEGORY:srv1:42" is not among the
     * unlocks.
     */
    fun blocked(type: String, key: String) = key in blocks[type].orEmpty() && unlockKey(type, key) !in unlocks
    /**
     * Hiding needs both the setting and an active block; otherwise a blocked item stays visible
     * and asks for the PIN.
     */
    fun hidden(type: String, key: String) = hide && blocked(type, key)
    /**
     * A channel is hidden by its own id under LIVE or by its original category under
     * LIVE_CATEGORY.
     */
    fun hides(channel: CanonicalChannelEntity) =
        hidden("LIVE", channel.id) || hidden("LIVE_CATEGORY", "${channel.serverId}:${channel.originalCategoryId}")
    fun hides(movie: VodItemEntity) = hidden("VOD_CATEGORY", "${movie.serverId}:${movie.categoryId}")
    fun hides(series: SeriesItemEntity) = hidden("SERIES_CATEGORY", "${series.serverId}:${series.categoryId}")
}

/**
 * Collects the six flows, so each change of a block list, an unlock or the settings recomposes the
 * caller with a new ParentalView.
 */
@Composable
internal fun parentalView(vm: AppViewModel): ParentalView {
    val technical by vm.technical.collectAsStateWithLifecycle()
    val unlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    val live by vm.blockedLiveChannels.collectAsStateWithLifecycle()
    val liveCategories by vm.blockedLiveCategories.collectAsStateWithLifecycle()
    val vod by vm.blockedVodCategories.collectAsStateWithLifecycle()
    val series by vm.blockedSeriesCategories.collectAsStateWithLifecycle()
    // Without a PIN the map is empty, so blocked and hidden return false for every key.
    val blocks = if (!vm.container.pinManager.hasPin()) emptyMap() else
        mapOf("LIVE" to live, "LIVE_CATEGORY" to liveCategories, "VOD_CATEGORY" to vod, "SERIES_CATEGORY" to series)
    return ParentalView(blocks, unlocks, technical.hideBlockedContent)
}

/**
 * Shows the content of an item only when its category is not blocked for the profile or the PIN was
 * given in this session (ProtectionCheck); leaving the PIN dialog goes back. serverId is null while the
 * item is loading.
 */
@Composable
private fun ProtectedContent(vm: AppViewModel, nav: NavHostController, type: String, serverId: String?, categoryId: String?, content: @Composable () -> Unit) {
    // While the item loads, serverId and categoryId are null and the key is "null:null".
    // produceState is keyed by it, so it runs again once the real ids arrive.
    val key = "$serverId:$categoryId"
    val unlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    val check by produceState(ProtectionCheck(), key) {
        // Until an item with a server is known, the check keeps its initial value and the loading
        // state shows.
        if (serverId == null) return@produceState
        val library = vm.container.library
        // An item without a category, or a profile without a PIN, is never blocked. Otherwise the
        // library decides for the active profile.
        value = ProtectionCheck(true, categoryId != null && vm.container.pinManager.hasPin() && library.isBlocked(library.activeProfileId(), type, key))
    }
    when {
        !check.loaded -> LoadingState()
        // The unlocks come from the session flow, so after a correct PIN the content shows without
        // running the check again. Dismissing the dialog pops the back stack.
        check.blocked && unlockKey(type, key) !in unlocks ->
            PinDialog(vm.container.pinManager, "Conteúdo bloqueado", { nav.popBackStack() }) { vm.unlockParentalSession(unlockKey(type, key)) }
        else -> content()
    }
}

/**
 * Lists movies beside a category column and an A–Z column. The chosen category and the focused
 * movie are saveable, while the pending PIN and focus flags are only remembered.
 */
@Composable
fun MoviesScreen(viewModel: AppViewModel, navController: NavHostController) {
    val vm = viewModel
    val nav = navController
    val movies by vm.movies.collectAsStateWithLifecycle()
    val categories by vm.movieCategories.collectAsStateWithLifecycle()
    val parental = parentalView(vm)
    // An empty id means no category is chosen, so every allowed movie is listed.
    val category = rememberSaveable { mutableStateOf("") }
    val focusedItemId = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingListFocus = remember { mutableStateOf(false) }
    var pendingProtected by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val listRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Hidden categories are left out of the column. Of those shown, the blocked ones are locked
    // and get a lock prefix and the PIN dialog.
    val shown = categories.filterNot { parental.hidden("VOD_CATEGORY", "${it.serverId}:${it.categoryId}") }
    val locked = shown.filter { parental.blocked("VOD_CATEGORY", "${it.serverId}:${it.categoryId}") }.map { it.categoryId }.toSet()
    // Without a category every movie shows; those of blocked categories never do.
    val visible = movies.filter {
        (category.value.isEmpty() || it.categoryId == category.value) && !parental.blocked("VOD_CATEGORY", "${it.serverId}:${it.categoryId}")
    }
    // The letters are sorted as strings, so "#" ('#' is 0x23) comes before "A".
    val letters = visible.map { letterOf(it.name) }.distinct().sorted()
    // Opens a category without checking locks; callers check first. It clears the focused movie so
    // the first movie of the new list becomes the target, and scrolls the list to the top.
    val open = { id: String ->
        category.value = id
        focusedItemId.value = null
        scope.launch { listState.scrollToItem(0) }
    }
    // The flag is reset after each run, so the next true starts the effect again. runCatching
    // absorbs the exception requestFocus throws when no row holds the requester, for example when
    // the list is empty.
    LaunchedEffect(pendingListFocus.value) {
        if (pendingListFocus.value) runCatching { listRequester.requestFocus() }
        pendingListFocus.value = false
    }
    Column(Modifier.fillMaxSize()) {
        MainNav(nav, "movies")
        Row(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LazyColumn(Modifier.width(240.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item(content = movieCategoriesHeader)
                items(shown, key = { it.categoryId }) { c ->
                    val label = (if (c.categoryId in locked) "🔒 " else "") + c.name
                    // A locked category only sets pendingProtected; the PIN dialog below opens it
                    // after a correct PIN.
                    FocusButton(label, { if (c.categoryId in locked) pendingProtected = c.categoryId else open(c.categoryId) }, Modifier.fillMaxWidth(), selected = c.categoryId == category.value, alignStart = true)
                }
            }
            LazyColumn(Modifier.width(72.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item(content = movieAzHeader)
                items(letters) { letter ->
                    FocusButton(letter, {
                        // Moves the focus target to the first movie of that letter, scrolls to its
                        // index in visible and then raises the focus flag.
                        visible.firstOrNull { letterOf(it.name) == letter }?.let { movie ->
                            focusedItemId.value = movie.id
                            scope.launch {
                                listState.scrollToItem(visible.indexOf(movie))
                                pendingListFocus.value = true
                            }
                        }
                    }, Modifier.fillMaxWidth())
                }
            }
            // The remembered movie stays the target only while it is still listed. Otherwise the
            // first movie is the target, or none when the list is empty.
            val target = focusedItemId.value?.takeIf { id -> visible.any { it.id == id } } ?: visible.firstOrNull()?.id
            LazyColumn(Modifier.weight(1f), listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(visible, key = { it.id }) { movie ->
                    TvListItem(
                        movie.name, listOfNotNull(movie.year, movie.rating).joinToString(" · "), movie.streamIcon,
                        (if (movie.id == target) Modifier.focusRequester(listRequester) else Modifier).fillMaxWidth()
                            .onFocusChanged { if (it.isFocused) focusedItemId.value = movie.id },
                        imageWidth = 56.dp, imageAspectRatio = 2f / 3f,
                        onClick = remember(nav, movie) { OpenMovieAction(nav, movie) },
                    )
                }
            }
        }
    }
    // On a correct PIN the unlock key is stored with the active server's id, the dialog closes and
    // the category opens.
    pendingProtected?.let { id ->
        PinDialog(vm.container.pinManager, "Conteúdo bloqueado", { pendingProtected = null }) {
            vm.unlockParentalSession(unlockKey("VOD_CATEGORY", "${vm.activeServer.value?.id}:$id"))
            pendingProtected = null
            open(id)
        }
    }
}

/**
 * Shows a movie's poster, details and play and favorite buttons, behind the parental check of its
 * category.
 */
@Composable
fun MovieDetailScreen(viewModel: AppViewModel, navController: NavHostController, itemId: String) {
    val vm = viewModel
    val nav = navController
    // First shows the saved movie, then replaces it with the refreshed one. A failed refresh
    // yields null, and the saved movie stays.
    val movie by produceState<VodItemEntity?>(null, itemId) {
        value = vm.container.library.movie(itemId)
        // The year and the plot come from the server's movie info; the saved ones show meanwhile.
        runCatching { vm.container.library.refreshMovie(itemId) }.getOrNull()?.let { value = it }
    }
    val progress by vm.progress.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        MainNav(nav, "movie_detail")
        ProtectedContent(vm, nav, "VOD_CATEGORY", movie?.serverId, movie?.categoryId) {
            val m = movie ?: return@ProtectedContent
            // The progress the player saved; a finished movie starts again from the beginning.
            val resume = progress.firstOrNull { it.itemId == m.id && !it.completed && it.positionMs > 0 }
            // Favorites of other types with the same id do not count.
            val favorite = favorites.any { it.type == "VOD" && it.itemId == m.id }
            val playRequester = remember { FocusRequester() }
            // Focuses the first play button once per movie id.
            LaunchedEffect(m.id) { runCatching { playRequester.requestFocus() } }
            Row(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 24.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                Box(Modifier.width(220.dp).aspectRatio(2f / 3f).background(AppColors.surfaceAlt, RoundedCornerShape(AppRadius.cardMd))) {
                    RemoteImage(m.streamIcon, ContentScale.Fit, Modifier.fillMaxSize())
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    TvPageHeader(m.name, listOfNotNull(m.year, m.rating?.let { "★ $it" }).joinToString(" · "))
                    m.plot?.let { Text(it, style = MaterialTheme.typography.bodyLarge, color = AppColors.textSecondary, maxLines = 8, overflow = TextOverflow.Ellipsis) }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // With saved progress there are two buttons. Resume uses the plain route,
                        // and the restart flag true starts from the beginning.
                        if (resume != null) {
                            FocusButton("Continuar de ${formatDuration(resume.positionMs)}", { nav.navigate(Routes.vodPlayer(m.id)) }, focusRequester = playRequester)
                            FocusButton("Começar do início", { nav.navigate(Routes.vodPlayer(m.id, true)) })
                        } else {
                            FocusButton("Assistir", { nav.navigate(Routes.vodPlayer(m.id)) }, focusRequester = playRequester)
                        }
                        FocusButton(if (favorite) "Remover dos favoritos" else "Adicionar aos favoritos", { vm.toggleFavorite("VOD", m.id) })
                    }
                }
            }
        }
    }
}

/** The shared player through a PlayerView with its own controls; the controller's errors show over it. */
@Composable
private fun PlayerSurface(controller: SmartPlayerController) {
    // The buffering flag and the error of the controller's state are drawn over the video.
    val state by controller.state.collectAsStateWithLifecycle()
    val requester = remember { FocusRequester() }
    // Focuses the PlayerView on entry so the remote's keys reach its controls.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once and attaches the controller's player. onRelease detaches it, so
        // the released view no longer holds the player.
        AndroidView(
            { PlayerView(it).apply { player = controller.player; keepScreenOn = true } },
            Modifier.fillMaxSize().focusRequester(requester),
            onRelease = { it.player = null },
        )
        if (state.isBuffering) CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.primary)
        state.error?.let {
            Text(it, Modifier.align(Alignment.Center).padding(32.dp), color = AppColors.error, style = MaterialTheme.typography.titleLarge)
        }
    }
}

/**
 * Plays a movie full screen once its category passes the parental check.
 */
@Composable
fun VodPlayerScreen(viewModel: AppViewModel, navController: NavHostController, itemId: String, restart: Boolean) {
    val movie by produceState<VodItemEntity?>(null, itemId) { value = viewModel.container.library.movie(itemId) }
    ProtectedContent(viewModel, navController, "VOD_CATEGORY", movie?.serverId, movie?.categoryId) {
        val controller = viewModel.container.player
        // Playback starts only after ProtectedContent shows its content, and again whenever itemId
        // changes. The result of PlayerStopOnDispose is disposed when the screen leaves or before
        // a new item starts.
        DisposableEffect(itemId) {
            controller.playVod(itemId, restart)
            PlayerStopOnDispose(controller)
        }
        PlayerSurface(controller)
    }
}

/**
 * Lists series beside a side panel that switches between categories and A–Z letters. Focus moves
 * through flags that the effects below consume in order: scroll first, then focus, with the list
 * restored to its place on return from a series.
 */
@Composable
fun SeriesScreen(viewModel: AppViewModel, navController: NavHostController) {
    val vm = viewModel
    val nav = navController
    val series by vm.series.collectAsStateWithLifecycle()
    val categories by vm.seriesCategories.collectAsStateWithLifecycle()
    val parental = parentalView(vm)
    val category = rememberSaveable { mutableStateOf("") }
    val panel = rememberSaveable { mutableStateOf(CatalogSidePanel.CATEGORIES) }
    val focusedItemId = rememberSaveable { mutableStateOf<String?>(null) }
    // The saved index and offset are read back by the restore effect while restoreAfterDetail is
    // true.
    val savedListIndex = rememberSaveable { mutableIntStateOf(0) }
    val savedListOffset = rememberSaveable { mutableIntStateOf(0) }
    val restoreAfterDetail = rememberSaveable { mutableStateOf(false) }
    val pendingProtected = remember { mutableStateOf<String?>(null) }
    val pendingListFocus = remember { mutableStateOf(false) }
    // These flags use plain remember, so they start over when the screen is composed anew.
    // transitionReady starts true, so a focus request is not held before any category change.
    val transitionReady = remember { mutableStateOf(true) }
    val pendingScrollTop = remember { mutableStateOf(false) }
    val listFocused = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val categoryListState = rememberLazyListState()
    val letterListState = rememberLazyListState()
    val listRequester = remember { FocusRequester() }
    val categoryRequester = remember { FocusRequester() }
    val letterRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    val shown = categories.filterNot { parental.hidden("SERIES_CATEGORY", "${it.serverId}:${it.categoryId}") }
    val locked = shown.filter { parental.blocked("SERIES_CATEGORY", "${it.serverId}:${it.categoryId}") }.map { it.categoryId }.toSet()
    // Without categories every series shows; those of blocked categories never do.
    val visible = series.filter {
        (category.value.isEmpty() || it.categoryId == category.value) && !parental.blocked("SERIES_CATEGORY", "${it.serverId}:${it.categoryId}")
    }
    val letters = visible.map { letterOf(it.name) }.distinct().sorted()
    // The focused series if it is still listed, otherwise the first one. Its letter selects the
    // row the letter panel scrolls to.
    val target = visible.firstOrNull { it.id == focusedItemId.value } ?: visible.firstOrNull()
    val currentLetter = target?.let { letterOf(it.name) }

    // The first category that is not locked is shown first, also when the blocks arrive after the categories.
    LaunchedEffect(shown.isNotEmpty(), locked) {
        // Keyed on the locked set as well, so a category that turns out locked is replaced. For
        // example, with categories a (locked) and b and nothing chosen, b is chosen. If every
        // shown category is locked, the id becomes empty.
        if (category.value.isEmpty() || category.value in locked) category.value = shown.firstOrNull { it.categoryId !in locked }?.categoryId.orEmpty()
    }
    // Runs on every category change, the first included. It scrolls to the top only when
    // requestCategory asked for it, then frees transitionReady for the focus effect.
    LaunchedEffect(category.value) {
        if (pendingScrollTop.value) listState.scrollToItem(0)
        pendingScrollTop.value = false
        transitionReady.value = true
    }
    // Keyed on whether the list has rows, because it can be empty right after returning from a
    // series. The saved position is applied once rows exist, and the focus then follows.
    LaunchedEffect(visible.isNotEmpty()) {
        if (restoreAfterDetail.value && visible.isNotEmpty()) {
            listState.scrollToItem(savedListIndex.intValue, savedListOffset.intValue)
            restoreAfterDetail.value = false
            pendingListFocus.value = true
        }
    }
    // The request waits until the category transition is done and the list has rows. The flag
    // stays true until the focus is actually requested, so an early request is not lost.
    LaunchedEffect(pendingListFocus.value, transitionReady.value, visible.isNotEmpty()) {
        if (pendingListFocus.value && transitionReady.value && visible.isNotEmpty()) {
            runCatching { listRequester.requestFocus() }
            pendingListFocus.value = false
        }
    }
    // The side panel takes the focus on its selected row when it is opened or entered.
    LaunchedEffect(panel.value, listFocused.value, category.value, shown.isNotEmpty()) {
        // The side panel does not take the focus while the list holds it or a list focus or
        // restore is pending, so it cannot pull the focus away from the list.
        if (listFocused.value || pendingListFocus.value || restoreAfterDetail.value) return@LaunchedEffect
        if (panel.value == CatalogSidePanel.CATEGORIES) {
            // indexOfFirst gives -1 when no shown category matches, for example with an empty id,
            // and that is raised to 0.
            categoryListState.scrollToItem(shown.indexOfFirst { it.categoryId == category.value }.coerceAtLeast(0))
            runCatching { categoryRequester.requestFocus() }
        } else {
            // A letter that is null or not listed gives -1 from indexOf, which becomes the first
            // row.
            letterListState.scrollToItem(letters.indexOf(currentLetter).coerceAtLeast(0))
            runCatching { letterRequester.requestFocus() }
        }
    }
    // Back is handled here only while the series list holds the focus; elsewhere it goes to the
    // default handling.
    BackHandler(listFocused.value) { SeriesListBackAction(listFocused, panel)() }

    // Built on each composition from the shared state holders, then called for each row index with
    // the current composer.
    val categoryContent: (LazyItemScope, Int, Composer, Int) -> Unit = CategoryItemsContent(
        shown, locked, category, focusedItemId, categoryRequester, pendingProtected, panel, pendingListFocus, transitionReady, pendingScrollTop,
    )
    val letterContent: (LazyItemScope, Int, Composer, Int) -> Unit = LetterItemsContent(
        letters, visible, focusedItemId, scope, listState, currentLetter, letterRequester, panel, pendingListFocus,
    )
    Column(Modifier.fillMaxSize()) {
        MainNav(nav, "series")
        Row(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // When the focus enters the side panel, listFocused becomes false, which turns off the
            // Back handler and lets the panel effect run.
            Box(Modifier.width(240.dp).onFocusChanged { if (it.hasFocus) listFocused.value = false }) {
                if (panel.value == CatalogSidePanel.CATEGORIES) {
                    LazyColumn(state = categoryListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        item(content = seriesCategoriesHeader)
                        items(shown.size, CategoryItemsKey({ (it as SeriesCategoryEntity).categoryId }, shown), CategoryItemsContentType(CategoryItemsNullContentType, shown)) {
                            categoryContent(this, it, currentComposer, 0)
                        }
                    }
                } else {
                    LazyColumn(Modifier.width(96.dp), letterListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        item(content = seriesAzHeader)
                        items(letters.size, LetterItemsKey({ it as String }, letters), LetterItemsContentType(LetterItemsNullContentType, letters)) {
                            letterContent(this, it, currentComposer, 0)
                        }
                    }
                }
            }
            LazyColumn(Modifier.weight(1f), listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by series id, so a row keeps its state while the list is
                // filtered.
                items(visible.size, SeriesItemsKey({ (it as SeriesItemEntity).id }, visible), SeriesItemsContentType(SeriesItemsNullContentType, visible)) { index ->
                    val s = visible[index]
                    TvListItem(
                        s.name, listOfNotNull(s.genre, s.year).joinToString(" · "), s.cover,
                        (if (s.id == target?.id) Modifier.focusRequester(listRequester) else Modifier).fillMaxWidth()
                            .onFocusChanged { if (it.isFocused) SeriesSelectItemAction(s, focusedItemId, listFocused)() },
                        imageWidth = 56.dp, imageAspectRatio = 2f / 3f,
                        onClick = SeriesOpenDetailAction(s, listState, nav, focusedItemId, savedListIndex, savedListOffset, restoreAfterDetail),
                    )
                }
            }
        }
    }
    // The unlock key uses the active server's id. requestCategory then gets an empty locked set,
    // so it opens the category.
    pendingProtected.value?.let { id ->
        PinDialog(vm.container.pinManager, "Conteúdo bloqueado", { pendingProtected.value = null }) {
            vm.unlockParentalSession(unlockKey("SERIES_CATEGORY", "${vm.activeServer.value?.id}:$id"))
            pendingProtected.value = null
            requestCategory(emptySet(), pendingProtected, category, panel, pendingListFocus, transitionReady, focusedItemId, pendingScrollTop, id)
        }
    }
}

/**
 * Shows a series with its seasons and the episodes of the chosen season, behind the parental check
 * of its category.
 */
@Composable
fun SeriesDetailScreen(viewModel: AppViewModel, navController: NavHostController, itemId: String) {
    val vm = viewModel
    val nav = navController
    val library = vm.container.library
    val series by produceState<SeriesItemEntity?>(null, itemId) { value = library.seriesItem(itemId) }
    Column(Modifier.fillMaxSize()) {
        MainNav(nav, "series")
        ProtectedContent(vm, nav, "SERIES_CATEGORY", series?.serverId, series?.categoryId) {
            val s = series ?: return@ProtectedContent
            // The episode flow is remembered per series id and starts empty until the library
            // emits.
            val episodes by remember(itemId) { library.episodes(itemId) }.collectAsStateWithLifecycle(emptyList())
            val progress by vm.progress.collectAsStateWithLifecycle()
            val favorites by vm.favorites.collectAsStateWithLifecycle()
            var loading by remember { mutableStateOf(true) }
            var error by remember { mutableStateOf<String?>(null) }
            // The episodes come from the server each time; those already saved show meanwhile.
            LaunchedEffect(itemId) {
                // A CancellationException is rethrown so that leaving the screen cancels the
                // refresh as usual. Any other failure becomes a warning above the saved episodes.
                // In both cases loading ends.
                try {
                    library.refreshEpisodes(itemId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    error = "Não foi possível atualizar os episódios: ${e.message ?: e.javaClass.simpleName}"
                }
                loading = false
            }
            // The seasons keep the order of the episodes, each listed once.
            val seasons = remember(episodes) { episodes.map { it.seasonNumber }.distinct() }
            // The value -1 stands for no season until the seasons are known.
            val season = rememberSaveable { mutableIntStateOf(-1) }
            // A saved season the refreshed episodes no longer have is replaced by the first one.
            LaunchedEffect(seasons) { if (season.intValue !in seasons) seasons.firstOrNull()?.let { season.intValue = it } }
            val shown = episodes.filter { it.seasonNumber == season.intValue }
            // associateBy keeps the last record for an itemId that appears more than once.
            val progressByEpisode = remember(progress) { progress.associateBy { it.itemId } }
            val favorite = favorites.any { it.type == "SERIES" && it.itemId == s.id }
            val favoriteRequester = remember { FocusRequester() }
            // Focuses the favorite button once per series.
            LaunchedEffect(s.id) { runCatching { favoriteRequester.requestFocus() } }
            Row(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 18.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                LazyColumn(Modifier.width(320.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { TvPageHeader(s.name, listOfNotNull(s.genre, s.year, s.rating?.let { "★ $it" }).joinToString(" · ")) }
                    s.plot?.let { item { Text(it, style = MaterialTheme.typography.bodyMedium, color = AppColors.textSecondary, maxLines = 6, overflow = TextOverflow.Ellipsis) } }
                    item {
                        FocusButton(if (favorite) "Remover dos favoritos" else "Adicionar aos favoritos", { vm.toggleFavorite("SERIES", s.id) }, Modifier.fillMaxWidth(), focusRequester = favoriteRequester)
                    }
                    items(seasons.size, contentType = SeasonItemsContentType(EpisodeItemsNullContentType, seasons)) { SeasonItemsContent(seasons, season)(this, it) }
                }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    error?.let { item { Text(it, color = AppColors.warning, style = MaterialTheme.typography.bodyMedium) } }
                    // The message shows only when there are no episodes at all: loading text while
                    // the refresh runs, otherwise a no-episodes text.
                    if (episodes.isEmpty()) item { Text(if (loading) "Carregando episódios..." else "Nenhum episódio disponível.", color = AppColors.textSecondary) }
                    items(shown.size, EpisodeItemsKey({ it.id }, shown), EpisodeItemsContentType(EpisodeItemsNullContentType, shown)) {
                        EpisodeItemsContent(shown, progressByEpisode, nav)(this, it)
                    }
                }
            }
        }
    }
}

/**
 * Plays an episode and, when the setting allows, the next ones in the same screen.
 */
@Composable
fun EpisodePlayerScreen(viewModel: AppViewModel, navController: NavHostController, itemId: String) {
    val library = viewModel.container.library
    // The block is checked on the series of the episode. An unknown episode leaves series null, so
    // ProtectedContent keeps showing the loading state.
    val series by produceState<SeriesItemEntity?>(null, itemId) { value = library.episode(itemId)?.let { library.seriesItem(it.seriesId) } }
    ProtectedContent(viewModel, navController, "SERIES_CATEGORY", series?.serverId, series?.categoryId) {
        val controller = viewModel.container.player
        val state by controller.state.collectAsStateWithLifecycle()
        val technical by viewModel.technical.collectAsStateWithLifecycle()
        // The next episode plays in the same screen, so the player is stopped only when the screen is left.
        var current by rememberSaveable(itemId) { mutableStateOf(itemId) }
        // Keyed on the controller and not on the episode, so moving to the next episode does not
        // dispose the effect.
        DisposableEffect(controller) { PlayerStopOnDispose(controller) }
        // Each change of current starts playback of that episode.
        LaunchedEffect(current) { controller.playEpisode(current) }
        // The itemId check ignores an end reported for another item. If nextEpisode returns null,
        // current stays and playback stops at the end.
        LaunchedEffect(state.ended) {
            if (state.ended && state.itemId == current && technical.autoplayNextEpisode) {
                library.nextEpisode(current)?.let { next: EpisodeEntity -> current = next.id }
            }
        }
        PlayerSurface(controller)
    }
}

/*
 * The channel editors, plus the page frame they share with the diagnostics screens.
 * ChannelEditorScreen loads a channel and its variants once. It seeds local fields from the active
 * profile's customisation and writes them all in one call on save, while category membership is
 * written on each click. The merge and move screens pick a channel through ChannelPicker, wait for
 * the view model's job, then go back. VariantTestScreen plays a single variant on the app's shared
 * player, watches its state and writes the outcome into the variant's health.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** A variant that has not reached playing within this time fails its test. */
private const val VARIANT_TEST_TIMEOUT_MS = 20_000L

/**
 * The page of the editors and diagnostics: the top navigation with its section marked, the header
 * with a back button, and the list, which ends with bottomSpacerItem.
 */
@Composable
internal fun EditorPage(nav: NavHostController, section: String, title: String, subtitle: String?, content: LazyListScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // The top navigation, with the given section marked.
        MainNav(nav, section)
        Column(Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TvPageHeader(title, subtitle)
                Spacer(Modifier.weight(1f))
                FocusButton("Voltar", { nav.popBackStack() })
            }
            Spacer(Modifier.height(18.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                content()
                // Appended after content, so every list ends with the spacer, even when content
                // returns early.
                item(content = bottomSpacerItem)
            }
        }
    }
}

/**
 * The active profile's view of a logical channel: name, logo, number, region and hiding are saved
 * together; a custom category changes as soon as it is clicked. The variants link to their test
 * and move screens.
 */
@Composable
fun ChannelEditorScreen(viewModel: AppViewModel, navController: NavHostController, channelId: String) {
    val vm = viewModel
    val nav = navController
    val library = vm.container.library
    // null while loading; then the channel (null when it no longer exists) and its variants.
    val loaded by produceState<Pair<CanonicalChannelEntity?, List<ChannelVariantEntity>>?>(null, channelId) {
        // Loaded once per channelId. The Pair can hold a null channel, which separates "not found"
        // from "still loading".
        value = library.channel(channelId) to library.variants(channelId)
    }
    val profile by vm.activeProfile.collectAsStateWithLifecycle()
    val customizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val categories by vm.customCategories.collectAsStateWithLifecycle()
    // Remembered per channelId so that recomposition does not create a new flow and subscribe
    // again.
    val memberOf by remember(channelId) { library.channelCategoryIds(channelId) }.collectAsStateWithLifecycle(emptyList())
    // Null when the active profile has no customisation for this channel; every field then starts
    // empty or false.
    val custom = customizations.firstOrNull { it.logicalChannelId == channelId }
    // Keyed on the saved customisation, so the fields start from it once it has loaded.
    val name = remember(custom) { mutableStateOf(custom?.customName.orEmpty()) }
    val logo = remember(custom) { mutableStateOf(custom?.customLogoUrl.orEmpty()) }
    // The stored number is shown as text; an empty field means the channel's own number applies.
    val number = remember(custom) { mutableStateOf(custom?.customNumber?.toString().orEmpty()) }
    // "" is the automatic choice: the region of the server applies.
    val region = remember(custom) { mutableStateOf(custom?.regionOverride.orEmpty()) }
    // Visible by default when nothing is saved.
    val hidden = remember(custom) { mutableStateOf(custom?.hidden ?: false) }
    val channel = loaded?.first
    val variants = loaded?.second.orEmpty()
    val codes = BrazilianStates.codes
    val regionItem = RegionItemContent(codes, region)

    EditorPage(nav, "live", channel?.displayName ?: "Editar canal", "Editar canal") {
        // There are three cases. Before loading, the list holds only the spacer. When loading
        // found no channel, the empty state shows. When the channel exists, the form shows.
        if (loaded != null && channel == null) {
            item { EmptyState("Canal não encontrado", "Ele pode ter sido juntado a outro canal ou removido pela sincronização.") }
        }
        if (channel == null) return@EditorPage
        // The placeholder shows the channel's own value, so an empty field reads as "no override".
        item { TvTextField(name.value, { name.value = it }, "Nome exibido", Modifier.fillMaxWidth(), placeholder = channel.displayName) }
        item { TvTextField(logo.value, { logo.value = it }, "URL do logo", Modifier.fillMaxWidth(), placeholder = channel.logoUrl) }
        item {
            // Keeps digits only, up to five, so toIntOrNull on save cannot overflow. For example,
            // "12a345678" becomes "12345".
            TvTextField(number.value, { number.value = it.filter(Char::isDigit).take(5) }, "Número", Modifier.fillMaxWidth(), placeholder = channel.channelNumber?.toString())
        }
        item { SectionTitle("Região") }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selected while region is "", the automatic choice.
                item { FilterChip(region.value.isEmpty(), { region.value = "" }, automaticOptionLabel) }
                items(codes.size, { codes[it] }, RegionItemsContentType(RegionItemsNullContentType, codes)) { regionItem(this, it) }
            }
        }
        item { SectionTitle("Categorias") }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item(content = addToLabelItem)
                items(categories, key = { it.id }) { category ->
                    val member = category.id in memberOf
                    // The write is sent at once with the opposite of the current membership. The
                    // button's selected state follows when memberOf emits again.
                    FocusButton(category.name, { vm.setChannelInCategory(category.id, channelId, !member) }, selected = member)
                }
            }
        }
        item {
            // Changes only the local state; nothing is stored until Salvar.
            TvSettingToggle("Ocultar canal", if (hidden.value) "O canal não aparece nas listas." else "O canal aparece nas listas.", hidden.value) { hidden.value = it }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                FocusButton("Salvar", {
                    // The button is disabled with no profile; the guard also covers a profile that
                    // disappears before the click.
                    val p = profile ?: return@FocusButton
                    // Trimmed blank name and logo become null, so the channel's own values apply.
                    // An empty or unparsable number becomes null, and "" becomes a null region,
                    // which is automatic.
                    vm.setChannelCustomization(
                        ChannelCustomizationEntity(
                            p.id, channelId, name.value.trim().ifEmpty { null }, logo.value.trim().ifEmpty { null },
                            number.value.toIntOrNull(), region.value.ifEmpty { null }, hidden.value,
                        ),
                    )
                    // Goes back at once; the write runs in the view model's scope, so it keeps
                    // running after the screen is gone.
                    nav.popBackStack()
                }, enabled = profile != null)
                FocusButton("Juntar com outro canal", { nav.navigate(Routes.merge(channelId)) })
            }
        }
        item { SectionTitle("Fontes (${variants.size})") }
        items(variants, key = { it.id }) { v ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f)) {
                    // A blank source name falls back to "Fonte <streamId>".
                    Text(v.sourceName.ifBlank { "Fonte ${v.streamId}" }, style = MaterialTheme.typography.titleMedium, color = AppColors.textPrimary)
                    Text(variantDetails(v), style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
                }
                FocusButton("Testar", { nav.navigate(Routes.variantTest(v.id)) })
                FocusButton("Mover", { nav.navigate(Routes.variantMove(v.id)) })
            }
        }
    }
}

/** Another logical channel of the server gives its variants to this one and disappears. */
@Composable
fun MergeChannelsScreen(viewModel: AppViewModel, navController: NavHostController, channelId: String) {
    val channels by viewModel.live.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Falls back to "este canal" when the id is not in the active server's live list.
    val target = channels.firstOrNull { it.id == channelId }?.displayName ?: "este canal"
    // channelId is excluded from the choices, so a channel cannot be merged into itself. join
    // makes the pop wait until the merge is written.
    ChannelPicker(navController, "Juntar canais", "As fontes do canal escolhido passam para $target.", channels, channelId) { source ->
        // Back to the editor once the merge is saved, so it lists the joined variants.
        scope.launch { viewModel.mergeChannels(channelId, source.id).join(); navController.popBackStack() }
    }
}

/**
 * Moves one variant to another logical channel. The list stays empty until the variant has loaded,
 * leaves out the channel the variant belongs to now, and goes back only after moveVariant's job
 * has finished.
 */
@Composable
fun VariantMoveScreen(viewModel: AppViewModel, navController: NavHostController, variantId: Long) {
    // Stays null while loading, and also when the variant is not found, in which case the picker
    // lists nothing.
    val variant by produceState<ChannelVariantEntity?>(null, variantId) { value = viewModel.container.library.variant(variantId) }
    val channels by viewModel.live.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val v = variant
    ChannelPicker(navController, "Mover fonte", v?.let { "Escolha o canal que recebe ${it.sourceName}." }, if (v == null) emptyList() else channels, v?.logicalChannelId) { target ->
        scope.launch { viewModel.moveVariant(variantId, target.id).join(); navController.popBackStack() }
    }
}

/**
 * Lists channels whose display name contains the trimmed filter, ignoring case, and leaves out
 * exceptId. A click on a channel calls onPick with it.
 */
@Composable
private fun ChannelPicker(
    nav: NavHostController,
    title: String,
    subtitle: String?,
    channels: List<CanonicalChannelEntity>,
    exceptId: String?,
    onPick: (CanonicalChannelEntity) -> Unit,
) {
    // rememberSaveable keeps the filter text through configuration changes and saved-state
    // restores.
    val filter = rememberSaveable { mutableStateOf("") }
    // An empty filter matches every channel, since every string contains "".
    val shown = channels.filter { it.id != exceptId && it.displayName.contains(filter.value.trim(), ignoreCase = true) }
    EditorPage(nav, "live", title, subtitle) {
        item { TvTextField(filter.value, { filter.value = it }, "Filtrar canais", Modifier.fillMaxWidth()) }
        items(shown, key = { it.id }) { c ->
            TvListItem(c.displayName, c.channelNumber?.let { "Canal $it" }, c.logoUrl, Modifier.fillMaxWidth(), imageHeight = 48.dp, onClick = { onPick(c) })
        }
    }
}

/**
 * Plays the variant alone: it passes when it reaches playing, and fails on an error, on the
 * player's failover to another variant, or after VARIANT_TEST_TIMEOUT_MS. The result goes into the
 * variant's health (100 or 0).
 */
@Composable
fun VariantTestScreen(viewModel: AppViewModel, navController: NavHostController, variantId: Long) {
    val controller = viewModel.container.player
    val variant by produceState<ChannelVariantEntity?>(null, variantId) { value = viewModel.container.library.variant(variantId) }
    // null while the test runs.
    val passed = remember { mutableStateOf<Boolean?>(null) }
    val failure = remember { mutableStateOf("") }
    // Incrementing this restarts the LaunchedEffect below, which runs the test again.
    val attempt = remember { mutableIntStateOf(0) }
    val v = variant
    // Runs once the variant has loaded and again on each retry; changing either key cancels a run
    // still in progress.
    LaunchedEffect(v, attempt.intValue) {
        if (v == null) return@LaunchedEffect
        passed.value = null
        // Playing with the variant's id asks the player for that variant rather than letting it
        // choose one.
        controller.playChannel(v.logicalChannelId, null, v.id)
        val end = withTimeoutOrNull(VARIANT_TEST_TIMEOUT_MS) {
            // Waits for the first state that has an error, a variant other than the tested one (a
            // failover), or the tested variant playing.
            controller.state.first { it.error != null || (it.variant != null && (it.variant.id != v.id || it.isPlaying)) }
        }
        // Only the third case passes. Example: the tested variant reaches isPlaying with no error,
        // so end holds it and ok is true. A failover state carries another variant id, so ok is
        // false. A timeout leaves end null, so ok is false.
        val ok = end != null && end.error == null && end.variant?.id == v.id
        // Posted, so that it also stops a failover variant that the player starts in the same main-thread task.
        if (!ok) withContext(Dispatchers.Main) { controller.stopPlayback() }
        // The health is either 100 with failed false or 0 with failed true; there is no partial
        // score.
        viewModel.setVariantHealth(v.id, if (ok) 100 else 0, !ok)
        // The player's error text comes first. With no state reached, the message names the
        // timeout in seconds (20 here). A failover gives the generic playback-error text.
        failure.value = end?.error ?: if (end == null) "nada foi reproduzido em ${VARIANT_TEST_TIMEOUT_MS / 1000} segundos." else "erro de reprodução."
        passed.value = ok
    }
    // Playback stops when the screen leaves composition, so the tested stream does not keep
    // playing behind other screens.
    DisposableEffect(controller) { onDispose { controller.stopPlayback() } }

    EditorPage(navController, "live", "Testar fonte", v?.sourceName) {
        item {
            Box(Modifier.fillMaxWidth(0.6f).aspectRatio(16f / 9f).background(Color.Black)) {
                // The view only displays the shared player; its own controls are turned off.
                AndroidView({ PlayerView(it).apply { useController = false; player = controller.player } }, Modifier.fillMaxSize())
            }
        }
        item {
            when (passed.value) {
                null -> Text("Testando a fonte...", color = AppColors.textSecondary)
                true -> Text("A fonte está funcionando.", color = AppColors.success)
                false -> Text("A fonte falhou: ${failure.value}", color = AppColors.error)
            }
        }
        // Disabled while a test runs (passed is null), so runs cannot be stacked by repeated
        // clicks.
        item { FocusButton("Testar novamente", { attempt.intValue++ }, enabled = passed.value != null) }
    }
}

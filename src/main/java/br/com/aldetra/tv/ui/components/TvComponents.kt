/*
 * Shared TV building blocks for the Compose screens. FocusSurface gives every clickable element
 * the same focus look, and the button, card, list row and setting toggle wrap their content in it.
 * The text field, headers, loading state and empty state style Material components with AppColors.
 * ParentalActionButton and PinDialog guard an action with the parental PIN through PinManager. The
 * button opens the dialog only when a PIN is set, and the dialog calls back only after verify
 * accepts the entered digits.
 */
package br.com.aldetra.tv.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.ui.theme.AppColors
import br.com.aldetra.tv.ui.theme.AppRadius

/**
 * The focusable base of the buttons, cards and rows: on a TV the focused element must stand out,
 * so focus changes the background to the primary colour and draws the focus border.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FocusSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    containerColor: Color = Color.Unspecified,
    contentColor: Color = Color.Unspecified,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable () -> Unit,
) {
    // Shared with combinedClickable below, so the focus the clickable receives is what
    // collectIsFocusedAsState reports.
    val interaction = remember { MutableInteractionSource() }
    // Recomposes the surface on every focus change, which drives the colours below.
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    // Focus outranks selection, and both override a given containerColor; with none of them the
    // surface colour applies.
    val background = when {
        focused -> AppColors.primary
        selected -> AppColors.primary.copy(alpha = 0.32f)
        containerColor != Color.Unspecified -> containerColor
        else -> AppColors.surface
    }
    // The border follows the same order: the focus colour, then the primary colour for selected,
    // then the plain divider.
    val borderColor = when {
        focused -> AppColors.focus
        selected -> AppColors.primary
        else -> AppColors.divider
    }
    // clip comes before background and border so both follow the rounded shape. With indication
    // null, the colour and border changes are the only click and focus feedback. The alpha at the
    // end dims the whole content of a disabled element.
    Box(
        modifier
            .clip(shape)
            .background(background, shape)
            .border(if (focused) 3.dp else 1.dp, borderColor, shape)
            .combinedClickable(interactionSource = interaction, indication = null, enabled = enabled, onLongClick = onLongClick, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f),
        contentAlignment = contentAlignment,
    ) {
        // White on the primary background when focused, whatever contentColor says. The content
        // reads this colour through LocalContentColor.
        val textColor = if (focused) Color.White else if (contentColor != Color.Unspecified) contentColor else AppColors.textPrimary
        CompositionLocalProvider(LocalContentColor provides textColor) { content() }
    }
}

/**
 * The app's button. The Java lists of the series screen call it by its JVM name with all twelve
 * parameters, so their order stays as it is. onLeft/onRight take the D-pad side keys (for side
 * panels); containerColor/contentColor replace the default colours when given.
 */
@JvmName("FocusButton_6NCvTQU")
@Composable
fun FocusButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    focusRequester: FocusRequester? = null,
    onFocused: (() -> Unit)? = null,
    onLeft: (() -> Unit)? = null,
    onRight: (() -> Unit)? = null,
    alignStart: Boolean = false,
    containerColor: Color = Color.Unspecified,
    contentColor: Color = Color.Unspecified,
) {
    // Modifiers are added only for the callbacks given, and they come after the caller's modifier.
    var m = modifier
    if (focusRequester != null) m = m.focusRequester(focusRequester)
    if (onFocused != null) m = m.onFocusChanged { if (it.isFocused) onFocused() }
    if (onLeft != null || onRight != null) {
        // A preview handler runs before focus search. Returning true consumes the key, so a side
        // key with a callback runs it instead of moving focus, while a side without a callback
        // still moves focus as usual.
        m = m.onPreviewKeyEvent { event ->
            val action = when {
                // Only key down acts, so one press fires once; the matching key up is not
                // consumed.
                event.type != KeyEventType.KeyDown -> null
                event.key == Key.DirectionLeft -> onLeft
                event.key == Key.DirectionRight -> onRight
                else -> null
            }
            action?.invoke()
            // For example, with only onLeft set, Right returns false here and focus moves to the
            // right neighbour.
            action != null
        }
    }
    // onClick, the built modifier, enabled and selected pass by position; unspecified colours fall
    // back to FocusSurface's defaults.
    FocusSurface(
        onClick, m, enabled, selected,
        containerColor = containerColor,
        contentColor = contentColor,
        contentAlignment = if (alignStart) Alignment.CenterStart else Alignment.Center,
    ) {
        // Long labels wrap to two lines, then end in an ellipsis.
        Text(label, Modifier.padding(horizontal = 18.dp, vertical = 10.dp), style = MaterialTheme.typography.labelLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A bordered panel on the surface colour with 20 dp inner padding. It is not focusable itself, so
 * focus goes to its children.
 */
@Composable
fun TvPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(AppRadius.cardMd)
    Column(
        modifier
            .background(AppColors.surface, shape)
            .border(1.dp, AppColors.divider, shape)
            .padding(20.dp),
        content = content,
    )
}

/**
 * A poster or tile. With backdrop the image area is always drawn (a dark backdrop behind the fitted
 * image, also while it loads); without it the area shows only when there is an image.
 */
@Composable
fun TvCard(
    title: String,
    subtitle: String?,
    imageUrl: String? = null,
    modifier: Modifier = Modifier,
    imageRatio: Float = 16f / 9f,
    badge: String? = null,
    contentScale: ContentScale = ContentScale.Crop,
    backdrop: Boolean = false,
    onClick: () -> Unit,
) {
    FocusSurface(onClick, modifier) {
        Column {
            // The image box is skipped only when there is no backdrop and the URL is null or
            // blank. The badge sits inside that box, so it is hidden in that case too.
            if (backdrop || !imageUrl.isNullOrBlank()) {
                // The aspect ratio sets the box height from the card width, so a card has its
                // final size before the image arrives.
                Box(Modifier.fillMaxWidth().aspectRatio(imageRatio).background(if (backdrop) AppColors.surfaceAlt else Color.Transparent)) {
                    RemoteImage(imageUrl, contentScale, Modifier.fillMaxSize())
                    if (badge != null) {
                        // Drawn after the image, so it sits on top of it at the top-left corner.
                        Text(badge, Modifier.align(Alignment.TopStart).padding(6.dp).background(AppColors.scrim, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                // Up to two lines, so cards in a row can differ in height when titles wrap.
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (!subtitle.isNullOrBlank()) {
                    // Dimmed from the current content colour, so it follows the white text of a
                    // focused card.
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = LocalContentColor.current.copy(alpha = 0.75f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * A row with an optional image: imageHeight fixes its height, otherwise imageWidth its width; the
 * other side follows imageAspectRatio.
 */
@Composable
fun TvListItem(
    title: String,
    subtitle: String? = null,
    imageUrl: String? = null,
    modifier: Modifier = Modifier,
    imageHeight: Dp = Dp.Unspecified,
    imageWidth: Dp = 96.dp,
    imageAspectRatio: Float = 16f / 9f,
    imageContentScale: ContentScale = ContentScale.Fit,
    leadingLabel: String? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    FocusSurface(onClick, modifier, onLongClick = onLongClick) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            if (leadingLabel != null) {
                // A fixed 84 dp width keeps the labels of stacked rows lined up.
                Text(leadingLabel, Modifier.width(84.dp), style = MaterialTheme.typography.labelLarge, color = LocalContentColor.current.copy(alpha = 0.8f))
            }
            if (!imageUrl.isNullOrBlank()) {
                // A specified imageHeight wins. Otherwise the default 96 dp width with a 16:9
                // ratio gives a 54 dp high image.
                val size = if (imageHeight.isSpecified) Modifier.height(imageHeight) else Modifier.width(imageWidth)
                // The surfaceAlt background shows while the image loads and around an image fitted
                // inside the box.
                Box(size.aspectRatio(imageAspectRatio).clip(RoundedCornerShape(8.dp)).background(AppColors.surfaceAlt)) {
                    RemoteImage(imageUrl, imageContentScale, Modifier.fillMaxSize())
                }
            }
            // weight(1f) gives the text whatever width the label and image leave, so long titles
            // ellipsize instead of pushing them out.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = LocalContentColor.current.copy(alpha = 0.75f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** Single-line text field; nextFocusRequester receives focus on the IME action and on D-pad Down. */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    focusRequester: FocusRequester? = null,
    nextFocusRequester: FocusRequester? = null,
) {
    var m = modifier
    if (focusRequester != null) m = m.focusRequester(focusRequester)
    // D-pad Down goes straight to the next field instead of the default focus search.
    if (nextFocusRequester != null) m = m.focusProperties { down = nextFocusRequester }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = m,
        singleLine = true,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(imeAction = if (nextFocusRequester != null) ImeAction.Next else ImeAction.Done),
        keyboardActions = KeyboardActions(onNext = { nextFocusRequester?.requestFocus() }),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = AppColors.textPrimary,
            unfocusedTextColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.surface,
            unfocusedContainerColor = AppColors.surface,
            focusedBorderColor = AppColors.focus,
            unfocusedBorderColor = AppColors.divider,
            focusedLabelColor = AppColors.primary,
            unfocusedLabelColor = AppColors.textSecondary,
            cursorColor = AppColors.primary,
            focusedPlaceholderColor = AppColors.textMuted,
            unfocusedPlaceholderColor = AppColors.textMuted,
        ),
    )
}

/** A whole focusable row that flips the switch when clicked. */
@Composable
fun TvSettingToggle(
    title: String,
    subtitle: String?,
    checked: Boolean,
    modifier: Modifier = Modifier,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row is the click target and passes the opposite of checked. The caller must update
    // checked for the switch to move.
    FocusSurface({ onCheckedChange(!checked) }, modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = LocalContentColor.current.copy(alpha = 0.75f))
                }
            }
            Spacer(Modifier.width(16.dp))
            // A null onCheckedChange makes the Switch display-only, so the row stays the single
            // focus stop.
            Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = AppColors.success))
        }
    }
}

@Composable
fun TvPageHeader(title: String, subtitle: String? = null) {
    // Title with an optional subtitle, placed 4 dp below it only when the subtitle is not blank.
    Column {
        Text(title, style = MaterialTheme.typography.headlineLarge, color = AppColors.textPrimary)
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, style = MaterialTheme.typography.bodyLarge, color = AppColors.textSecondary)
        }
    }
}

@Composable
fun SectionTitle(title: String) {
    // The larger top padding separates a new section from the content above it.
    Text(title, Modifier.padding(top = 22.dp, bottom = 10.dp), style = MaterialTheme.typography.titleLarge, color = AppColors.textPrimary)
}

@Composable
fun LoadingState(message: String = "Carregando...") {
    // Fills the available space and centres the spinner above its message.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = AppColors.primary)
            Spacer(Modifier.height(16.dp))
            Text(message, style = MaterialTheme.typography.bodyLarge, color = AppColors.textSecondary)
        }
    }
}

@Composable
fun EmptyState(title: String, message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    TvPanel(Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.headlineSmall, color = AppColors.textPrimary)
        Spacer(Modifier.height(6.dp))
        Text(message, style = MaterialTheme.typography.bodyLarge, color = AppColors.textSecondary)
        // The button appears only when both a label and an action are given; either one alone
        // shows nothing.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(16.dp))
            FocusButton(actionLabel, onAction)
        }
    }
}

/**
 * A button guarded by the parental PIN: when pinRequired and a PIN is set, a click asks the PIN
 * first; once it is verified, onPinVerified runs (e.g. to authorise the session) and then onClick.
 */
@Composable
fun ParentalActionButton(
    label: String,
    pinManager: PinManager,
    onClick: () -> Unit,
    enabled: Boolean = true,
    pinRequired: Boolean = true,
    onPinVerified: () -> Unit = {},
) {
    // Kept with remember, not rememberSaveable, so an open dialog is not restored after a
    // configuration change.
    var asking by remember { mutableStateOf(false) }
    // When no PIN is required, or none is set, the click runs onClick at once.
    FocusButton(label, { if (pinRequired && pinManager.hasPin()) asking = true else onClick() }, enabled = enabled)
    if (asking) {
        PinDialog(pinManager, "Digite o PIN", onDismiss = { asking = false }) {
            // The dialog is closed first. onPinVerified and onClick then run in that order within
            // the same confirm.
            asking = false
            onPinVerified()
            onClick()
        }
    }
}

/** Asks the parental PIN; onVerified runs only for the right PIN. */
@Composable
fun PinDialog(pinManager: PinManager, title: String, onDismiss: () -> Unit, onVerified: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Attached to the PIN field below so the field can take focus when the dialog opens.
    val field = remember { FocusRequester() }
    // A wrong PIN clears the field and shows the error while the dialog stays open. A right PIN
    // only calls onVerified, so closing the dialog is left to the caller.
    val submit = { if (pinManager.verify(pin)) onVerified() else { wrong = true; pin = "" } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Keeps digits only, at most 8, and any edit hides the error. With confirm enabled
                // from 4 digits, PINs of 4 to 8 digits can be submitted.
                TvTextField(pin, { pin = it.filter(Char::isDigit).take(8); wrong = false }, "PIN", Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation(), focusRequester = field)
                if (wrong) Text("PIN incorreto", Modifier.padding(top = 8.dp), color = AppColors.error)
            }
        },
        confirmButton = { FocusButton("Confirmar", submit, enabled = pin.length >= 4) },
        dismissButton = { FocusButton("Cancelar", onDismiss) },
        containerColor = AppColors.surface,
        titleContentColor = AppColors.textPrimary,
        textContentColor = AppColors.textSecondary,
    )
    // The dialog's content is attached a frame later.
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { field.requestFocus() } }
}

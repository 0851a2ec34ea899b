/*
 * Draws the relay control screen: a header with a connection badge and a refresh button, then a
 * list of relay channels or a full-screen error, loading or empty state. RelayScreen reads one
 * state snapshot from RelayViewModel and passes each user action back to a view model method.
 * RelayItem, TimerDialog and EditNameDialog keep no state of their own. They receive values and
 * callbacks, so what they show changes only when the view model publishes new state. The two
 * dialogs appear whenever the state names a channel for them, and they close only when the view
 * model clears that field.
 */
package pl.torratia.ui.relay

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.DeviceUnknown
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import pl.torratia.R
import pl.torratia.data.model.RelayChannel
import pl.torratia.ui.components.friendlyErrorMessage
import pl.torratia.ui.theme.darkAccent
import pl.torratia.ui.theme.darkAccentGreen
import pl.torratia.ui.theme.darkBg
import pl.torratia.ui.theme.darkCard
import pl.torratia.ui.theme.darkCardActive
import pl.torratia.ui.theme.darkCardBorder
import pl.torratia.ui.theme.darkTextPrimary
import pl.torratia.ui.theme.darkTextSecond

// Dark palette tokens
private val BG       = darkBg
private val CARD     = darkCard
/**
 * Background for cards whose relay is on. RelayItem pairs it with an accent border at 35% alpha,
 * so both the fill and the outline change when isOn flips.
 */
private val CARD_ON  = darkCardActive
private val BORDER   = darkCardBorder
private val ACCENT   = darkAccent
private val GREEN    = darkAccentGreen
private val TXT1     = darkTextPrimary
private val TXT2     = darkTextSecond

/**
 * Hilt supplies the view model by default, scoped to the current navigation entry. The composable
 * holds only the snackbar host; every other branch below depends on fields of uiState:
 * snackbarMessage, timerChannel, editingChannel, isOnline, isOfflineData, error, isLoading,
 * channels and channelNames.
 */
@Composable
fun RelayScreen(
    viewModel: RelayViewModel = hiltViewModel()
) {
    // collectAsState recomposes this function on every new state emission. All branches below read
    // the same snapshot, so the dialogs, header and list never mix two states in one frame.
    val uiState by viewModel.uiState.collectAsState()
    // remember keeps one host across recompositions. Without it, a snackbar being shown would be
    // lost the next time the state changed.
    val snackbarHostState = remember { SnackbarHostState() }

    // The effect is keyed on the message text. When a new message replaces one still on screen,
    // the old coroutine is cancelled before its clearSnackbar call. showSnackbar suspends until
    // the snackbar is dismissed or its short duration ends, so clearSnackbar runs only after that.
    // Posting the same text again without a change in between does not restart the effect.
    LaunchedEffect(uiState.snackbarMessage) {
        uiState.snackbarMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Short)
            viewModel.clearSnackbar()
        }
    }

    // Timer dialog
    uiState.timerChannel?.let { channel ->
        val chName = uiState.channelNames[channel] ?: "Kanał $channel"
        // Shown whenever timerChannel is non-null. The channel name uses the same "Kanał <n>"
        // fallback as the list when channelNames has no entry. AlertDialog draws in its own
        // window, so calling it before Scaffold still puts it on top.
        TimerDialog(
            channelName = chName,
            seconds = uiState.timerSeconds,
            onSecondsChange = viewModel::updateTimerSeconds,
            onConfirm = viewModel::confirmTimer,
            onDismiss = viewModel::dismissTimerDialog
        )
    }

    // Edit name dialog
    uiState.editingChannel?.let { channel ->
        EditNameDialog(
            channel = channel,
            currentName = uiState.editingName,
            onNameChange = viewModel::updateEditingName,
            onConfirm = viewModel::saveChannelName,
            onDismiss = viewModel::cancelEditingName
        )
    }

    // Scaffold passes insets as padding. The column applies them first and then its own 16/8 dp
    // padding, so the content clears the system bars and the snackbar host.
    Scaffold(
        containerColor = BG,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BG)
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.relay_title),
                    color = TXT1,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
                // Groups the badge and the refresh button on the right of the header. SpaceBetween
                // in the outer row pushes this group away from the title.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Cross-fades the badge over 300 ms each time isOnline changes. The lambda
                    // receives the target boolean rather than reading uiState, so the outgoing
                    // badge keeps its old colors while it fades out.
                    AnimatedContent(
                        targetState = uiState.isOnline,
                        transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(300)) },
                        label = "badge"
                    ) { online ->
                        // Connection badge
                        val (bgColor, fgColor, label) = if (online)
                            // The Triple is destructured into background, text color and label.
                            // Only the online branch uses a palette token; the other colors are
                            // literal values.
                            Triple(Color(0xFF0F3320), GREEN, "ONLINE")
                        else
                            Triple(Color(0xFF2A1010), Color(0xFFEF5350), "OFFLINE")

                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .background(bgColor)
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            Text(text = label, color = fgColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The same button triggers refresh in both cases. When isOfflineData is true,
                    // its icon switches to CloudOff and its tint to GREEN.
                    IconButton(onClick = viewModel::refresh) {
                        Icon(
                            imageVector = if (uiState.isOfflineData)
                                Icons.Default.CloudOff else Icons.Default.Refresh,
                            contentDescription = stringResource(R.string.refresh),
                            tint = if (uiState.isOfflineData) GREEN else TXT2
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // Content
            if (uiState.error != null && uiState.channels.isEmpty()) {
                // The branch order sets priority. An error shows full screen only while there are
                // no channels. With channels present, the error is not shown here, and the list
                // stays; a snackbar is the only other message path in this screen. Example: a
                // failed refresh after 4 channels loaded still shows the 4 cards.
                DarkEmptyState(
                    icon = Icons.Default.ErrorOutline,
                    iconTint = Color(0xFFF44336),
                    message = friendlyErrorMessage(uiState.error),
                    actionLabel = stringResource(R.string.retry),
                    onAction = viewModel::refresh
                )
            } else if (uiState.isLoading && uiState.channels.isEmpty()) {
                // The spinner appears only on a load with an empty list and no error. A refresh
                // with channels already shown keeps the list on screen instead.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ACCENT)
                }
            } else if (uiState.channels.isEmpty()) {
                // Reached when there is no error, no loading and still no channels. No retry
                // action is passed, so DarkEmptyState shows no button.
                DarkEmptyState(
                    icon = Icons.Default.DeviceUnknown,
                    message = "Brak kanałów dla tego urządzenia"
                )
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Items are keyed by channel number, so card state follows the channel if the
                    // list is reordered. LazyColumn throws on a duplicate key, so channel numbers
                    // must be unique in the list. Each callback captures channel.isOn from this
                    // composition, and toggleRelay receives the current state, not the desired
                    // one.
                    items(
                        items = uiState.channels,
                        key = { it.channel }
                    ) { channel ->
                        RelayItem(
                            channel = channel,
                            channelName = uiState.channelNames[channel.channel] ?: "Kanał ${channel.channel}",
                            onToggle = { viewModel.toggleRelay(channel.channel, channel.isOn) },
                            onPulse = { viewModel.pulseRelay(channel.channel) },
                            onTimer = { viewModel.showTimerDialog(channel.channel) },
                            onEditName = { viewModel.startEditingName(channel.channel) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one channel as a card. Its fill, border, status dot and status text depend on isOn. While
 * isPending is true, the pulse, timer and switch controls are all disabled, but the rename icon
 * stays active.
 */
@Composable
fun RelayItem(
    channel: RelayChannel,
    channelName: String,
    onToggle: () -> Unit,
    onPulse: () -> Unit,
    onTimer: () -> Unit,
    onEditName: () -> Unit
) {
    val isOn = channel.isOn
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (isOn) CARD_ON else CARD)
            .border(1.dp, if (isOn) ACCENT.copy(alpha = 0.35f) else BORDER, RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The left group has weight(1f) and takes whatever width remains after the buttons and
        // switch are measured. The controls therefore keep their full size, and a long channel
        // name is squeezed instead.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left: status dot + name
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Status dot
                Box(
                    modifier = Modifier
                        .size(11.dp)
                        .clip(CircleShape)
                        .background(if (isOn) GREEN else TXT2.copy(alpha = 0.35f))
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    // The name and its pencil icon sit in one row. The icon is the only clickable
                    // part of the card outside the right-hand controls and is what opens the
                    // rename dialog.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = channelName,
                            color = TXT1,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.width(6.dp))
                        // Edit icon
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edytuj nazwę",
                            modifier = Modifier
                                .size(13.dp)
                                .clickable(onClick = onEditName),
                            tint = TXT2
                        )
                    }
                    Spacer(Modifier.height(2.dp))
                    // Only one status line shows, in this order: pending, then active timer, then
                    // plain on/off. Example: a channel that is pending and has a timer shows only
                    // the pending text.
                    when {
                        channel.isPending -> Text(
                            text = stringResource(R.string.relay_pending),
                            color = ACCENT,
                            fontSize = 11.sp
                        )
                        // Shown when hasTimer is true and the channel is not pending. The icon is
                        // decorative (null description) because the text beside it states the
                        // status.
                        channel.hasTimer -> Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.Timer,
                                contentDescription = null,
                                modifier = Modifier.size(11.dp),
                                tint = ACCENT
                            )
                            Spacer(Modifier.width(3.dp))
                            Text(
                                text = "Timer aktywny",
                                color = ACCENT,
                                fontSize = 11.sp
                            )
                        }
                        else -> Text(
                            text = if (isOn) "WŁ" else "WYŁ",
                            color = if (isOn) GREEN else TXT2,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            // Right: action buttons + toggle
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Pulse
                IconButton(onClick = onPulse, enabled = !channel.isPending) {
                    // The tint is set explicitly, so IconButton's own disabled color does not
                    // apply to the icon. The dim color for the disabled state is therefore chosen
                    // here, from the same isPending check that disables the button.
                    Icon(
                        imageVector = Icons.Default.FlashOn,
                        contentDescription = stringResource(R.string.relay_action_pulse),
                        tint = if (!channel.isPending) ACCENT else TXT2.copy(alpha = 0.3f)
                    )
                }
                // Timer
                IconButton(onClick = onTimer, enabled = !channel.isPending) {
                    // Same pattern as the pulse button, but enabled at 70% accent alpha so the two
                    // actions look different.
                    Icon(
                        imageVector = Icons.Default.Timer,
                        contentDescription = stringResource(R.string.relay_action_timer),
                        tint = if (!channel.isPending) ACCENT.copy(alpha = 0.7f) else TXT2.copy(alpha = 0.3f)
                    )
                }
                // Toggle switch
                Switch(
                    checked = isOn,
                    onCheckedChange = { onToggle() },
                    enabled = !channel.isPending,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor     = Color.White,
                        checkedTrackColor     = ACCENT,
                        uncheckedThumbColor   = TXT2,
                        uncheckedTrackColor   = BORDER,
                        disabledCheckedTrackColor   = ACCENT.copy(alpha = 0.4f),
                        disabledUncheckedTrackColor = BORDER.copy(alpha = 0.4f)
                    )
                )
            }
        }
    }
}

/**
 * A dialog for entering a duration in seconds, with preset chips. The text is owned by the caller
 * through seconds and onSecondsChange. The confirm button is enabled only when the text parses to
 * a positive Int. Examples: "30" is enabled, while "", "0", "-5" and "1.5" are disabled.
 * Confirming passes no value; the caller reads the seconds it already holds.
 */
@Composable
fun TimerDialog(
    channelName: String,
    seconds: String,
    onSecondsChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Timer, contentDescription = null, tint = ACCENT) },
        title = { Text("Timer: $channelName") },
        text = {
            Column {
                Text(text = "Ustaw czas trwania:", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                // The number keyboard only suggests digits and does not filter the text. The
                // length check discards any whole edit longer than 5 characters, so a 6-character
                // paste is dropped rather than cut to 5. The largest accepted value is "99999".
                OutlinedTextField(
                    value = seconds,
                    onValueChange = { if (it.length <= 5) onSecondsChange(it) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(R.string.relay_timer_hint)) },
                    suffix = { Text("s") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor     = TXT1,
                        unfocusedTextColor   = TXT1,
                        focusedBorderColor   = ACCENT,
                        unfocusedBorderColor = BORDER,
                        focusedLabelColor    = ACCENT,
                        cursorColor          = ACCENT
                    )
                )
                Spacer(Modifier.height(10.dp))
                Text(text = "Szybki wybór:", color = TXT2, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip writes its value as text. A chip shows as selected only when the
                    // field text matches exactly, so "030" selects none of them. Labels below 60
                    // show seconds; the rest use whole minutes by integer division, for example 60
                    // gives "1min" and 120 gives "2min".
                    listOf(5, 10, 30, 60, 120).forEach { s ->
                        FilterChip(
                            selected = seconds == s.toString(),
                            onClick = { onSecondsChange(s.toString()) },
                            label = {
                                Text(if (s < 60) "${s}s" else "${s / 60}min")
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = ACCENT.copy(alpha = 0.2f),
                                selectedLabelColor     = ACCENT,
                                containerColor         = BORDER,
                                labelColor             = TXT2
                            )
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = seconds.toIntOrNull()?.let { it > 0 } == true,
                colors = ButtonDefaults.buttonColors(containerColor = ACCENT, contentColor = Color.Black)
            ) { Text(stringResource(R.string.relay_timer_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        containerColor = CARD,
        titleContentColor = TXT1,
        textContentColor  = TXT2
    )
}

/**
 * A rename dialog driven entirely by the caller's currentName and callbacks. Any edit longer than
 * 30 characters is discarded whole, like the timer field. Confirm is disabled for empty or
 * whitespace-only text, but the name is passed on untrimmed. When the field is empty, the
 * placeholder shows the same "Kanał <n>" default the list uses.
 */
@Composable
fun EditNameDialog(
    channel: Int,
    currentName: String,
    onNameChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Edit, contentDescription = null, tint = ACCENT) },
        title = { Text("Nazwa kanału $channel") },
        text = {
            OutlinedTextField(
                value = currentName,
                onValueChange = { if (it.length <= 30) onNameChange(it) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(stringResource(R.string.relay_rename_hint)) },
                placeholder = { Text("Kanał $channel") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor     = TXT1,
                    unfocusedTextColor   = TXT1,
                    focusedBorderColor   = ACCENT,
                    unfocusedBorderColor = BORDER,
                    focusedLabelColor    = ACCENT,
                    cursorColor          = ACCENT
                )
            )
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = currentName.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = ACCENT, contentColor = Color.Black)
            ) { Text(stringResource(R.string.relay_rename_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        containerColor = CARD,
        titleContentColor = TXT1,
        textContentColor  = TXT2
    )
}

// ── Dark-themed empty/error state ─────────────────────────────────────────
@Composable
private fun DarkEmptyState(
    icon: ImageVector,
    iconTint: Color = TXT2,
    message: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    // Fills the space left in the column and centers an icon, a message and an optional button.
    // The button appears only when both actionLabel and onAction are given; passing just one of
    // them shows no button. In RelayScreen, the error branch passes both and the no-channels
    // branch passes neither.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon is decorative (null description); the message text below carries the
            // meaning for accessibility.
            Icon(icon, contentDescription = null, modifier = Modifier.size(52.dp), tint = iconTint)
            Spacer(Modifier.height(12.dp))
            Text(text = message, color = TXT2, style = MaterialTheme.typography.bodyMedium)
            if (actionLabel != null && onAction != null) {
                Spacer(Modifier.height(16.dp))
                // The border brush is replaced with the accent color and the text uses the same
                // accent, matching the other accent-colored controls on this screen.
                OutlinedButton(
                    onClick = onAction,
                    border = ButtonDefaults.outlinedButtonBorder.copy(brush = SolidColor(ACCENT)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = ACCENT)
                ) { Text(actionLabel) }
            }
        }
    }
}

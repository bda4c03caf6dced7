/*
 * Builds one channel row for remote-control navigation: a wide area that plays the channel,
 * optional up/down reorder buttons, and a star button for favorites. The parts share
 * FocusRequesters, and focusProperties link them so the D-pad can move between them. A select
 * press stores its start time in state. A LaunchedEffect keyed on that time calls the favorite
 * action after 500 ms if the key is still down. On key-up, play or favorite runs only if the held
 * action has not already fired. Losing focus clears the press state.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midalio.iptv.ui.theme.FazaOrange
import com.midalio.iptv.ui.theme.FazaYellow
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelActionRow(
    isFavorite: Boolean,
    showMoveButtons: Boolean,
    channelName: String,
    requester: FocusRequester?,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onFocusChange: (Boolean) -> Unit = {},
    content: @Composable RowScope.(Boolean) -> Unit
) {
    // When the caller passes a requester, it replaces the remembered one, so outside code can
    // focus the play area; the remembered instance then goes unused.
    val playRequester = remember { FocusRequester() }.let { requester ?: it }
    val favoriteRequester = remember { FocusRequester() }
    val moveUpRequester = remember { FocusRequester() }
    val moveDownRequester = remember { FocusRequester() }
    // rowFocused mirrors the play area's focus, so onFocusChange is called only on real
    // transitions.
    var rowFocused by remember { mutableStateOf(false) }
    // Holds the eventTime of the first select KeyDown; null means no press is in progress, and
    // each change restarts the effect below.
    var startedAt by remember { mutableStateOf<Long?>(null) }
    // Makes sure one press triggers at most one favorite call, whether it comes from the timer or
    // from key-up.
    var longFired by remember { mutableStateOf(false) }
    // The delayed effect calls the latest lambdas without being restarted when the caller passes
    // new ones.
    val latestFavorite by rememberUpdatedState(onFavorite)
    val latestPlay by rememberUpdatedState(onPlay)

    // Holding the select key for 500 ms triggers the favorite action once.
    LaunchedEffect(startedAt) {
        // Key-up sets startedAt to null, which cancels the running delay, so a short press never
        // reaches the favorite call.
        if (startedAt == null) return@LaunchedEffect
        delay(500L)
        // This is checked again after the delay because focus loss or key-up may have reset the
        // state while it was suspended.
        if (startedAt != null && !longFired) {
            longFired = true
            latestFavorite()
        }
    }

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier
                .weight(1f)
                .focusRequester(playRequester)
                .focusProperties { right = favoriteRequester }
                .onFocusChanged {
                    if (rowFocused != it.isFocused) {
                        rowFocused = it.isFocused
                        onFocusChange(it.isFocused)
                    }
                    // A press that starts here but ends after focus moves away must not leave a
                    // pending timer or a stale start time.
                    if (!it.isFocused) {
                        startedAt = null
                        longFired = false
                    }
                }
                .onPreviewKeyEvent { event ->
                    val selectKey = event.key == Key.DirectionCenter ||
                        event.key == Key.Enter ||
                        event.key == Key.NumPadEnter
                    when {
                        selectKey && event.type == KeyEventType.KeyDown -> {
                            // Auto-repeat KeyDown events while the key is held leave startedAt
                            // unchanged, so the hold is timed from the first press; returning true
                            // consumes the event so combinedClickable does not also react.
                            if (startedAt == null) {
                                startedAt = event.nativeKeyEvent.eventTime
                                longFired = false
                            }
                            true
                        }
                        selectKey && event.type == KeyEventType.KeyUp -> {
                            // If the timer already fired, key-up only resets state. Otherwise the
                            // held time is measured: down at 1000 and up at 1600 gives 600, which
                            // is at least 500, so favorite runs; up at 1300 gives 300, so play
                            // runs.
                            startedAt?.takeIf { !longFired }?.let { start ->
                                if (event.nativeKeyEvent.eventTime - start >= 500L) {
                                    latestFavorite()
                                } else {
                                    latestPlay()
                                }
                            }
                            startedAt = null
                            longFired = false
                            true
                        }
                        // Right is consumed on both key phases but moves focus only on KeyDown; it
                        // jumps straight to the star button and skips the move buttons.
                        event.key == Key.DirectionRight -> {
                            if (event.type == KeyEventType.KeyDown) favoriteRequester.requestFocus()
                            true
                        }
                        else -> false
                    }
                }
                .combinedClickable(onClick = onPlay, onLongClick = onFavorite)
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The slot receives the focus flag so the caller can restyle the row content.
            content(rowFocused)
        }

        if (showMoveButtons) {
            // The two move buttons are stacked and linked up/down to each other; from either one,
            // left returns to the play area and right goes to the star.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                ChannelActionButton(
                    text = "▲",
                    selected = false,
                    description = "Przesuń kanał w górę",
                    requester = moveUpRequester,
                    leftRequester = playRequester,
                    rightRequester = favoriteRequester,
                    downRequester = moveDownRequester,
                    onClick = onMoveUp
                )
                ChannelActionButton(
                    text = "▼",
                    selected = false,
                    description = "Przesuń kanał w dół",
                    requester = moveDownRequester,
                    leftRequester = playRequester,
                    rightRequester = favoriteRequester,
                    upRequester = moveUpRequester,
                    onClick = onMoveDown
                )
            }
            Spacer(Modifier.width(8.dp))
        }

        // The star button has no right neighbour; its up and down links go to the move buttons
        // only when they are shown.
        ChannelActionButton(
            text = if (isFavorite) "★" else "☆",
            selected = isFavorite,
            description = "Ulubione: $channelName",
            requester = favoriteRequester,
            leftRequester = playRequester,
            upRequester = if (showMoveButtons) moveUpRequester else null,
            downRequester = if (showMoveButtons) moveDownRequester else null,
            onClick = onFavorite
        )
    }
}

/**
 * A 48 dp rounded button that overrides only the focus directions given non-null requesters, and
 * leaves the others to default focus search.
 */
@Composable
private fun ChannelActionButton(
    text: String,
    selected: Boolean,
    description: String,
    requester: FocusRequester,
    leftRequester: FocusRequester,
    rightRequester: FocusRequester? = null,
    upRequester: FocusRequester? = null,
    downRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    // Local focus state drives both the background and the text colour.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(10.dp))
            .focusRequester(requester)
            .focusProperties {
                left = leftRequester
                if (rightRequester != null) right = rightRequester
                if (upRequester != null) up = upRequester
                if (downRequester != null) down = downRequester
            }
            .onFocusChanged { focused = it.isFocused }
            .semantics {
                contentDescription = description
                stateDescription = if (selected) "W ulubionych" else "Nie w ulubionych"
            }
            .clickable(onClick = onClick)
            .background(
                when {
                    // Focus takes precedence over selection, so a focused favorite shows orange,
                    // and an unfocused one shows a translucent tint.
                    focused -> FazaOrange
                    selected -> Color(0x33FFB23F)
                    else -> Color(0x1AFFFFFF)
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // Yellow text marks a selected button only while it is unfocused, and stays white on the
        // orange focus background.
        Text(
            text,
            fontSize = 22.sp,
            color = if (selected && !focused) FazaYellow else Color.White
        )
    }
}

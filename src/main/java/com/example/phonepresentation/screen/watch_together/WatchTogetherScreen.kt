/*
 * Compose screens for a shared movie room, driven by one WatchTogetherViewModel whose uiState flow
 * every screen collects. The host entry asks the model to create a room for a movie; the join
 * entry collects a six-character code and calls joinRoom. Both then hand the same model to the
 * shared content. The shared content shows the room code while waiting, the members, a countdown
 * banner, the host's start button and an emoji bar. Navigation to the movie follows
 * navigateToMovieId in state, and each sent reaction comes back in floatingReactions, floats
 * upward and is passed to dismissReaction.
 */
package com.example.phonepresentation.screen.watch_together

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.WatchReaction
import com.example.domain.model.WatchRoomStatus
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.koin.androidx.compose.koinViewModel

// ── Colors ─────────────────────────────────────────────────────────────────
private val BgColor = Color(0xFF111118)
private val AccentColor = Color(0xFF00D4AA)
private val CardColor = Color(0xFF1C1C28)

// ── Entry points ───────────────────────────────────────────────────────────

/** Host path: create a room then show waiting screen. */
@Composable
fun WatchTogetherHostScreen(
    movieId: Long,
    movieTitle: String,
    moviePoster: String,
    onNavigateToMovie: (movieId: Long, roomCode: String) -> Unit,
    onBack: () -> Unit,
    model: WatchTogetherViewModel = koinViewModel(),
) {
    // Create room once per movie id
    LaunchedEffect(movieId) {
        // Keyed on movieId, so recomposition with the same id does not create a second room, while
        // a new id cancels this effect and creates another; a change to title or poster alone does
        // nothing.
        model.createRoom(movieId, movieTitle, moviePoster)
    }
    WatchTogetherScreenContent(model, onNavigateToMovie, onBack)
}

/** Joiner path: enter a room code then show waiting screen. */
@Composable
fun WatchTogetherJoinScreen(
    onNavigateToMovie: (movieId: Long, roomCode: String) -> Unit,
    onBack: () -> Unit,
    model: WatchTogetherViewModel = koinViewModel(),
) {
    val state by model.uiState.collectAsState()
    // The content takes over as soon as joinRoom sets loading, so the spinner shows during the
    // request; if it ends with no room and loading false, the code entry returns with state.error
    // shown beneath the field.
    val entered = state.room != null || state.isLoading
    if (!entered) {
        JoinCodeEntry(
            error = state.error,
            onSubmit = { code -> model.joinRoom(code) },
            onBack = onBack,
        )
    } else {
        WatchTogetherScreenContent(model, onNavigateToMovie, onBack)
    }
}

// ── Join code entry ────────────────────────────────────────────────────────

@Composable
private fun JoinCodeEntry(
    error: String?,
    onSubmit: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Plain remember, not rememberSaveable, so a typed code is lost when the activity is
    // recreated.
    var code by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgColor)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Смотреть вместе", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Введите код комнаты от друга", color = Color.Gray, fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))
        // Typing "abc1234" leaves "ABC123": the text is uppercased first, then cut to six
        // characters.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.uppercase().take(6) },
            label = { Text("Код комнаты") },
            singleLine = true,
        )
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = Color(0xFFFF6B6B), fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        // Submission needs exactly six characters; the click handler repeats the enabled check, so
        // a short code never reaches onSubmit.
        Button(
            onClick = { if (code.length == 6) onSubmit(code) },
            enabled = code.length == 6,
        ) {
            Text("Войти")
        }
        Spacer(Modifier.height(8.dp))
        Text("Назад", color = Color.Gray, modifier = Modifier.clickable { onBack() })
    }
}

// ── Main content ───────────────────────────────────────────────────────────

@Composable
private fun WatchTogetherScreenContent(
    model: WatchTogetherViewModel,
    onNavigateToMovie: (movieId: Long, roomCode: String) -> Unit,
    onBack: () -> Unit,
) {
    val state by model.uiState.collectAsState()

    // Navigate once the view model sets a movie to open
    LaunchedEffect(state.navigateToMovieId) {
        // Runs each time navigateToMovieId changes and returns at once while it is null. The model
        // is told first, then the callback runs; with no room in state, the code passed along is
        // an empty string.
        val movieId = state.navigateToMovieId ?: return@LaunchedEffect
        val roomCode = state.room?.roomCode ?: ""
        model.onNavigatedToMovie()
        onNavigateToMovie(movieId, roomCode)
    }

    // Leaves the room when this content leaves the composition, unless watching has begun: the
    // members then go on to the movie and its player, still in the room.
    DisposableEffect(Unit) {
        LeaveRoomOnDispose(model)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BgColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // Loading with no room shows the spinner, and a room present wins even while loading. With
        // neither, only the background is drawn, as when creating a room fails on the host path.
        when {
            state.isLoading && state.room == null -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = AccentColor,
                )
            }
            state.room != null -> {
                val room = state.room!!
                // The column is declared before the overlay in the same Box, so the floating
                // emojis are drawn above the room content.
                Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                    // Back
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("← Назад", color = Color.Gray, modifier = Modifier.clickable { onBack() })
                    }
                    Spacer(Modifier.height(20.dp))

                    Text("Смотреть вместе", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(room.movieTitle, color = AccentColor, fontSize = 14.sp)
                    Spacer(Modifier.height(20.dp))

                    // Room code (visible while waiting)
                    if (room.status == WatchRoomStatus.WAITING) {
                        // A CompositionLocal can only be read during composition, so the clipboard
                        // is fetched here and captured by the onCopy lambda instead of being read
                        // inside it.
                        val clipboard = LocalClipboardManager.current
                        RoomCodeCard(
                            code = room.roomCode,
                            onCopy = { clipboard.setText(AnnotatedString(room.roomCode)) },
                        )
                        Spacer(Modifier.height(16.dp))
                    }

                    // Members list
                    Text("В комнате (${room.members.size}):", color = Color.White, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    room.members.forEach { member ->
                        MemberRow(member.displayName)
                        Spacer(Modifier.height(4.dp))
                    }

                    Spacer(Modifier.height(20.dp))

                    // Countdown banner (shown once countdown started)
                    val countdownEndsAt = room.countdownEndsAt
                    // Copying countdownEndsAt into a local lets the compiler smart-cast it to
                    // non-null for CountdownBanner, which a property of another class does not
                    // allow.
                    if (room.status == WatchRoomStatus.COUNTDOWN && countdownEndsAt != null) {
                        CountdownBanner(countdownEndsAt)
                        Spacer(Modifier.height(16.dp))
                    }

                    // Host "Start Countdown" button
                    if (room.status == WatchRoomStatus.WAITING && room.hostUserId == model.getCurrentUserId()) {
                        // Only the user whose id matches hostUserId sees this button, and only
                        // while the room is WAITING; state.error is shown in this branch too,
                        // under the button.
                        Button(
                            onClick = { model.startCountdown() },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Начать")
                        }
                        state.error?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp) }
                        Spacer(Modifier.height(12.dp))
                    }

                    // Emoji sender bar (hidden once the room has ended)
                    if (room.status != WatchRoomStatus.ENDED) {
                        // Shown for every status except ENDED, so reactions can still be sent
                        // while the countdown runs.
                        EmojiBar(onEmoji = { model.sendReaction(it) })
                    }

                    if (room.status == WatchRoomStatus.ENDED) {
                        Spacer(Modifier.height(24.dp))
                        Text(
                            "Комната завершена.",
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.Gray,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Floating emojis
                FloatingReactionsOverlay(state.floatingReactions) { model.dismissReaction(it) }
            }
        }
    }
}

// ── Sub-composables ────────────────────────────────────────────────────────

@Composable
private fun RoomCodeCard(code: String, onCopy: () -> Unit) {
    // Clip comes before background so the fill takes the rounded shape; the border uses the same
    // shape so both outlines match.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CardColor)
            .border(1.dp, AccentColor.copy(0.4f), RoundedCornerShape(12.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text("Код комнаты", color = Color.Gray, fontSize = 12.sp)
            Text(code, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
        }
        Text("Копировать", color = AccentColor, modifier = Modifier.clickable { onCopy() })
    }
}

@Composable
private fun MemberRow(name: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(AccentColor.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) on an empty name gives an empty string, which leaves the avatar circle blank
            // instead of throwing.
            Text(name.take(1).uppercase(), color = AccentColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Text(name, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * Parses an ISO-8601 offset timestamp to epoch ms.
 * Uses java.time on API 26+, SimpleDateFormat fallback below API 26.
 */
@Suppress("DEPRECATION")
private fun parseIsoOffsetToEpochMs(iso: String): Long? = try {
    // Any parse failure is caught and turned into null, so a bad timestamp never throws into
    // composition. OffsetDateTime needs the offset in the text. The older path uses pattern XXX,
    // which reads offsets written like +03:00 or as Z.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    } else {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            .parse(iso)?.time
    }
} catch (_: Exception) { null }

@Composable
private fun CountdownBanner(endsAt: String) {
    // Shows 5 until the first tick; if endsAt cannot be parsed the loop never starts and 5 stays
    // on screen.
    var secondsLeft by remember { mutableStateOf(5) }
    LaunchedEffect(endsAt) {
        val endMs = parseIsoOffsetToEpochMs(endsAt) ?: return@LaunchedEffect
        while (isActive) {
            // Integer division truncates, so 3700 ms remaining shows 3. A past end time gives a
            // negative value, which is clamped to 0 and ends the loop. Polling every 500 ms keeps
            // the shown second at most about half a second late.
            val left = ((endMs - System.currentTimeMillis()) / 1000L).toInt().coerceAtLeast(0)
            secondsLeft = left
            if (left <= 0) break
            delay(500)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AccentColor.copy(alpha = 0.15f))
            .border(1.dp, AccentColor, RoundedCornerShape(12.dp))
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Запуск через", color = AccentColor, fontSize = 14.sp)
            Text("$secondsLeft", color = Color.White, fontSize = 56.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun EmojiBar(onEmoji: (String) -> Unit) {
    // Each entry is passed to onEmoji exactly as written in this list.
    val emojis = listOf("\u2764\ufe0f", "😂", "😮", "😢", "👍", "🔥")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        emojis.forEach { emoji ->
            Text(
                text = emoji,
                fontSize = 28.sp,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { onEmoji(emoji) }
                    .padding(8.dp),
            )
        }
    }
}

@Composable
private fun FloatingReactionsOverlay(reactions: List<WatchReaction>, onDismiss: (WatchReaction) -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        reactions.forEach { reaction ->
            key(reaction.id) {
                FloatingEmoji(reaction, onFinished = { onDismiss(reaction) })
            }
        }
    }
}

@Composable
private fun FloatingEmoji(reaction: WatchReaction, onFinished: () -> Unit) {
    // The offset starts at 0 and tween(2000) moves it to -300 over two seconds; a negative y
    // offset moves the emoji up.
    val offsetY = remember { Animatable(0f) }
    var visible by remember { mutableStateOf(true) }

    LaunchedEffect(reaction.id) {
        offsetY.animateTo(-300f, animationSpec = tween(2000))
        // Clearing visible starts the 300 ms fade and slide exit. onFinished is called right
        // after, without waiting for that exit animation to end.
        visible = false
        onFinished()
    }

    AnimatedVisibility(
        visible = visible,
        exit = fadeOut(tween(300)) + slideOutVertically(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = offsetY.value.dp)
                .padding(start = (reaction.id % 10 * 28 + 16).dp, bottom = 80.dp),
            contentAlignment = Alignment.BottomStart,
        ) {
            Text(text = reaction.emoji, fontSize = 32.sp)
        }
    }
}

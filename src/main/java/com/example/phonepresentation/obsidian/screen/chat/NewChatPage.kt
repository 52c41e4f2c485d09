/*
 * A chat screen that shows `ChatViewModel.uiState` and sends every user action back to the view
 * model: typing, sending, choosing or clearing a reply target, attaching or clearing a movie, and
 * searching in the picker. The composable holds no state of its own apart from the list scroll
 * position. Message rows and picker rows come from `MessageItemContent` and `MovieItemContent`,
 * each called per index inside a `LazyColumn`. Each message is drawn by `ChatMessageBubble`.
 * `InputAttachmentRow` shows whatever sits above the input, and `MoviePickerRow` draws one search
 * result.
 */
package com.example.phonepresentation.obsidian.screen.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.example.domain.model.ChatMessage
import com.example.domain.model.MovieModel
import com.example.phonepresentation.obsidian.palette.palette
import com.example.phonepresentation.screen.main.pages.chat.ChatViewModel
import com.example.phonepresentation.util.posterUrl
import org.koin.androidx.compose.koinViewModel

/**
 * The common chat: messages polled by the view model, the input with an attached movie and a reply
 * target, and the movie picker with its search.
 */
@Composable
fun NewChatPage(
    navigateToMovieDetailsScreen: (String) -> Unit,
    vm: ChatViewModel = koinViewModel(),
) {
    val state by vm.uiState.collectAsState()
    val listState = rememberLazyListState()
    val messages = state.messages
    // Rebuilt on each recomposition from the current messages and user id. Its result is called
    // with the item scope and an index inside `items`, so it must accept any index from 0 to
    // `messages.size - 1`.
    val messageContent = MessageItemContent(messages, vm.getCurrentUserId(), navigateToMovieDetailsScreen, vm)

    // A new message (sent or polled) scrolls the list to the newest one at the bottom.
    LaunchedEffect(messages.size) {
        // The guard avoids `scrollToItem(-1)` on an empty list; with 5 messages it scrolls to
        // index 4. The effect is keyed on the count, so a change that keeps the same number of
        // messages does not scroll.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }

    Column(modifier = Modifier.fillMaxSize().background(palette.background)) {
        Text(
            text = "Чат",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = palette.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The spinner shows only on the first load. Once messages exist, later loads keep the
            // list on screen even while `isLoading` is true.
            if (state.isLoading && messages.isEmpty()) {
                CircularProgressIndicator(color = palette.accent, modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are addressed by position without keys.
                    items(messages.size) { index -> messageContent(this, index) }
                }
            }
        }

        // When the target has no text, the row falls back to its movie title, then to an empty
        // string. The reply row and the movie row can both show, with the reply above.
        state.replyTarget?.let { target ->
            InputAttachmentRow(
                title = "Ответ: ${target.displayName}",
                text = target.message.ifBlank { target.movieTitle.orEmpty() },
                onRemove = { vm.clearReplyTarget() },
                removeIcon = ComposableSingletons.removeReplyIcon,
            )
        }
        state.selectedMovie?.let { movie ->
            InputAttachmentRow(
                title = "Фильм",
                text = movie.title,
                onRemove = { vm.clearSelectedMovie() },
                removeIcon = ComposableSingletons.removeMovieIcon,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().background(palette.surface).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { vm.openMoviePicker() }, content = ComposableSingletons.attachMovieIcon)
            // The field shows `state.inputText` only. Each keystroke goes to `onInputChange` and
            // comes back through `uiState`, so the view model decides what the field holds.
            TextField(
                value = state.inputText,
                onValueChange = { vm.onInputChange(it) },
                modifier = Modifier.weight(1f),
                placeholder = {
                    Text("\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0432 \u0447\u0430\u0442...", color = palette.textSecondary, fontSize = 14.sp)
                },
                maxLines = 4,
                colors = chatFieldColors(),
            )
            // `sendMessage` takes no arguments; the text, attached movie and reply target it sends
            // come from the view model's own state.
            IconButton(onClick = { vm.sendMessage() }) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = palette.accent)
            }
        }
    }

    // The dialog exists only while `isPickerOpen` is true. Back or a tap outside calls
    // `closeMoviePicker`, which is expected to clear that flag.
    if (state.isPickerOpen) {
        val results = state.searchResults
        // Built from the same `searchResults` snapshot that sizes the `items` call below, so every
        // index it receives is in range.
        val movieContent = MovieItemContent(results, vm)
        Dialog(onDismissRequest = { vm.closeMoviePicker() }) {
            // The height is capped at 520 dp, so a long result list scrolls inside the dialog
            // rather than growing past that cap.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(palette.surface)
                    .padding(12.dp),
            ) {
                TextField(
                    value = state.searchQuery,
                    onValueChange = { vm.onSearchQueryChange(it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0444\u0438\u043b\u044c\u043c\u0430 \u0438\u043b\u0438 \u0441\u0435\u0440\u0438\u0430\u043b\u0430...", color = palette.textSecondary)
                    },
                    singleLine = true,
                    colors = chatFieldColors(),
                )
                // The spinner sits between the field and the list; earlier results stay visible
                // under it while a new search runs.
                if (state.isSearching) {
                    CircularProgressIndicator(
                        color = palette.accent,
                        modifier = Modifier.padding(12.dp).size(24.dp).align(Alignment.CenterHorizontally),
                    )
                }
                LazyColumn(modifier = Modifier.padding(top = 8.dp)) {
                    // Results are addressed by position only, like the message list.
                    items(results.size) { index -> movieContent(this, index) }
                }
            }
        }
    }
}

/**
 * Both text fields use the elevated surface whether focused or not. A transparent indicator hides
 * the underline.
 */
@Composable
private fun chatFieldColors() = TextFieldDefaults.colors(
    focusedContainerColor = palette.elevatedSurface,
    unfocusedContainerColor = palette.elevatedSurface,
    focusedTextColor = palette.textPrimary,
    unfocusedTextColor = palette.textPrimary,
    cursorColor = palette.accent,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent,
)

/** The reply target or the attached movie above the input, with its remove button. */
@Composable
private fun InputAttachmentRow(title: String, text: String, onRemove: () -> Unit, removeIcon: @Composable () -> Unit) {
    // The column takes the remaining width, which keeps the remove button at the right edge; long
    // text ellipsises to one line.
    Row(
        modifier = Modifier.fillMaxWidth().background(palette.elevatedSurface).padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(text, color = palette.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onRemove, content = removeIcon)
    }
}

/**
 * One message: the author (for others' messages), the message it answers, the text, and the
 * attached movie, which opens its details. The reply button makes it the reply target.
 */
@Composable
fun ChatMessageBubble(
    msg: ChatMessage,
    isMine: Boolean,
    onOpenMovie: (Long) -> Unit,
    onReply: () -> Unit,
) {
    // Own messages are pushed to the end of the row and others' to the start. The reply button
    // follows the bubble in either case.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bubbles are capped at 280 dp wide. Own messages use a tinted accent colour, others the
        // plain surface.
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (isMine) palette.accent.copy(alpha = 0.22f) else palette.surface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The author's name is shown only on others' messages; the user's own bubbles are told
            // apart by side and colour.
            if (!isMine) {
                Text(msg.displayName, color = palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // The quoted message falls back to its movie title when its text is blank, in the same
            // way as the reply row above the input.
            msg.replyPreview?.let { reply ->
                Column(
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.background.copy(alpha = 0.5f))
                        .padding(6.dp),
                ) {
                    Text(reply.displayName, color = palette.accent, fontSize = 11.sp)
                    Text(
                        reply.message.ifBlank { reply.movieTitle.orEmpty() },
                        color = palette.textSecondary,
                        fontSize = 11.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // A blank text is skipped, so a message that only carries a movie shows just the movie
            // card.
            if (msg.message.isNotBlank()) {
                Text(msg.message, color = palette.textPrimary, fontSize = 14.sp)
            }
            // The local copy lets the compiler treat the id as a non-null `Long` inside the click
            // lambda.
            val movieId = msg.movieId
            if (movieId != null) {
                Row(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.elevatedSurface)
                        .clickable { onOpenMovie(movieId) }
                        .padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Unlike the picker rows, `moviePoster` is passed to Coil as it stands. When
                    // it is null, a generic icon takes its place.
                    if (msg.moviePoster != null) {
                        AsyncImage(
                            model = msg.moviePoster,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp, 48.dp).clip(RoundedCornerShape(4.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Icon(Icons.Filled.Theaters, contentDescription = null, tint = palette.textSecondary)
                    }
                    Text(
                        msg.movieTitle.orEmpty(),
                        modifier = Modifier.padding(start = 8.dp),
                        color = palette.textPrimary,
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // A 32 dp button holding a 16 dp icon keeps the reply action small next to the bubble.
        IconButton(onClick = onReply, modifier = Modifier.size(32.dp)) {
            Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = "Ответить", tint = palette.textSecondary, modifier = Modifier.size(16.dp))
        }
    }
}

/** A search result of the movie picker; a tap attaches the movie. */
@Composable
fun MoviePickerRow(movie: MovieModel, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The elevated-surface background marks the 40×60 poster slot while the image loads or
        // when there is none.
        AsyncImage(
            model = posterUrl(movie.xFields),
            contentDescription = null,
            modifier = Modifier.size(40.dp, 60.dp).clip(RoundedCornerShape(4.dp)).background(palette.elevatedSurface),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.padding(start = 10.dp)) {
            Text(movie.title, color = palette.textPrimary, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The year appears whenever the key exists in `xFields`.
            movie.xFields["year"]?.let { Text(it, color = palette.textSecondary, fontSize = 12.sp) }
        }
    }
}

package com.example.phonepresentation.screen.main.pages.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.domain.model.ChatMessage
import com.example.phonepresentation.obsidian.screen.chat.ChatMessageBubble

class ChatMessageItemContent(
    private val items: List<ChatMessage>,
    private val vm: ChatViewModel,
    private val navigateToMovieDetailsScreen: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index is the row position and must lie within items.
        val message = items[index]
        // A message with user id 0 never counts as the current user's own
        val isOwnMessage = message.userId == vm.getCurrentUserId() && message.userId != 0L
        // Keyed only on the navigator, so the same callback object survives recomposition.
        val onMovieClick = remember(navigateToMovieDetailsScreen) { MovieIdNavigator(navigateToMovieDetailsScreen) }
        // Keyed on the message too, so a row reused for another message replies to the right one.
        val onReply = remember(vm, message) { ReplyTargetAction(vm, message) }
        ChatMessageBubble(
            message,
            isOwnMessage,
            onMovieClick,
            onReply
        )
    }
}

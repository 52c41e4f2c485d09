/*
 * Renders the message at a lazy-list index as a bubble, sending movie taps to navigation with the
 * movie id as a string and reply taps to the view model's reply target.
 */
package com.example.phonepresentation.obsidian.screen.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.domain.model.ChatMessage
import com.example.phonepresentation.screen.main.pages.chat.ChatViewModel

class MessageItemContent(
    private val items:List<ChatMessage>,
    private val myUserId: Long,
    private val navigateToMovieDetailsScreen:(String)->Unit,
    private val vm: ChatViewModel
) {
    @Composable
        operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
            val msg = items.get(index)
            // A myUserId of 0 means no message counts as mine, even one whose userId is also 0.
            val isMine = msg.userId == myUserId && myUserId != 0L
            ChatMessageBubble(
                msg = msg,
                isMine = isMine,
                onOpenMovie = { movieId -> navigateToMovieDetailsScreen(movieId.toString()) },
                onReply = { vm.setReplyTarget(msg) }
            )
        }
}

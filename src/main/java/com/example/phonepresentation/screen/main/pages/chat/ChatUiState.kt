/*
 * Immutable chat screen snapshot: messages, draft, movie picker search, and the attachment and
 * reply for the next send.
 */
package com.example.phonepresentation.screen.main.pages.chat

import com.example.domain.model.ChatMessage
import com.example.domain.model.MovieModel

/**
 * Defaults give the first frame: no messages, and isLoading true until a poll completes.
 */
data class ChatUiState(
    val messages: List<ChatMessage> = emptyList(),
    val inputText: String = "",
    val isLoading: Boolean = true,
    val isPickerOpen: Boolean = false,
    val searchQuery: String = "",
    val searchResults: List<MovieModel> = emptyList(),
    val isSearching: Boolean = false,
    /** Фильм, выбранный для прикрепления к сообщению. */
    val selectedMovie: MovieModel? = null,
    /** Сообщение, на которое сейчас отвечаем. */
    val replyTarget: ChatMessage? = null,
)

/*
 * Drives the chat screen through one MutableStateFlow of ChatUiState, changed only by copy inside
 * update. A poll loop started at construction fetches messages after lastSeenId and backs off
 * while none arrive. Sending shows a local id -1 message at once. A failed send removes it and
 * restores the draft, and the next non-empty poll drops every id -1 entry. Movie search runs
 * debounced in searchJob.
 */
package com.example.phonepresentation.screen.main.pages.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.ChatMessage
import com.example.domain.model.ChatReplyPreview
import com.example.domain.model.MovieModel
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.GetChatMessagesUseCase
import com.example.domain.usecase.SearchMoviesUseCase
import com.example.domain.usecase.SendChatMessageUseCase
import com.example.phonepresentation.util.buildPosterUrl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Placeholder id of a message shown before the server confirms it. */
private const val OPTIMISTIC_ID = -1

/** Minimum poll interval (ms) between chat refreshes. */
private const val POLL_MIN_MS = 1_750L

/** Maximum poll interval (ms) between chat refreshes. */
private const val POLL_MAX_MS = 30_000L

class ChatViewModel(
    private val getChatMessagesUseCase: GetChatMessagesUseCase,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
    private val searchMoviesUseCase: SearchMoviesUseCase,
    private val localStorageRepository: LocalStorageRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * At most one poll loop runs, since startPolling cancels the previous job first.
     */
    private var pollJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Highest id received so far, sent as sinceId; 0 before any messages arrive.
     */
    private var lastSeenId = 0
    /**
     * Reset to POLL_MIN_MS when messages arrive, grown 1.5 times per empty or failed poll, and
     * capped at POLL_MAX_MS.
     */
    private var pollIntervalMs = POLL_MIN_MS

    init {
        startPolling()
    }

    /**
     * Missing cached values fall back to user id 0 and a fixed guest name, and both are sent with
     * each message.
     */
    private fun getUserId(): Long = localStorageRepository.getCachedUserId() ?: 0L
    private fun getDisplayName(): String = localStorageRepository.getCurrentUserName() ?: "Гость"
    private fun getUserGroup(): Int = localStorageRepository.getCachedUserGroup()
    fun getCurrentUserId(): Long = getUserId()

    fun onInputChange(text: String) {
        _uiState.update { it.copy(inputText = text) }
    }

    fun openMoviePicker() {
        _uiState.update { it.copy(isPickerOpen = true) }
    }

    fun closeMoviePicker() {
        searchJob?.cancel()
        _uiState.update {
            it.copy(isPickerOpen = false, searchQuery = "", searchResults = emptyList(), isSearching = false)
        }
    }

    fun onSearchQueryChange(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        searchJob?.cancel()
        val trimmed = query.trim()
        // Searches only when two or more characters remain after trimming, so " a " clears the
        // results at once.
        if (trimmed.length < 2) {
            _uiState.update { it.copy(searchResults = emptyList(), isSearching = false) }
            return
        }
        // Debounce: a keystroke within 400 ms cancels this job during delay, so quickly typing
        // "ma" then "mat" searches only "mat".
        searchJob = viewModelScope.launch {
            _uiState.update { it.copy(isSearching = true) }
            delay(400)
            try {
                val results = searchMoviesUseCase(trimmed)
                _uiState.update { it.copy(searchResults = results, isSearching = false) }
            } catch (e: Exception) {
                // Cancellation is rethrown so a superseded search stops quietly; other failures
                // keep the previous results.
                if (e is CancellationException) throw e
                _uiState.update { it.copy(isSearching = false) }
            }
        }
    }

    fun pickMovie(movie: MovieModel) {
        searchJob?.cancel()
        _uiState.update {
            it.copy(
                isPickerOpen = false,
                searchQuery = "",
                searchResults = emptyList(),
                isSearching = false,
                selectedMovie = movie,
            )
        }
    }

    fun clearSelectedMovie() {
        _uiState.update { it.copy(selectedMovie = null) }
    }

    fun setReplyTarget(message: ChatMessage) {
        _uiState.update { it.copy(replyTarget = message) }
    }

    fun clearReplyTarget() {
        _uiState.update { it.copy(replyTarget = null) }
    }

    fun sendMessage() {
        val text = _uiState.value.inputText.trim()
        val pickedMovie = _uiState.value.selectedMovie
        val replyTo = _uiState.value.replyTarget
        // A movie alone is enough to send; empty trimmed text without a movie does nothing.
        if (text.isEmpty() && pickedMovie == null) return

        // The input is cleared before sending; the captured text, movie and reply are kept for a
        // later restore.
        _uiState.update { it.copy(inputText = "", selectedMovie = null, replyTarget = null) }

        val moviePosterUrl = pickedMovie?.let { buildPosterUrl(it.xFields) }
        // Only a positive id becomes replyToId, so replying to an unconfirmed -1 message sends
        // null while the preview still shows the quote.
        val replyToId = replyTo?.takeIf { it.id > 0 }?.id
        val replyPreview = replyTo?.let {
            ChatReplyPreview(
                id = it.id,
                displayName = it.displayName,
                message = it.message,
                movieTitle = it.movieTitle,
            )
        }

        val optimisticMessage = ChatMessage(
            id = -1,
            userId = getUserId(),
            displayName = getDisplayName(),
            userGroup = getUserGroup(),
            message = text,
            createdAt = "",
            movieId = pickedMovie?.id,
            movieTitle = pickedMovie?.title,
            moviePoster = moviePosterUrl,
            replyToId = replyToId,
            replyPreview = replyPreview,
        )
        // After a successful send this copy stays until a poll returns messages, which after a
        // quiet spell can be up to POLL_MAX_MS away.
        _uiState.update { it.copy(messages = it.messages + optimisticMessage) }

        viewModelScope.launch {
            val sent = try {
                sendChatMessageUseCase(
                    userId = getUserId(),
                    displayName = getDisplayName(),
                    userGroup = getUserGroup(),
                    message = text,
                    movieId = pickedMovie?.id,
                    movieTitle = pickedMovie?.title,
                    moviePoster = moviePosterUrl,
                    replyToId = replyToId,
                )
            } catch (e: Exception) {
                // Any other exception is treated like a false result.
                if (e is CancellationException) throw e
                false
            }
            // При ошибке отправки черновик возвращается в поле ввода для повторной отправки
            if (!sent) {
                // List minus drops the first element equal to optimisticMessage, or nothing if a
                // poll already removed it. Fields the user refilled in the meantime are kept.
                _uiState.update {
                    it.copy(
                        messages = it.messages - optimisticMessage,
                        inputText = if (it.inputText.isEmpty()) text else it.inputText,
                        selectedMovie = it.selectedMovie ?: pickedMovie,
                        replyTarget = it.replyTarget ?: replyTo,
                    )
                }
            }
        }
    }

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                try {
                    // Asks for up to 50 messages after lastSeenId; ordinary exceptions are caught
                    // below, so they do not end the loop.
                    val newMessages = getChatMessagesUseCase(sinceId = lastSeenId, limit = 50)
                    if (newMessages.isNotEmpty()) {
                        // Example: ids 41, 42 and 45 set lastSeenId to 45 and the wait back to
                        // 1750 ms.
                        lastSeenId = newMessages.maxOf { it.id }
                        pollIntervalMs = POLL_MIN_MS
                        // Every id -1 entry is dropped here, and the first completed poll clears
                        // isLoading.
                        _uiState.update { state ->
                            val withoutOptimistic = state.messages.filter { it.id != -1 }
                            state.copy(
                                messages = withoutOptimistic + newMessages,
                                isLoading = false,
                            )
                        }
                    } else {
                        // Backoff from 1750 ms goes 2625, 3937, 5905, 8857, 13285, 19927, 29890,
                        // then caps at 30000.
                        pollIntervalMs = (pollIntervalMs * 1.5).toLong().coerceAtMost(POLL_MAX_MS)
                        _uiState.update { it.copy(isLoading = false) }
                    }
                } catch (e: Exception) {
                    // A failed poll backs off but leaves isLoading as it is, so failing from the
                    // start keeps the loading state.
                    if (e is CancellationException) throw e
                    pollIntervalMs = (pollIntervalMs * 1.5).toLong().coerceAtMost(POLL_MAX_MS)
                }
                delay(pollIntervalMs)
            }
        }
    }

    /**
     * Stops the poll loop and any pending search.
     */
    override fun onCleared() {
        super.onCleared()
        pollJob?.cancel()
        searchJob?.cancel()
    }
}

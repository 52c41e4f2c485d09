/*
 * Runs a shared viewing room for one user: it creates or joins a room through the use cases, then
 * polls the room's status every 3 seconds and merges the status, countdown end time, members and
 * new reactions into one UI state flow. When the room reaches WATCHING with a positive movie id,
 * it sets navigateToMovieId once, and the UI must call onNavigatedToMovie to clear it. The fields
 * pollJob, lastReactionId and hasNavigated carry this polling state between calls. Polling stops
 * on WATCHING or ENDED, on leaveRoom, or when the ViewModel is cleared.
 */
package com.example.phonepresentation.screen.watch_together

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.domain.model.WatchReaction
import com.example.domain.model.WatchRoomStatus
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.CreateWatchRoomUseCase
import com.example.domain.usecase.GetWatchRoomStatusUseCase
import com.example.domain.usecase.JoinWatchRoomUseCase
import com.example.domain.usecase.LeaveWatchRoomUseCase
import com.example.domain.usecase.SendWatchReactionUseCase
import com.example.domain.usecase.StartWatchCountdownUseCase

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WatchTogetherViewModel(
    private val createWatchRoomUseCase: CreateWatchRoomUseCase,
    private val joinWatchRoomUseCase: JoinWatchRoomUseCase,
    private val getWatchRoomStatusUseCase: GetWatchRoomStatusUseCase,
    private val startWatchCountdownUseCase: StartWatchCountdownUseCase,
    private val sendWatchReactionUseCase: SendWatchReactionUseCase,
    private val leaveWatchRoomUseCase: LeaveWatchRoomUseCase,
    private val localStorageRepository: LocalStorageRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(WatchTogetherUiState())
    val uiState: StateFlow<WatchTogetherUiState> = _uiState.asStateFlow()

    private var pollJob: Job? = null
    /**
     * Cursor sent with each poll so the server returns only newer reactions; it only moves forward
     * (see the check after each poll).
     */
    private var lastReactionId: Int = 0
    private var hasNavigated = false

    /**
     * With no cached id, 0L is sent as the user id.
     */
    private fun getUserId(): Long = localStorageRepository.getCachedUserId() ?: 0L
    private fun getDisplayName(): String = localStorageRepository.getCurrentUserName() ?: "Гость"

    fun getCurrentUserId(): Long = getUserId()

    fun createRoom(movieId: Long, movieTitle: String, moviePoster: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                val room = createWatchRoomUseCase(movieId, movieTitle, moviePoster, getUserId(), getDisplayName())
                _uiState.update { it.copy(isLoading = false, room = room) }
                startPolling(room.roomCode)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops; any other failure becomes
                // an error message.
                if (e is CancellationException) throw e
                _uiState.update { it.copy(isLoading = false, error = "Не удалось создать комнату: ${e.message}") }
            }
        }
    }

    fun joinRoom(roomCode: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // Normalises the typed code, e.g. " ab12x " becomes "AB12X".
                val code = roomCode.uppercase().trim()
                val room = joinWatchRoomUseCase(code, getUserId(), getDisplayName())
                _uiState.update { it.copy(isLoading = false, room = room) }
                // A room that is already WATCHING triggers navigation right away, without any
                // polling.
                checkForNavigation(room.status, room.movieId)
                // Only rooms that can still change toward starting are polled; a room that is
                // WATCHING or ENDED is not.
                if (room.status == WatchRoomStatus.WAITING || room.status == WatchRoomStatus.COUNTDOWN) {
                    startPolling(room.roomCode)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _uiState.update { it.copy(isLoading = false, error = "Комната не найдена или уже закончилась.") }
            }
        }
    }

    fun startCountdown() {
        val room = _uiState.value.room ?: return
        val roomCode = room.roomCode ?: return
        viewModelScope.launch {
            // A false result and a thrown exception both lead to the same error message.
            val started = try {
                startWatchCountdownUseCase(roomCode, getUserId())
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                false
            }
            if (!started) _uiState.update { it.copy(error = "Не удалось запустить отсчёт.") }
        }
    }

    fun sendReaction(emoji: String) {
        val roomCode = _uiState.value.room?.roomCode ?: return
        viewModelScope.launch {
            // The sent reaction is not added to floatingReactions here; it appears only if a later
            // poll returns it, and failures are ignored.
            try {
                sendWatchReactionUseCase(roomCode, getUserId(), emoji)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
        }
    }

    fun leaveRoom() {
        // Polling is cancelled before the room check, so it stops even when no room is held.
        pollJob?.cancel()
        val roomCode = _uiState.value.room?.roomCode ?: return
        viewModelScope.launch {
            try {
                leaveWatchRoomUseCase(roomCode, getUserId())
            } catch (_: Exception) {}
        }
    }

    fun onNavigatedToMovie() {
        hasNavigated = true
        // Clears the one-shot navigation signal so the screen does not navigate again on the next
        // state emission.
        _uiState.update { it.copy(navigateToMovieId = null) }
    }

    fun dismissReaction(reaction: WatchReaction) {
        _uiState.update { state ->
            state.copy(floatingReactions = state.floatingReactions.filter { it.id != reaction.id })
        }
    }

    // ── Polling ──────────────────────────────────────────────────────────────

    private fun startPolling(roomCode: String) {
        // Cancels any earlier loop so that at most one poller updates the state.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                try {
                    val update = getWatchRoomStatusUseCase(roomCode, getUserId(), lastReactionId)

                    // If room is null, it stays null and only the reactions are appended, with no
                    // removal of duplicates.
                    _uiState.update { state ->
                        state.copy(
                            room = state.room?.copy(
                                status = update.status,
                                countdownEndsAt = update.countdownEndsAt,
                                members = update.members
                            ),
                            floatingReactions = state.floatingReactions + update.newReactions
                        )
                    }

                    if (update.lastReactionId > lastReactionId) {
                        lastReactionId = update.lastReactionId
                    }

                    // The 0L fallback never navigates, because checkForNavigation requires movieId
                    // > 0.
                    checkForNavigation(update.status, _uiState.value.room?.movieId ?: 0L)

                    // Polling stops once the room has started or ended
                    if (update.status == WatchRoomStatus.ENDED || update.status == WatchRoomStatus.WATCHING) {
                        // Ends the loop on a final status; the job cancels itself and returns.
                        pollJob?.cancel()
                        return@launch
                    }
                } catch (e: Exception) {
                    // Other errors are swallowed, so a failed poll is retried after the 3-second
                    // delay.
                    if (e is CancellationException) throw e
                }
                delay(3_000)
            }
        }
    }

    private fun checkForNavigation(status: WatchRoomStatus, movieId: Long) {
        // hasNavigated makes this fire at most once: with WATCHING and movieId 42 it sets
        // navigateToMovieId = 42, and later WATCHING polls do nothing.
        if (!hasNavigated && status == WatchRoomStatus.WATCHING && movieId > 0) {
            hasNavigated = true
            _uiState.update { it.copy(navigateToMovieId = movieId) }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the polling loop when the ViewModel is destroyed.
        pollJob?.cancel()
    }
}

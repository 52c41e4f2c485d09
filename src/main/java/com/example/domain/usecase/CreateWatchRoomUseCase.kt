/*
 * Creates a watch room for a movie and user through the repository; a null reply becomes an
 * IllegalStateException via error(), so callers get a WatchRoom or a throw.
 */
package com.example.domain.usecase

import com.example.domain.model.WatchRoom
import com.example.domain.repository.ApiRepository

class CreateWatchRoomUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(movieId: Long, movieTitle: String?, moviePoster: String?, userId: Long, displayName: String): WatchRoom =
        repo.createWatchRoom(movieId, movieTitle, moviePoster, userId, displayName)
            ?: error("сервер не создал комнату")
}

/*
 * Marks a movie as watched: it calls addViewed on the optional tracker with the id, then returns
 * the repository flow for the same id.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.provider.ViewedContentTracker
import com.example.domain.repository.ApiRepository

import kotlinx.coroutines.flow.Flow

class AddMovieToYouWatchUseCase(
    private val apiRepository: ApiRepository,
    private val viewedContentTracker: ViewedContentTracker? = null
) {
    operator fun invoke(movieId: String): Flow<ResultModel<Boolean>> {
        // This runs at call time, before the returned flow is collected, and is skipped when no
        // tracker was supplied.
        viewedContentTracker?.addViewed(movieId)
        return apiRepository.addMovieToYouWatch(movieId)
    }
}

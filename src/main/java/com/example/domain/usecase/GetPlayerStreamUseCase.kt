/*
 * Wraps the repository's player-stream query as a callable use case and returns its Flow of
 * ResultModel unchanged, so callers collect that flow.
 */
package com.example.domain.usecase

import com.example.domain.model.PlayerStreamModel
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository
import kotlinx.coroutines.flow.Flow

class GetPlayerStreamUseCase(
    private val apiRepository: ApiRepository
) {
    /**
     * A call with only tokenMovie passes translation 0, season 1, episode 1 and isTrailer false.
     */
    operator fun invoke(
        tokenMovie: String,
        translationId: Int = 0,
        season: Int = 1,
        episode: Int = 1,
        isTrailer: Boolean = false
    ): Flow<ResultModel<PlayerStreamModel?>> {
        return apiRepository.getPlayerStream(tokenMovie, translationId, season, episode, isTrailer)
    }
}

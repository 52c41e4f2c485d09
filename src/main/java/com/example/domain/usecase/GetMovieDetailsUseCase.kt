/*
 * Fetches movie details by id through the repository; the payload type is nullable, so a
 * ResultModel in the flow may carry a null MovieModel.
 */
package com.example.domain.usecase

import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository

import kotlinx.coroutines.flow.Flow

class GetMovieDetailsUseCase(private val apiRepository: ApiRepository) {
    operator fun invoke(id: String): Flow<ResultModel<MovieModel?>> {
        return apiRepository.getMovieDetailsById(id)
    }
}

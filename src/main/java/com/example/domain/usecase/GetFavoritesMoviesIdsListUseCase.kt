/*
 * Returns the repository's flow of favorite movie ids, as a list of strings wrapped in
 * ResultModel, without changes.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository

import kotlinx.coroutines.flow.Flow

class GetFavoritesMoviesIdsListUseCase(private val apiRepository: ApiRepository) {
    operator fun invoke(): Flow<ResultModel<List<String>>> {
        return apiRepository.getFavoritesMoviesIdsList()
    }
}

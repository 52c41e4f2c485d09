/*
 * Returns the repository's flow of movie id strings wrapped in ResultModel; forceRefresh defaults
 * to false and is forwarded as given.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository
import kotlinx.coroutines.flow.Flow

class GetYouWatchMoviesIdsListUseCase(
    private val apiRepository: ApiRepository
) {
    operator fun invoke(forceRefresh: Boolean = false): Flow<ResultModel<List<String>>> {
        return apiRepository.getYouWatchMoviesIdsList(forceRefresh)
    }
}

/*
 * Hands the given movie ids to the API repository to be reordered by last played time and returns
 * that list.
 */
package com.example.domain.usecase

import com.example.domain.repository.ApiRepository

class SortYouWatchIdsByRecencyUseCase(
    private val apiRepository: ApiRepository,
) {
    suspend operator fun invoke(ids: List<String>): List<String> =
        apiRepository.sortYouWatchMovieIdsByLastPlayed(ids)
}

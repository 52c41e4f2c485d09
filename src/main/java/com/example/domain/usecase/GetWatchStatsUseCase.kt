/*
 * Returns the repository's watch statistics directly and synchronously, with no mapping or null
 * handling.
 */
package com.example.domain.usecase

import com.example.domain.model.WatchStats
import com.example.domain.repository.ApiRepository

class GetWatchStatsUseCase(private val repo: ApiRepository) {
    operator fun invoke(): WatchStats = repo.getWatchStats()
}

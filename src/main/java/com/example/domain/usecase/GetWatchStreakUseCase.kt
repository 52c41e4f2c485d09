/*
 * Returns the repository's watch streak directly from a plain non-suspending call, unmapped.
 */
package com.example.domain.usecase

import com.example.domain.model.WatchStreak
import com.example.domain.repository.ApiRepository

class GetWatchStreakUseCase(private val repo: ApiRepository) {
    operator fun invoke(): WatchStreak = repo.getWatchStreak()
}

/*
 * Returns the repository's achievement list synchronously, on the caller's thread, with no
 * filtering or mapping.
 */
package com.example.domain.usecase

import com.example.domain.model.Achievement
import com.example.domain.repository.ApiRepository

class GetAchievementsUseCase(
    private val repo: ApiRepository
) {
    operator fun invoke(): List<Achievement> {
        return repo.getAchievements()
    }
}

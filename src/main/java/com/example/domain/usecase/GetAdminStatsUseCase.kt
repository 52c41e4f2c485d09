/*
 * Loads admin statistics from the repository; period stays null unless the caller passes one, and
 * it goes through as is.
 */
package com.example.domain.usecase

import com.example.domain.model.AdminStats
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository

class GetAdminStatsUseCase(private val apiRepository: ApiRepository) {
    suspend operator fun invoke(period: String? = null): ResultModel<AdminStats> {
        return apiRepository.getAdminStats(period)
    }
}

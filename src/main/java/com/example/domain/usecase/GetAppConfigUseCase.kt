/*
 * Suspends to fetch the app configuration from the repository and returns its ResultModel wrapper
 * without unwrapping or caching it.
 */
package com.example.domain.usecase

import com.example.domain.model.AppConfig
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository

class GetAppConfigUseCase(private val apiRepository: ApiRepository) {
    suspend operator fun invoke(): ResultModel<AppConfig> {
        return apiRepository.getAppConfig()
    }
}

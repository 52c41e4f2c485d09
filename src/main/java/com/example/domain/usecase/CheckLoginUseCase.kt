/*
 * Checks login state by returning the repository's flow of Boolean results directly, with no logic
 * of its own.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository

import kotlinx.coroutines.flow.Flow

class CheckLoginUseCase(private val apiRepository: ApiRepository) {
    operator fun invoke(): Flow<ResultModel<Boolean>> {
        return apiRepository.checkLogin()
    }
}

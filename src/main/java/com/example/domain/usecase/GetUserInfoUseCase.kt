/*
 * Passes through the repository's user-info flow unchanged; the caller collects it to receive
 * ResultModel-wrapped UserModel values.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.model.UserModel
import com.example.domain.repository.ApiRepository
import kotlinx.coroutines.flow.Flow

class GetUserInfoUseCase(
    private val apiRepository: ApiRepository
) {
    operator fun invoke(): Flow<ResultModel<UserModel>> {
        return apiRepository.getUserInfo()
    }
}

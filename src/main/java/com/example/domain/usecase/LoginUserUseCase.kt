/*
 * Signs a user in by passing the name and password straight to ApiRepository.loginUser and
 * returning its flow of ResultModel states unchanged.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.model.UserModel
import com.example.domain.repository.ApiRepository
import kotlinx.coroutines.flow.Flow

class LoginUserUseCase(
    private val apiRepository: ApiRepository
) {
    /**
     * Nothing is checked or trimmed here, so blank input reaches the repository as given.
     */
    operator fun invoke(
        name: String,
        password: String
    ): Flow<ResultModel<UserModel>> {
        return apiRepository.loginUser(name, password)
    }
}

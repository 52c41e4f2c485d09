/*
 * Passes name, password and email to the repository's registration call, unvalidated, and returns
 * its ResultModel<UserModel> flow for the caller to collect.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.model.UserModel
import com.example.domain.repository.ApiRepository
import kotlinx.coroutines.flow.Flow

class RegisterUserUseCase (
    private val apiRepository: ApiRepository
) {
    operator fun invoke(
        name: String,
        password: String,
        email: String
    ): Flow<ResultModel<UserModel>> {
        return apiRepository.registerUser(name, password, email)
    }
}

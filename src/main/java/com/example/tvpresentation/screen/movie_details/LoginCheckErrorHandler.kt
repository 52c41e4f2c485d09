/*
 * Replaces the auth state with a fixed failure when the login check throws.
 */
package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

/** Обработчик ошибки checkLogin; выставляет _authState Failure. */
internal class LoginCheckErrorHandler(
    private val viewModel: MovieDetailsScreenViewModel
) {
    /**
     * The collector and throwable are accepted but not used; their details never reach the auth
     * state.
     */
    suspend operator fun invoke(collector: FlowCollector<ResultModel<Boolean>>, throwable: Throwable) {
        viewModel._authState.value = ResultModel.failure("Непредвиденная ошибка.")
    }
}

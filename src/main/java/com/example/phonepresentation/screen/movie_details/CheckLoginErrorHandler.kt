/*
 * Handles errors from the login check by setting the auth state to a fixed failure message. The
 * exception and the collector are not used.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

class CheckLoginErrorHandler(
    private val viewModel: MovieDetailsScreenViewModel
) {
    suspend operator fun invoke(collector: FlowCollector<ResultModel<Boolean>>, e: Throwable) {
        viewModel._authState.value =
            ResultModel.failure("Непредвиденная ошибка.")
    }
}

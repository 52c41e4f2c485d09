/*
 * Copies every login-check result, loading included, into the view model's auth state.
 */
package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

/** Collector ответа checkLogin; выставляет _authState из value. */
internal class LoginCheckCollector(
    private val viewModel: MovieDetailsScreenViewModel
) : FlowCollector<ResultModel<Boolean>> {
    override suspend fun emit(value: ResultModel<Boolean>) {
        // The value is stored unchanged, with its status, data and message.
        viewModel._authState.value = value
    }
}

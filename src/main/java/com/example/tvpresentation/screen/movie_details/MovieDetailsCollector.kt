package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector ответа getMovieDetails; обновляет _movieDetails из value, извлекает playerToken и _savedPositionForPlayer.
 */
internal class MovieDetailsCollector(
    private val viewModel: MovieDetailsScreenViewModel
) : FlowCollector<ResultModel<MovieModel?>> {
    override suspend fun emit(value: ResultModel<MovieModel?>) {
        viewModel._movieDetails.value = ResultModel(value.status, value.data, value.message)
        if (value.status == ResultModel.Status.SUCCESS && value.data != null) {
            val movie = value.data!!
            // Missing iframe_url becomes empty; a non-String value throws ClassCastException.
            val iframeUrl = movie.xFields["iframe_url"]?.trim() ?: ""
            // Токен берётся из параметра token_movie; ссылки, пустые и слишком длинные значения отбрасываются
            val extracted = when {
                // Example: a=1&amp;token_movie=ab12&token=x yields ab12; an empty value after the
                // key yields null.
                iframeUrl.contains("token_movie=") ->
                    iframeUrl
                        .replace("&amp;", "&")
                        .substringAfter("token_movie=")
                        .substringBefore("&token")
                        .trim()
                        .takeIf { it.isNotEmpty() }
                iframeUrl.isBlank() ||
                    iframeUrl.startsWith("http") ||
                    iframeUrl.length >= 500 -> null
                else -> iframeUrl
            }
            viewModel.playerToken = extracted
            viewModel._savedPositionForPlayer.value = if (extracted != null) {
                // No stored progress for the token means playback starts at 0.
                viewModel.getWatchProgressUseCase(extracted)?.positionMs ?: 0L
            } else 0L
        } else {
            // Failures and LOADING reset the position to 0 but leave playerToken unchanged.
            viewModel._savedPositionForPlayer.value = 0L
        }
    }
}

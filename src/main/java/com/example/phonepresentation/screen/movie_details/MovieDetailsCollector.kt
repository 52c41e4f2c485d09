/*
 * Stores each movie-details result in the view model. For a successful result with data, it
 * launches a login-aware stats event on Dispatchers.IO without waiting for it. It also takes the
 * player token from the iframe_url extra field and uses it to load saved playback progress. Any
 * other result resets the saved position to 0.
 */
package com.example.phonepresentation.screen.movie_details

import androidx.lifecycle.viewModelScope
import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class MovieDetailsCollector(
    private val viewModel: MovieDetailsScreenViewModel
) : FlowCollector<ResultModel<MovieModel?>> {
    override suspend fun emit(value: ResultModel<MovieModel?>) {
        viewModel._movieDetails.value = value
        if (value.status == ResultModel.Status.SUCCESS && value.data != null) {
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                // Any failure while checking the login state counts as "not logged in"
                val isLoggedIn = runCatching {
                    // first() takes the first SUCCESS login result; if the source ends without
                    // one, first() throws NoSuchElementException, which runCatching turns into
                    // false.
                    FilteredLoginFlow(viewModel.checkLoginUseCase()).first().data == true
                }.getOrNull() ?: false
                viewModel.sendStatsEventUseCase("card_view", isLoggedIn)
            }
            val movie = value.data!!
            val rawToken = movie.xFields["iframe_url"]
            viewModel.playerToken = rawToken?.trim()?.let { raw ->
                when {
                    // "x?token_movie=ab&amp;token_y=1" becomes "ab&token_y=1", giving token "ab";
                    // an empty extract gives null.
                    raw.contains("token_movie=") ->
                        raw.replace("&amp;", "&")
                            .substringAfter("token_movie=")
                            .substringBefore("&token")
                            .trim()
                            .takeIf { it.isNotEmpty() }
                    // Without the marker, a value is kept as a bare token unless it is blank,
                    // starts with http, or has 500 or more characters.
                    raw.isBlank() || raw.startsWith("http") || raw.length >= 500 -> null
                    else -> raw
                }
            }
            // With no token, or no stored progress, the position falls back to 0.
            viewModel.playerToken?.let {
                viewModel._savedPositionForPlayer.value =
                    viewModel.getWatchProgressUseCase(it)?.positionMs ?: 0L
            } ?: run {
                viewModel._savedPositionForPlayer.value = 0L
            }
        } else {
            viewModel._savedPositionForPlayer.value = 0L
        }
    }
}

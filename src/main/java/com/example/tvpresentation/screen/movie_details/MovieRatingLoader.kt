/*
 * Binds a post and user to the view model's rating use case for one later fetch.
 */
package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.MovieRating

/** Загружает рейтинг фильма для пользователя. */
internal class MovieRatingLoader(
    private val viewModel: MovieDetailsScreenViewModel,
    private val postId: Long,
    private val userId: Long
) {
    /**
     * Each call asks the use case again; nothing is cached.
     */
    suspend fun load(): MovieRating = viewModel.getMovieRatingUseCase(postId, userId)
}

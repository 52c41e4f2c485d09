/*
 * Fetches the rating for a post and user by calling getMovieRatingUseCase directly.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.MovieRating

internal suspend fun MovieDetailsScreenViewModel.fetchMovieRating(
    postId: Long,
    userId: Long
): MovieRating = getMovieRatingUseCase(postId, userId)

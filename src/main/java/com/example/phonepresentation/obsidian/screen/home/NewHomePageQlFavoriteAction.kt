/*
 * Adds the given movie to favorites by id, collecting the use case's result flow with a collector
 * that discards every result.
 */
package com.example.phonepresentation.obsidian.screen.home

import com.example.domain.model.MovieModel
import com.example.domain.usecase.AddMovieToFavoriteUseCase

internal suspend fun addQlMovieToFavoriteAction(
    addToFavorite: AddMovieToFavoriteUseCase,
    qlMovie: MovieModel
) {
    // The id is converted to a string because the use case takes one; this call suspends until the
    // flow completes.
    addToFavorite.invoke(qlMovie.id.toString())
        .collect(NewHomePageQlFavoriteCollector)
}

/*
 * Adds a movie to favorites by passing its id as a string to the use case, then ignores every
 * result it emits.
 */
package com.example.phonepresentation.obsidian.screen.home

import com.example.domain.model.MovieModel
import com.example.domain.usecase.AddMovieToFavoriteUseCase

internal suspend fun addMovieToFavoriteAction(
    addToFavorite: AddMovieToFavoriteUseCase,
    movie: MovieModel
) {
    // Suspends until the returned flow completes.
    addToFavorite.invoke(movie.id.toString())
        .collect(NewHomePageFavoriteCollector)
}

/*
 * Marks the quick-look movie as a favorite by passing its id, as a string, to the use case and
 * draining the flow it returns.
 */
package com.example.phonepresentation.obsidian.screen.catalog

import com.example.domain.model.MovieModel
import com.example.domain.usecase.AddMovieToFavoriteUseCase

internal suspend fun addSelectedMovieToFavorite(
    addToFavorite: AddMovieToFavoriteUseCase,
    quickLookMovie: MovieModel?,
): Unit {
    // Throws NullPointerException when no movie is given, so callers must pass a non-null movie.
    val movieId = quickLookMovie!!.id.toString()
    // Suspends until the flow completes; each emitted result goes to the shared collector, which
    // drops it.
    addToFavorite.invoke(movieId).collect(favoriteResultCollector)
}

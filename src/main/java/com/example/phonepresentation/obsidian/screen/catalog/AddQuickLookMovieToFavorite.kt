package com.example.phonepresentation.obsidian.screen.catalog

import androidx.compose.runtime.MutableState

import com.example.domain.model.MovieModel
import com.example.domain.usecase.AddMovieToFavoriteUseCase

internal suspend fun `AddQuickLookMovieToFavorite`(
    addToFavorite: AddMovieToFavoriteUseCase,
    quickLookMovie: MutableState<MovieModel?>,
): Unit {
    // Throws NullPointerException if no quick-look movie is set; the id is passed as text.
    val movieId = quickLookMovie.value!!.id.toString()
    favoriteResultCollector.collect(addToFavorite.invoke(movieId))
}

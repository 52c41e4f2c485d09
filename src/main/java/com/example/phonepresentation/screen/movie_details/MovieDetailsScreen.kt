package com.example.phonepresentation.screen.movie_details

object MovieDetailsScreen {
    /**
     * Shared key for the movie id; writers and readers must match exactly.
     */
    const val MOVIE_ID_BUNDLE = "movieId"
}

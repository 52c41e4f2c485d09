package com.example.tvpresentation.screen.movie_details

object MovieDetailsScreen {
    /**
     * Key for the movie id in this screen's arguments; writer and reader must use this same
     * string.
     */
    const val MOVIE_ID_BUNDLE = "movieId"
}

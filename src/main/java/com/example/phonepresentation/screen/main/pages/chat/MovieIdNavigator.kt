/*
 * Opens movie details by passing the numeric movie id as its decimal string.
 */
package com.example.phonepresentation.screen.main.pages.chat

internal class MovieIdNavigator(
    private val navigateToMovieDetailsScreen: (String) -> Unit
) : (Long) -> Unit {
    override fun invoke(movieId: Long) { navigateToMovieDetailsScreen(movieId.toString()) }
}

/*
 * Reloads the movie list for new search text: at once when the text is blank, after a 450 ms pause
 * otherwise.
 */
package com.example.phonepresentation.screen.main.pages.home

import kotlinx.coroutines.delay

class SearchTextDebounce(
    private val newSearchText: String,
    private val viewModel: HomePageViewModel
) {
    suspend operator fun invoke(){
        // Whitespace-only text counts as blank too.
        if (newSearchText.isBlank()) {
            viewModel.loadListMovies(true)
        } else {
            // Debounce typing before reloading the list
            delay(450)
            viewModel.loadListMovies(true)
        }
    }
}

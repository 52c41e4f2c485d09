/*
 * Passes each search query string unchanged to the view model's onSearchQueryChange.
 */
package com.example.phonepresentation.screen.main.pages.chat

private class SearchQueryHandler(
    private val receiver: ChatViewModel
) : (String) -> Unit {
    override fun invoke(query: String) { receiver.onSearchQueryChange(query) }
}

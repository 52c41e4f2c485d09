/*
 * Maps a grid index to the key of the movie at that position in items.
 */
package com.example.phonepresentation.screen.main.pages.favorite

import com.example.domain.model.MovieModel

class FavoriteItemKey(
    private val key: (MovieModel) -> Any,
    private val items: List<MovieModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}

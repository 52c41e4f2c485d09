/*
 * Turns a per-movie content-type function into the index-based lookup that a lazy grid calls.
 */
package com.example.phonepresentation.screen.main.pages.favorite

import com.example.domain.model.MovieModel

class FavoriteItemContentType(
    private val contentType: (MovieModel) -> Any?,
    private val items: List<MovieModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

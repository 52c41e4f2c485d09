/*
 * Returns contentType of the movie at items[index], and an index outside the list throws.
 */
package com.example.phonepresentation.obsidian.screen.chat

import com.example.domain.model.MovieModel

class MovieContentTypeLambda(private val contentType: Function1<MovieModel, Any?>, private val items: List<MovieModel>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(this.items.get(index))
    }
}

/*
 * Zero-argument callback that picks its fixed movie on the view model when invoked.
 */
package com.example.phonepresentation.screen.main.pages.chat

import com.example.domain.model.MovieModel

internal class PickMovieAction(private val vm: ChatViewModel, private val movie: MovieModel) : () -> Unit {
    override fun invoke() { vm.pickMovie(movie) }
}

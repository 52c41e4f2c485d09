/*
 * Loads comments for a post by forwarding postId, limit and offset; a call that omits both asks
 * for limit 20 at offset 0.
 */
package com.example.domain.usecase

import com.example.domain.model.MovieComment
import com.example.domain.repository.ApiRepository

class GetMovieCommentsUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(postId: Long, limit: Int = 20, offset: Int = 0): List<MovieComment> =
        repo.getMovieComments(postId, limit, offset)
}

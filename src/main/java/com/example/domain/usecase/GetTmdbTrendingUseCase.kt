/*
 * Returns trending movies from the source, an empty list for null.
 */
package com.example.domain.usecase

import com.example.domain.model.TmdbMovie

class GetTmdbTrendingUseCase(private val source: TmdbSource) {
    suspend operator fun invoke(): List<TmdbMovie> = source.getTrending().orEmpty()
}

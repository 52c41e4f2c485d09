/*
 * Defines a suspend source of trending movies; callers must handle a null result as well as a
 * list.
 */
package com.example.domain.usecase

import com.example.domain.model.TmdbMovie

interface TmdbSource {
    suspend fun getTrending(): List<TmdbMovie>?
}

/*
 * Fetches trending movies from the backend's TMDB route and maps them to domain TmdbMovie objects.
 * One Ktor Android client, built per instance with logging off and lenient JSON, serves every
 * getTrending call. Duplicates by id are dropped, and any Exception thrown while requesting or
 * decoding yields an empty list.
 */
package com.example.data.source.remote

import com.example.data.ApiRoutes
import com.example.data.response.TmdbTrendingResponse
import com.example.data.response.toTmdbMovie
import com.example.domain.model.TmdbMovie
import com.example.domain.usecase.TmdbSource
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class TmdbRemoteSource : TmdbSource {

    private val client = HttpClient(Android) {
        install(Logging) {
            level = LogLevel.NONE
        }
        install(ContentNegotiation) {
            json(Json {
                // Response fields that the data classes don't declare are skipped instead of
                // failing decoding.
                ignoreUnknownKeys = true
            })
        }
    }

    override suspend fun getTrending(): List<TmdbMovie> {
        return try {
            val response: HttpResponse = client.get("${ApiRoutes.BASE_URL}/tmdb/trending") {
                this.method = HttpMethod.Get
            }
            val data: TmdbTrendingResponse = response.body()
            // Keeps the first movie for each id, so ids 1, 2, 1 give two movies.
            data.results.map { it.toTmdbMovie() }.distinctBy { it.id }
        } catch (e: Exception) {
            emptyList()
        }
    }
}

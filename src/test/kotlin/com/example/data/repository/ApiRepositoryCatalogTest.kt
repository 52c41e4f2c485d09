/*
 * Checks the catalog calls of ApiRepository against the fixed movies the test server holds. It
 * covers filtered and searched paged lists, paging over the whole catalog, details by id,
 * recommendations, suggestions, trending matched by TMDB ids, and player metadata and streams.
 * Paged results go through loadAll and single results through settled. The expected titles, ids
 * and counts are the server's data.
 */
package com.example.data.repository

import androidx.paging.LoadState
import com.example.data.DataTestBase
import com.example.domain.model.ResultModel.Status
import com.example.domain.usecase.GetTmdbTrendingUseCase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Movie lists, details, search, recommendations, suggestions, trending, player meta and stream. */
class ApiRepositoryCatalogTest : DataTestBase() {

    /**
     * Loads every page of the filtered list and keeps the titles in order; limit is the page size
     * handed to getMovieListByParameters.
     */
    private fun titles(parameters: Map<String, String?>, limit: Int = 20) =
        loadAll(api.getMovieListByParameters(limit, parameters)).first.map { it.title }

    @Test
    fun filtersPickTheMatchingMovies() {
        // Parameter values are sent as given, % signs included; the first filter must give exactly
        // the two titles in category 29, which Deep Signal's details also list.
        assertEquals(setOf("Deep Signal", "Город в огнях"), titles(mapOf("category" to "%29%", "genre" to null)).toSet())
        assertEquals(listOf("Iron Garden"), titles(mapOf("country" to "Япония", "yearTo" to "2020")))
    }

    @Test
    fun searchRanksTheExactTitleFirstAndDropsOthers() {
        // Order is checked: the exact title comes before the longer one. A pattern that only
        // matches inside a title word, %Harb%, must give nothing, while %Star% matches both
        // titles.
        assertEquals(listOf("Star Harbor", "Star Harbor: Return"), titles(mapOf("titleSearch" to "star harbor")))
        assertEquals(listOf("Star Harbor", "Star Harbor: Return"), titles(mapOf("title" to "%Star%")))
        assertEquals(emptyList<String>(), titles(mapOf("title" to "%Harb%")))
        // all() is also true on an empty result, so this line alone holds when the search finds
        // nothing.
        assertTrue(runBlocking { api.searchMoviesByTitle("Star") }.all { it.title.startsWith("Star") })
    }

    @Test
    fun pagingLoadsEveryShownMovieOnceAndStopsPastTheEnd() {
        // Page size 5 over the whole catalog must give 12 distinct movies. Id 113 must be left
        // out, as fetchMoviesForIds also leaves it out below.
        val (movies, states) = loadAll(api.getMovieListByParameters(5, emptyMap()))
        assertEquals(12, movies.size)
        assertEquals(movies.size, movies.map { it.id }.distinct().size)
        assertFalse(movies.any { it.id == 113L })
        // These two states show that loadAll stopped at the real end, not on a timeout or an
        // error.
        assertTrue(states.append.endOfPaginationReached)
        assertTrue(states.refresh is LoadState.NotLoading)
    }

    @Test
    fun detailsOfAMovieAndOfAnUnknownId() {
        val movie = api.getMovieDetailsById("106").settled()
        assertSuccess(movie)
        assertEquals("Deep Signal", movie.data!!.title)
        assertEquals(listOf(29), movie.data!!.category)
        // An unknown id gives FAILURE rather than an exception, while fetchMoviesForIds keeps just
        // the ids it resolves, here only 101.
        assertEquals(Status.FAILURE, api.getMovieDetailsById("999").settled().status)
        assertEquals(listOf(101L), runBlocking { api.fetchMoviesForIds(listOf("101", "113", "999")) }.map { it.id })
    }

    @Test
    fun recommendationsSuggestionsAndTrending() = runBlocking {
        // The recommendations for movie 102 must be non-empty, at most the 3 asked for, and must
        // not contain 102 itself.
        val recommended = api.getMovieRecommendations(102, "фантастика", 3)
        assertTrue(recommended.isNotEmpty() && recommended.size <= 3 && recommended.none { it.id == 102L })
        assertTrue("Россия" in api.getSearchSuggestions("countries", "Рос"))

        // The use case is invoked as a function; every trending id must match a catalog movie, so
        // the two sizes are equal.
        val trending = koin.get<GetTmdbTrendingUseCase>()()
        assertTrue(trending.isNotEmpty())
        val matched = api.searchMoviesByTmdbIds(trending.map { it.id })
        assertEquals(trending.size, matched.size)
    }

    @Test
    fun playerMetaAndStreamOfASeries() {
        // The player token is the part of iframe_url between "token_movie=" and the next '&', or
        // the end if none follows.
        val token = api.getMovieDetailsById("106").settled().data!!.xFields["iframe_url"]!!
            .substringAfter("token_movie=").substringBefore('&')
        val meta = api.getPlayerMeta(token).settled()
        assertSuccess(meta)
        assertTrue(meta.data!!.isSerial)
        assertEquals(listOf(1, 2), meta.data!!.seasons.map { it.season })
        // Lookups by KP and IMDb ids must also succeed; season 9 of that KP id is not found, so
        // the episode lookup gives FAILURE.
        assertEquals(2, api.getPlayerMetaByKp("4000106").settled().data!!.seasons.size)
        assertTrue(api.getPlayerMetaByImdb("tt9100101").settled().data!!.translations.isNotEmpty())
        assertEquals(Status.FAILURE, api.getPlayerMetaByKpEpisode("4000106", 9, 1).settled().status)

        // The stream request reuses the token and the default translation id from the meta just
        // read.
        val stream = api.getPlayerStream(token, meta.data!!.defaultTranslationId, 1, 2).settled()
        assertSuccess(stream)
        assertTrue(stream.data!!.qualities.isNotEmpty())
        assertEquals(Status.FAILURE, api.getPlayerMeta("no-such-token").settled().status)
    }
}

/*
 * Pages through a fixed list of ids, `limit` ids per page, where page keys are zero-based page
 * indices. Each id is fetched by a separate remote call filtered on that id. Only movies passing
 * `isDisplayable` are kept, and any player token found in a movie's iframe url is cached in local
 * storage when a local source is given.
 */
package com.example.data.source.paging

import androidx.paging.PagingSource
import androidx.paging.PagingState

import com.example.data.response.toMovieModel
import com.example.data.source.local.LocalStorageSource
import com.example.data.source.remote.ApiRemoteSource
import com.example.data.util.extractPlayerTokenFromIframeUrl
import com.example.data.util.isDisplayable
import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel

class MoviesByListIdsPagingSource(
    private val apiRemoteSource: ApiRemoteSource,
    /** Number of ids loaded per page. */
    private val limit: Int,
    private val listIds: List<String>,
    private val localStorageSource: LocalStorageSource? = null,
) : PagingSource<Int, MovieModel>() {
    /**
     * Restarts from the page nearest the anchor, taking its prevKey plus one or, on the first
     * page, its nextKey minus one.
     */
    override fun getRefreshKey(state: PagingState<Int, MovieModel>): Int? = state.anchorPosition?.let { anchor ->
        val page = state.closestPageToPosition(anchor)
        page?.prevKey?.plus(1) ?: page?.nextKey?.minus(1)
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, MovieModel> {
        /**
         * Fetch items one-by-one through the `id` filter and cache the player token
         * taken from each movie's iframe url.
         */
        return try {
            val startKey = params.key ?: 0
            val results = mutableListOf<MovieModel>()
            val start = startKey * limit
            // With limit 20, 45 ids and key 2, start is 40 and end is min(59, 44) = 44, so the
            // last page is short; an empty id list gives an empty range.
            val end = minOf((startKey + 1) * limit - 1, listIds.size - 1)
            for (i in start..end) {
                val listId = listIds[i]
                val singleResponse = apiRemoteSource.getMovieListByParameters(
                    1,
                    0,
                    mapOf("id" to listId),
                )
                // Failed or empty responses are skipped, so a page can hold fewer than `limit`
                // items or none.
                if (singleResponse.status == ResultModel.Status.SUCCESS && singleResponse.data?.isNotEmpty() == true) {
                    val movie = singleResponse.data!![0].toMovieModel()
                    if (!movie.isDisplayable()) continue
                    results.add(movie)
                    val token = extractPlayerTokenFromIframeUrl(
                        movie.xFields["iframe_url"],
                    )
                    if (token != null) {
                        // The token is stored under the list id, not under any field of the movie.
                        localStorageSource?.putCachedTokenForMovieId(listId, token)
                    }
                }
            }
            LoadResult.Page(
                data = results,
                prevKey = if (startKey == 0) null else startKey - 1,
                nextKey = if (limit * (startKey + 1) <= listIds.size - 1) startKey + 1 else null,
            )
        } catch (e: Exception) {
            // Any exception discards the items already collected for this page.
            LoadResult.Error(e)
        }
    }
}

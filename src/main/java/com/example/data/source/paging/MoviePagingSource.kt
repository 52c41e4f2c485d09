/*
 * Loads movies page by page from ApiRemoteSource for Paging 3 and, when a title query is present,
 * ranks the matches with the string helpers below. In browse mode each page requests limit items
 * at offset page times limit and keeps approved, displayable movies with unique ids. In search
 * mode the first load gathers several batches, filters them by whole-word or token matching, and
 * orders them by searchPriority and then contentWordCount. It returns that result as one page with
 * no neighbours, so paging stops there. The helpers are pure string functions used by both paths.
 */
package com.example.data.source.paging

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.example.data.response.MovieResponse
import com.example.data.response.toMovieModel
import com.example.data.source.remote.ApiRemoteSource
import com.example.data.util.isDisplayable
import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import java.util.Locale

/**
 * Источник пагинации API фильмов по [limit] и номеру страницы с ключом [Int].
 * Фильмы, не прошедшие isDisplayable, в UI не отдаём.
 *
 * При непустом поиске:
 * - без titleSearch: совпадение целых слов;
 * - titleSearch: все токены запроса как подстроки в названии.
 * Первая страница поиска собирается за несколько запросов и не имеет соседних страниц.
 */
class MoviePagingSource(
    private val apiRemoteSource: ApiRemoteSource,
    private val limit: Int,
    private val otherParameters: Map<String, String>,
) : PagingSource<Int, MovieModel>() {

    /**
     * Derives the page to reload from the page nearest the anchor: with prevKey 2 it returns 3,
     * and with only nextKey 4 it returns 3. A search page has both keys null, so refresh yields
     * null and load restarts at page 0.
     */
    override fun getRefreshKey(state: PagingState<Int, MovieModel>): Int? =
        state.anchorPosition?.let { anchor ->
            val page = state.closestPageToPosition(anchor)
            page?.prevKey?.plus(1) ?: page?.nextKey?.minus(1)
        }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, MovieModel> {
        return try {
            val usingTitleSearch = otherParameters.containsKey("titleSearch")
            // An explicit titleSearch value wins; otherwise a LIKE-style title such as "%Matrix%"
            // becomes "Matrix".
            val searchTitle = (otherParameters["titleSearch"]
                ?: otherParameters["title"]?.trim()?.removeSurrounding("%"))?.trim()
            val isSearchMode = !searchTitle.isNullOrBlank()

            // The initial load passes no key, which is treated as page 0.
            val pageN = params.key ?: 0
            if (isSearchMode && pageN == 0) {
                val query = searchTitle!!
                // Batch size is capped at 100; with limit 20 the six requests fetch at most 120
                // items.
                val maxResults = limit.coerceAtMost(100)
                val collectedByLevel = mutableListOf<MovieResponse>()
                var offset = 0

                // Набираем результаты поиска за несколько последовательных запросов.
                repeat(6) {
                    val result = apiRemoteSource.getMovieListByParameters(maxResults, offset, otherParameters)
                    if (result.status == ResultModel.Status.SUCCESS) {
                        val data = result.data.orEmpty()
                        collectedByLevel.addAll(data)
                        // The offset moves on only after a full batch; a short or failed batch
                        // leaves it in place, and distinctBy on id below drops any repeated items.
                        if (data.size >= maxResults) {
                            offset += maxResults
                        }
                    }
                }

                // Only approved movies pass. In titleSearch mode every whitespace-separated token
                // must appear as a substring, so "dark knight" matches "The Dark Knight Rises";
                // otherwise the whole query must appear as a separate word.
                val matched = collectedByLevel.distinctBy { it.id }.filter { movie ->
                    movie.approve == 1 && if (usingTitleSearch) {
                        val titleLower = movie.title.lowercase(Locale.ROOT)
                        query.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
                            .all { titleLower.contains(it.lowercase(Locale.ROOT)) }
                    } else {
                        movie.title.containsAsWholeWord(query)
                    }
                }
                val list0 = matched.filter { it.title.searchPriority(query) == 0 }
                val list1 = matched.filter { it.title.searchPriority(query) == 1 }
                    .sortedBy { it.title.contentWordCount() }
                val list2 = matched.filter { it.title.searchPriority(query) == 2 }
                val movies = (list0 + list1 + list2).distinctBy { it.id }
                    .map { it.toMovieModel() }
                    .filter { it.isDisplayable() }

                // Failed requests in the loop are skipped rather than reported, so this can return
                // an empty page.
                return LoadResult.Page(movies, null, null)
            }

            // Page 3 with limit 20 requests offset 60.
            val resultModel = apiRemoteSource.getMovieListByParameters(
                limit,
                pageN * limit,
                otherParameters,
            )

            if (resultModel.status != ResultModel.Status.SUCCESS) {
                return LoadResult.Error(
                    Exception(resultModel.message ?: "Ошибка загрузки")
                )
            }

            val raw = resultModel.data.orEmpty()
            val approved = raw.filter { it.approve == 1 }

            // Фильтруем дубли сразу.
            val byId = approved.distinctBy { it.id }

            // Later search pages apply the same matching and ranking, but only within the one
            // fetched batch.
            val finalRaw: List<MovieResponse> = if (!isSearchMode) {
                byId
            } else {
                val merged = byId.distinctBy { it.id }
                val matched = merged.filter { movie ->
                    if (usingTitleSearch) {
                        val titleLower = movie.title.lowercase(Locale.ROOT)
                        searchTitle.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotBlank() }
                            .all { titleLower.contains(it.lowercase(Locale.ROOT)) }
                    } else {
                        movie.title.containsAsWholeWord(searchTitle.orEmpty())
                    }
                }
                val list0 = matched.filter { it.title.searchPriority(searchTitle.orEmpty()) == 0 }
                val list1 = matched.filter { it.title.searchPriority(searchTitle.orEmpty()) == 1 }
                    .sortedBy { it.title.contentWordCount() }
                val list2 = matched.filter { it.title.searchPriority(searchTitle.orEmpty()) == 2 }
                (list0 + list1 + list2).distinctBy { it.id }
            }

            val movies = finalRaw.map { it.toMovieModel() }.filter { it.isDisplayable() }
            val prevKey = if (pageN == 0) null else pageN - 1
            // The end test uses the raw server count, not the filtered list, so a full batch of 20
            // that filters down to 5 still requests the next page.
            val nextKey = when {
                // If the server returned nothing, paging stops.
                raw.isEmpty() -> null
                raw.size < limit -> null
                else -> pageN + 1
            }
            LoadResult.Page(movies, prevKey, nextKey)
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }
}

/**
 * True when [searchTerm] occurs in this string with no letter or digit directly before or after it.
 * An empty term always matches.
 */
internal fun String.containsAsWholeWord(searchTerm: String): Boolean {
    // Matching runs on lowercased copies, while the boundary checks read the original characters
    // at the same indices.
    val term = searchTerm.trim().lowercase()
    if (term.isEmpty()) return true
    val text = this.lowercase(Locale.ROOT)
    var index = text.indexOf(term)
    while (index >= 0) {
        val prevOk = index == 0 || !this[index - 1].isLetterOrDigit()
        val end = index + term.length
        val nextOk = end >= length || !this[end].isLetterOrDigit()
        if (prevOk && nextOk) return true
        // Restarting at index + 1 lets later hits be tried: in "Oscars and cars" the hit inside
        // "Oscars" fails the left check, and the later "cars" matches.
        index = text.indexOf(term, index + 1)
    }
    return false
}

private fun String.startsWithWholeWord(searchTerm: String): Boolean {
    val term = searchTerm.trim().lowercase()
    if (term.isEmpty()) return true
    val s = this.lowercase(Locale.ROOT)
    if (!s.startsWith(term)) return false
    return term.length >= length || !this[term.length].isLetterOrDigit()
}

/** Strips zero-width characters and soft hyphens, lowercases and collapses whitespace. */
private fun String.normalizeForSearch(): String =
    replace(Regex("[\u200B-\u200D\uFEFF\u00AD]"), "")
        .trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("\\s+"), " ")
        .trim()

/**
 * Search ranking: 0 for an exact title match (or a title whose only letter word is the term),
 * 1 when the first letter word equals the term, otherwise 2.
 */
internal fun String.searchPriority(searchTerm: String): Int {
    // Examples with term "matrix": "Matrix" gives 0, "Matrix: 2" gives 0 because "2" has no
    // letter, "Matrix Reloaded" gives 1, and both "The Matrix" and "1917" give 2.
    val term = searchTerm.normalizeForSearch()
    if (term.isEmpty()) return 0
    val t = this.normalizeForSearch()
    if (t == term) return 0
    val words = t.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }
    val letterWords = words.filter { w -> w.any { ch -> ch.isLetter() } }
    if (letterWords.isEmpty()) return 2
    val first = letterWords.first()
    if (letterWords.size == 1 && first == term) return 0
    return if (first == term) 1 else 2
}

/**
 * Number of words in the title (split on non letter/number characters)
 * that contain at least one letter.
 */
internal fun String.contentWordCount(): Int {
    // "Alien 3" counts 1 and "Matrix Reloaded" counts 2, so within priority 1 the shorter title
    // comes first.
    val norm = trim().lowercase(Locale.ROOT)
    return norm.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }
        .count { w -> w.any { ch -> ch.isLetter() } }
}

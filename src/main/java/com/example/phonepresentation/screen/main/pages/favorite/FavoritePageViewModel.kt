/*
 * Backs the favorites page by exposing its state as flows: a login check runs on creation, and the
 * screen calls loadListMovies to turn the latest ID list into paged movies in the chosen order.
 * Deletions are hidden at once through a set of removed IDs that is rolled back on failure, and
 * clear-all reports its progress through its own state. On the first non-empty ID list, a one-off
 * "for you" list is built from a sample of favorites. Scroll position is kept here so the screen
 * can restore it.
 */
package com.example.phonepresentation.screen.main.pages.favorite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import com.example.domain.usecase.CheckLoginUseCase
import com.example.domain.usecase.ClearAllFavoritesUseCase
import com.example.domain.usecase.DeleteFromFavoriteUseCase
import com.example.domain.usecase.FetchMoviesForIdsUseCase
import com.example.domain.usecase.GetFavoritesMovieListUseCase
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase
import com.example.domain.usecase.GetMovieRecommendationsUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

class FavoritePageViewModel(
    private val getFavoritesMoviesIdsListUseCase: GetFavoritesMoviesIdsListUseCase,
    private val getFavoritesMovieListUseCase: GetFavoritesMovieListUseCase,
    private val deleteFromFavoriteUseCase: DeleteFromFavoriteUseCase,
    private val clearAllFavoritesUseCase: ClearAllFavoritesUseCase,
    private val checkLoginUseCase: CheckLoginUseCase,
    private val fetchMoviesForIdsUseCase: FetchMoviesForIdsUseCase,
    private val getMovieRecommendationsUseCase: GetMovieRecommendationsUseCase
) : ViewModel() {

    private val _listMovies = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    val listMovies: StateFlow<PagingData<MovieModel>> = _listMovies

    private val _authState = MutableStateFlow<ResultModel<Boolean>>(ResultModel.none())
    val authState: StateFlow<ResultModel<Boolean>> = _authState

    private val _sortOrder = MutableStateFlow(FavoriteSortOrder.NEWEST_FIRST)
    val sortOrder: StateFlow<FavoriteSortOrder> = _sortOrder

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    /**
     * Null means nothing to show; it holds each clear-all emission until success resets it or
     * dismissClearAllState is called.
     */
    private val _clearAllState = MutableStateFlow<ResultModel<Boolean>?>(null)
    val clearAllState: StateFlow<ResultModel<Boolean>?> = _clearAllState

    /** IDs deleted optimistically so the UI can hide them before the list refreshes. */
    private val _deletedIds = MutableStateFlow<Set<String>>(emptySet())
    val deletedIds: StateFlow<Set<String>> = _deletedIds

    private val _forYouMovies = MutableStateFlow<List<MovieModel>>(emptyList())
    val forYouMovies: StateFlow<List<MovieModel>> = _forYouMovies.asStateFlow()

    /**
     * Set before recommendations are launched, so they are built at most once per ViewModel, even
     * after forced reloads, new ID emissions or a failed attempt.
     */
    private var forYouLoaded = false

    init {
        checkAuth()
    }

    /**
     * Runs on the IO dispatcher, and any thrown error becomes a failure result rather than
     * cancelling the scope.
     */
    fun checkAuth() {
        viewModelScope.launch {
            checkLoginUseCase()
                .flowOn(Dispatchers.IO)
                .catch { _authState.value = ResultModel.failure("") }
                .collect { _authState.value = it }
        }
    }

    /** Persists the current scroll position across recompositions. */
    var favoriteScrollIndex: Int = 0
        private set
    var favoriteScrollOffset: Int = 0
        private set
    var favoriteScrollRestored: Boolean = false
        private set

    /**
     * Only stores the values; whether they were already applied is tracked by the separate
     * restored flag.
     */
    fun updateFavoriteScroll(index: Int, offset: Int) {
        favoriteScrollIndex = index
        favoriteScrollOffset = offset
    }

    fun markFavoriteScrollRestored() {
        favoriteScrollRestored = true
    }

    fun resetFavoriteScrollRestored() {
        favoriteScrollRestored = false
    }

    /**
     * After the first load, loadListMovies returns early unless forceRefresh is true.
     */
    private var hasLoadedListMovies = false

    /**
     * Holds the running ID collector, so a reload cancels the previous one before starting
     * another.
     */
    private var listMoviesJob: Job? = null

    /**
     * The order is applied when the paging source is built, so a reload is forced for it to take
     * effect.
     */
    fun setSortOrder(order: FavoriteSortOrder) {
        _sortOrder.value = order
        loadListMovies(forceRefresh = true)
    }

    /**
     * Only stores the query; no reload is started here.
     */
    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun loadListMovies(forceRefresh: Boolean = false) {
        if (hasLoadedListMovies && !forceRefresh) return
        hasLoadedListMovies = true
        _deletedIds.value = emptySet()
        listMoviesJob?.cancel()
        // collectLatest cancels the inner paging collection whenever a new ID list arrives, so
        // only the newest list feeds listMovies.
        listMoviesJob = viewModelScope.launch {
            getFavoritesMoviesIdsListUseCase()
                .flowOn(Dispatchers.IO)
                .catch { _listMovies.value = PagingData.empty() }
                .collectLatest { state ->
                    when {
                        // Any other case, whether a non-success status or null or empty data,
                        // falls through to an empty page list.
                        state.status == ResultModel.Status.SUCCESS && !state.data.isNullOrEmpty() -> {
                            val allIds = state.data!!
                            if (!forYouLoaded) {
                                forYouLoaded = true
                                // Launched in viewModelScope, not as a child of listMoviesJob, so
                                // cancelling a reload does not stop it.
                                viewModelScope.launch(Dispatchers.IO) {
                                    loadForYouRecommendations(allIds)
                                }
                            }
                            // OLDEST_FIRST reverses the IDs, so [a, b, c] is paged as [c, b, a].
                            // Any other order uses the list as received.
                            getFavoritesMovieListUseCase(
                                PAGE_SIZE,
                                if (_sortOrder.value == FavoriteSortOrder.OLDEST_FIRST) allIds.reversed() else allIds
                            )
                                .flowOn(Dispatchers.IO)
                                .distinctUntilChanged()
                                .cachedIn(viewModelScope)
                                .catch { _listMovies.value = PagingData.empty() }
                                .collect { pagingData -> _listMovies.value = pagingData }
                        }
                        else -> {
                            _listMovies.value = PagingData.empty()
                        }
                    }
                }
        }
    }

    /**
     * The ID is hidden first and restored only if a failure status is emitted; thrown errors are
     * not caught here.
     */
    fun deleteFromFavorite(id: String) {
        // Mark as deleted in-memory so the Paging adapter UI updates instantly.
        _deletedIds.value = _deletedIds.value + id
        viewModelScope.launch {
            deleteFromFavoriteUseCase(id)
                .flowOn(Dispatchers.IO)
                .collect { state ->
                    if (state.status == ResultModel.Status.FAILURE) {
                        _deletedIds.value = _deletedIds.value - id // rollback on failure
                    }
                }
        }
    }

    fun clearAllFavorites() {
        viewModelScope.launch {
            clearAllFavoritesUseCase()
                .flowOn(Dispatchers.IO)
                .collect { state ->
                    _clearAllState.value = state
                    // On success the list and hidden IDs are cleared, and the state returns to
                    // null straight away.
                    if (state.status == ResultModel.Status.SUCCESS) {
                        _listMovies.value = PagingData.empty()
                        _deletedIds.value = emptySet()
                        _clearAllState.value = null
                    }
                }
        }
    }

    fun dismissClearAllState() { _clearAllState.value = null }

    /**
     * Takes at most the first 5 IDs and fetches those movies. It splits their comma-separated
     * "genres" and "directors" fields, trims the parts and drops blank ones, keeping up to 6
     * distinct genres and 4 directors. For example, "Drama, Crime" gives [Drama, Crime].
     */
    private suspend fun loadForYouRecommendations(allIds: List<String>) {
        val sampleIds = allIds.take(5)
        // Any exception ends the attempt silently, and because forYouLoaded is already set it is
        // not retried.
        val sampleMovies = try { fetchMoviesForIdsUseCase(sampleIds) } catch (e: Exception) { return }
        if (sampleMovies.isEmpty()) return

        val genres = sampleMovies
            .flatMap { it.xFields["genres"]?.split(",")?.map { g -> g.trim() }?.filter { g -> g.isNotBlank() } ?: emptyList() }
            .distinct().take(6)
        val directors = sampleMovies
            .flatMap { it.xFields["directors"]?.split(",")?.map { d -> d.trim() }?.filter { d -> d.isNotBlank() } ?: emptyList() }
            .distinct().take(4)

        if (genres.isEmpty() && directors.isEmpty()) return

        // The first sampled movie seeds the request, and the first genre, or an empty string if
        // there is none, is passed as the main genre.
        val seedId = sampleMovies.first().id
        val recommendations = try {
            getMovieRecommendationsUseCase(
                movieId = seedId,
                genre = genres.firstOrNull().orEmpty(),
                limit = 12,
                favGenres = genres,
                favDirectors = directors
            )
        } catch (e: Exception) { emptyList() }

        val favoritesSet = allIds.toSet()
        // Movies already in favorites are removed by comparing the ID's string form against the ID
        // set.
        _forYouMovies.value = recommendations.filter { it.id.toString() !in favoritesSet }
    }

    companion object {
        /**
         * Passed as the page size to the paging use case.
         */
        private const val PAGE_SIZE = 10
    }
}

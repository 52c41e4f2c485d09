/*
 * Backs a TV home screen by starting several movie rows at construction and exposing each one as a
 * read-only StateFlow for the UI to collect. The paged rows come from use cases that return
 * PagingData flows. Each flow runs on IO, is cached, and is copied into a private
 * MutableStateFlow; any error replaces the row with empty paging data. The continue-watching row
 * also starts a chunked check for series updates and remembers its sorted ids so that check can be
 * rerun later. The filter setters only store pairs, so loadListMovies must be called afterwards to
 * apply them, as clearFilters does.
 */
package com.example.tvpresentation.screen.main.pages.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import com.example.domain.model.SeriesUpdateInfo
import com.example.domain.usecase.FetchMoviesForIdsUseCase
import com.example.domain.usecase.GetMovieListByParameters
import com.example.domain.usecase.GetSeriesUpdatesUseCase
import com.example.domain.usecase.GetTmdbTrendingUseCase
import com.example.domain.usecase.GetWatchProgressUseCase
import com.example.domain.usecase.GetYouWatchMovieListUseCase
import com.example.domain.usecase.GetYouWatchMoviesIdsListUseCase
import com.example.domain.usecase.SearchMoviesByTmdbIdsUseCase
import com.example.domain.usecase.SortYouWatchIdsByRecencyUseCase
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class HomePageViewModel(
    private val getMovieListByParameters: GetMovieListByParameters,
    private val getYouWatchMoviesIdsListUseCase: GetYouWatchMoviesIdsListUseCase,
    private val getYouWatchMovieListUseCase: GetYouWatchMovieListUseCase,
    private val sortYouWatchIdsByRecencyUseCase: SortYouWatchIdsByRecencyUseCase,
    private val getWatchProgressUseCase: GetWatchProgressUseCase,
    private val fetchMoviesForIdsUseCase: FetchMoviesForIdsUseCase,
    private val getSeriesUpdatesUseCase: GetSeriesUpdatesUseCase,
    private val getTmdbTrendingUseCase: GetTmdbTrendingUseCase,
    private val searchMoviesByTmdbIdsUseCase: SearchMoviesByTmdbIdsUseCase,
) : ViewModel() {

    /**
     * Makes loadTmdbTrending run at most once per instance. It is set before the launch, so a
     * failed fetch is not retried.
     */
    private var tmdbLoaded = false

    /**
     * Holds the running filtered-list collection, which is cancelled on each reload so results for
     * an older filter cannot overwrite a newer one.
     */
    private var listMoviesJob: Job? = null

    private val _listMovies = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    val listMovies: StateFlow<PagingData<MovieModel>> get() = _listMovies.asStateFlow()

    private val _youWatchIds = MutableStateFlow<List<String>>(emptyList())
    val youWatchIds = _youWatchIds.asStateFlow()

    private val _continueWatchingPaging = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    val continueWatchingPaging = _continueWatchingPaging.asStateFlow()

    private val _seriesUpdates = MutableStateFlow<List<SeriesUpdateInfo>>(emptyList())
    val seriesUpdates = _seriesUpdates.asStateFlow()

    /**
     * Holds the ids from the last non-empty watch list, sorted by recency. This value is not
     * cleared when the list later becomes empty.
     */
    private var lastSortedIds: List<String> = emptyList()

    private val _heroListMovies = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    val heroListMovies = _heroListMovies.asStateFlow()

    private val _newReleases = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    val newReleases = _newReleases.asStateFlow()

    private val _popular = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    val popular = _popular.asStateFlow()

    private val _tmdbTrending = MutableStateFlow<List<MovieModel>>(emptyList())
    val tmdbTrending = _tmdbTrending.asStateFlow()

    /**
     * For each filter pair, the first value is sent as a query parameter when it is non-empty. The
     * second value is only stored for callers and is never read here.
     */
    var currentCategory = ("" to "")
        private set
    var currentGenre = ("" to "")
        private set
    var currentKpFrom = ("" to "")
        private set
    var currentKpTo = ("" to "")
        private set
    var currentYearFrom = ("" to "")
        private set
    var currentYearTo = ("" to "")
        private set

    /**
     * The six loads run as independent coroutines in no guaranteed order. The filters are still
     * empty pairs at this point, so the first list load sends only the ordering parameters.
     */
    init {
        loadListMovies()
        loadContinueWatching()
        loadHeroList()
        loadNewReleases()
        loadPopular()
        loadTmdbTrending()
    }

    fun updateCurrentCategory(value: String, value2: String){
        currentCategory = value to value2
    }
    fun updateCurrentGenre(value: String, value2: String){
        currentGenre = value to value2
    }
    fun updateCurrentKpFrom(value: String, value2: String){
        currentKpFrom = value to value2
    }
    fun updateCurrentKpTo(value: String, value2: String){
        currentKpTo = value to value2
    }
    fun updateCurrentYearFrom(value: String, value2: String){
        currentYearFrom = value to value2
    }
    fun updateCurrentYearTo(value: String, value2: String){
        currentYearTo = value to value2
    }

    /**
     * Empties every first value so loadListMovies drops all filters, and sets each second value to
     * a fixed label before reloading.
     */
    fun clearFilters(){
        currentCategory = "" to "Все"
        currentGenre = "" to "Все"
        currentKpFrom = "" to "-"
        currentKpTo = "" to "-"
        currentYearFrom = "" to "-"
        currentYearTo = "" to "-"
        loadListMovies()
    }

    /**
     * Each call launches another collector and does not cancel one started earlier.
     */
    fun loadContinueWatching() {
        viewModelScope.launch {
            getYouWatchMoviesIdsListUseCase()
                .flowOn(Dispatchers.IO)
                .map { result ->
                    if (result.status == ResultModel.Status.SUCCESS) {
                        // A failed result is treated like an empty list, which clears the row
                        // instead of leaving stale items. distinctUntilChanged then skips
                        // re-sorting and reloading when the same ids are emitted again.
                        result.data ?: emptyList()
                    } else emptyList()
                }
                .distinctUntilChanged()
                .collectLatest { youWatchIds ->
                    _youWatchIds.value = youWatchIds
                    // collectLatest cancels the inner paging collection below whenever a new id
                    // list arrives. An empty list clears the row and skips the series check.
                    if (youWatchIds.isEmpty()) {
                        _continueWatchingPaging.value = PagingData.empty()
                        return@collectLatest
                    }

                    // Stores the sorted ids so refreshSeriesUpdatesIfNeeded can recheck without
                    // collecting the watch list again.
                    val sortedIds = sortYouWatchIdsByRecencyUseCase(youWatchIds)
                    lastSortedIds = sortedIds

                    // Background: check series for content updates
                    loadSeriesUpdates(sortedIds)

                    // This inner collection only ends when collectLatest cancels it for a newer id
                    // list, so it must stay the last step of the block.
                    getYouWatchMovieListUseCase(15, sortedIds)
                        .flowOn(Dispatchers.IO)
                        .cachedIn(viewModelScope)
                        .catch { _continueWatchingPaging.value = PagingData.empty() }
                        .collect { pagingData ->
                            _continueWatchingPaging.value = pagingData
                        }
                }
        }
    }

    /**
     * Runs in its own IO coroutine so the paging load is not delayed. It walks the ids 15 at a
     * time; for example, 40 ids become chunks of 15, 15 and 10. After each chunk that yields
     * updates, it publishes a copy of everything gathered so far. The previous value is not reset
     * first, so if no chunk finds updates the old list remains.
     */
    private fun loadSeriesUpdates(ids: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val allUpdates = mutableListOf<SeriesUpdateInfo>()
                for (chunk in ids.chunked(15)) {
                    val movies = fetchMoviesForIdsUseCase(chunk)
                    val updates = getSeriesUpdatesUseCase(movies)
                    if (updates.isNotEmpty()) {
                        allUpdates.addAll(updates)
                        _seriesUpdates.value = allUpdates.toList()
                    }
                }
            } catch (e: Exception) {
                // An exception stops the remaining chunks, but updates already published from
                // earlier chunks stay visible.
                Log.e("TV_SeriesUpdates", "Ошибка проверки обновлений сериалов", e)
            }
        }
    }

    /**
     * Does nothing until loadContinueWatching has seen a non-empty watch list.
     */
    fun refreshSeriesUpdatesIfNeeded() {
        if (lastSortedIds.isNotEmpty()) {
            loadSeriesUpdates(lastSortedIds)
        }
    }

    fun loadHeroList() {
        viewModelScope.launch {
            // Reads the year from the device calendar in its default time zone.
            val currentYear = Calendar.getInstance().get(Calendar.YEAR).toString()
            // Requests current-year titles ordered by date, newest first.
            getMovieListByParameters(10, mapOf(
                "yearFrom" to currentYear,
                "yearTo" to currentYear,
                "orderby" to "date",
                "sort" to "DESC"
            ))
                .flowOn(Dispatchers.IO)
                .cachedIn(viewModelScope)
                .catch { _heroListMovies.value = PagingData.empty() }
                .collect { _heroListMovies.value = it }
        }
    }

    fun loadNewReleases() {
        viewModelScope.launch {
            val currentYear = Calendar.getInstance().get(Calendar.YEAR).toString()
            // Uses the same single-year range but sends no ordering parameters, so the order is
            // left to the use case.
            getMovieListByParameters(10, mapOf(
                "yearFrom" to currentYear,
                "yearTo" to currentYear
            ))
                .flowOn(Dispatchers.IO)
                .cachedIn(viewModelScope)
                .catch { _newReleases.value = PagingData.empty() }
                .collect { _newReleases.value = it }
        }
    }

    fun loadPopular() {
        viewModelScope.launch {
            // The only parameter sent is a lower bound of 7 on kpFrom.
            getMovieListByParameters(10, mapOf(
                "kpFrom" to "7"
            ))
                .flowOn(Dispatchers.IO)
                .cachedIn(viewModelScope)
                .catch { _popular.value = PagingData.empty() }
                .collect { _popular.value = it }
        }
    }

    fun loadTmdbTrending() {
        if (tmdbLoaded) return
        tmdbLoaded = true
        viewModelScope.launch(Dispatchers.IO) {
            val tmdbMovies = try {
                getTmdbTrendingUseCase()
            } catch (_: Exception) { emptyList() }
            // If the trending fetch failed or returned nothing, nothing is published and the row
            // stays empty.
            if (tmdbMovies.isEmpty()) return@launch

            val localMovies = try {
                searchMoviesByTmdbIdsUseCase(tmdbMovies.map { it.id })
            } catch (_: Exception) { emptyList() }

            // Indexes local movies by their numeric tmdb_id field and drops entries where it is
            // missing or not a number. If two movies share an id, toMap keeps the later one.
            val localMap = localMovies.mapNotNull { movie ->
                movie.xFields["tmdb_id"]?.toIntOrNull()?.let { it to movie }
            }.toMap()

            // Keeps the trending order and drops trending entries with no local match. The matched
            // local copy gets a tmdb_rating field formatted to one decimal; for example, 7.46
            // becomes "7.5", with the decimal separator taken from the default locale.
            _tmdbTrending.value = tmdbMovies.mapNotNull { tmdb ->
                localMap[tmdb.id]?.let { local ->
                    local.copy(
                        xFields = local.xFields + ("tmdb_rating" to "%.1f".format(tmdb.rating))
                    )
                }
            }
        }
    }

    fun loadListMovies() {
        // Clears the row at once so the old results are not shown while the new filters load.
        _listMovies.value = PagingData.empty()
        listMoviesJob?.cancel()
        listMoviesJob = viewModelScope.launch {
            val filters = mutableMapOf<String, String>().apply {
                // Wraps the category value in percent signs, so "12" is sent as "%12%".
                if (currentCategory.first != "") put("category", "%${currentCategory.first}%")
                if (currentGenre.first != "") put("genre", currentGenre.first)
                if (currentKpFrom.first != "") put("kpFrom", currentKpFrom.first)
                if (currentKpTo.first != "") put("kpTo", currentKpTo.first)
                if (currentYearFrom.first != "") put("yearFrom", currentYearFrom.first)
                if (currentYearTo.first != "") put("yearTo", currentYearTo.first)
                put("orderby", "date")
                put("sort", "DESC")
            }

            // A non-numeric category gives null, which skips the client-side filter below.
            val targetCategoryId = currentCategory.first.toIntOrNull()

            Log.i("TV_HOME_VM", "loadListMovies: params=$filters")

            // Caches in this job's own scope rather than viewModelScope, so cancelling the job on
            // the next reload also drops its cache.
            getMovieListByParameters(30, filters)
                .flowOn(Dispatchers.IO)
                .map { pagingData ->
                    if (targetCategoryId != null) {
                        // Keeps only movies whose category collection contains the parsed id. A
                        // filtered page can therefore hold fewer items than the 30 requested.
                        pagingData.filter { movie ->
                            movie.category.contains(targetCategoryId)
                        }
                    } else pagingData
                }
                .distinctUntilChanged()
                .cachedIn(this)
                .catch {
                    // Logs the error and clears the row. The job then ends, and only another
                    // loadListMovies call will try again.
                    Log.e("TV_HOME_VM", "loadListMovies error", it)
                    _listMovies.value = PagingData.empty()
                }
                .collect {
                    Log.i("TV_HOME_VM", "loadListMovies: got PagingData")
                    _listMovies.value = it
                }
        }
    }
}

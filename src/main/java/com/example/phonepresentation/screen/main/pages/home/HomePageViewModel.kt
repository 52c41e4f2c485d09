/*
 * Holds the home screen's state and loads each of its rows: a searchable, filterable paged movie
 * feed, a "continue watching" row built from watch history, a block of series updates, hero,
 * new-release and popular rows, and TMDB trending matched against the local catalog. Compose state
 * carries search text, filters, scroll position and the series-block flags, while StateFlows
 * publish PagingData and lists for the UI to collect. Search edits are debounced into
 * loadListMovies, which rebuilds its query from searchText, searchType and the filter pairs.
 * loadContinueWatching sorts the history IDs, keeps them in lastSortedIds and starts
 * loadSeriesUpdates. Hero, new releases and popular start in init, and the other rows load when
 * the UI calls them.
 */
package com.example.phonepresentation.screen.main.pages.home

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import com.example.domain.model.MovieModel
import com.example.domain.model.SeriesUpdateInfo
import com.example.domain.model.WatchProgress
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.FetchMoviesForIdsUseCase
import com.example.domain.usecase.GetMovieListByParameters
import com.example.domain.usecase.GetSearchSuggestionsUseCase
import com.example.domain.usecase.GetSeriesUpdatesUseCase
import com.example.domain.usecase.GetTmdbTrendingUseCase
import com.example.domain.usecase.GetWatchProgressUseCase
import com.example.domain.usecase.GetYouWatchMovieListUseCase
import com.example.domain.usecase.GetYouWatchMoviesIdsListUseCase
import com.example.domain.usecase.SearchMoviesByTmdbIdsUseCase
import com.example.domain.usecase.SortYouWatchIdsByRecencyUseCase
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * ViewModel главной страницы: лента фильмов с поиском и фильтрами, «Смотрю сейчас»,
 * обновления сериалов, hero/новинки/популярное и тренды TMDB.
 */
class HomePageViewModel(
    private val getMovieListByParameters: GetMovieListByParameters,
    private val getYouWatchMoviesIdsListUseCase: GetYouWatchMoviesIdsListUseCase,
    private val getYouWatchMovieListUseCase: GetYouWatchMovieListUseCase,
    private val sortYouWatchIdsByRecencyUseCase: SortYouWatchIdsByRecencyUseCase,
    private val getWatchProgressUseCase: GetWatchProgressUseCase,
    private val fetchMoviesForIdsUseCase: FetchMoviesForIdsUseCase,
    private val getSeriesUpdatesUseCase: GetSeriesUpdatesUseCase,
    private val getSearchSuggestionsUseCase: GetSearchSuggestionsUseCase,
    private val localStorageRepository: LocalStorageRepository,
    private val savedStateHandle: SavedStateHandle,
    private val getTmdbTrendingUseCase: GetTmdbTrendingUseCase,
    private val searchMoviesByTmdbIdsUseCase: SearchMoviesByTmdbIdsUseCase,
) : ViewModel() {

    // ─── UI-state ────────────────────────────────────────────────────────────────

    var searchText by mutableStateOf("")
        /**
         * Only updateSearchText, selectSuggestion, updateSearchType and clearFilters change
         * searchText, and each of them also leads to a feed reload.
         */
        private set
    /**
     * loadListMovies handles "actors", "directors", "year" and "country" specially, and any other
     * value searches by title.
     */
    var searchType by mutableStateOf("title")
        private set
    /**
     * Filled only by loadSuggestions. It is emptied when the type changes, when a suggestion is
     * picked and when filters are cleared.
     */
    private val _suggestions = MutableStateFlow<List<String>>(emptyList())
    val suggestions: StateFlow<List<String>> = _suggestions.asStateFlow()

    // Лента фильмов по текущему поиску и фильтрам.
    private val _listMovies = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    /**
     * Receives each PagingData from loadListMovies after the category filter. It starts empty, so
     * the UI shows no items until the first load emits.
     */
    val listMovies: StateFlow<PagingData<MovieModel>> = _listMovies

    /**
     * Gives the field name for the suggestion use case. "country" becomes "countries", and title
     * or year give null, which turns suggestions off in loadSuggestions.
     */
    private val searchTypeSuggestField: String?
        get() = when (searchType) {
            "actors" -> "actors"; "directors" -> "directors"; "country" -> "countries"; else -> null
        }

    // Счётчик для перерисовки истории поиска после её изменения
    private val _searchHistoryVersion = mutableStateOf(0)
    /**
     * Reading this in composition subscribes the UI to history changes. Each change increments it,
     * for example from 0 to 1, so getSearchHistory is read again.
     */
    val searchHistoryVersion: Int get() = _searchHistoryVersion.value

    // ─── Список «Смотрю сейчас» ─────────────────────────────────────────────────

    /** IDs из истории просмотра. */
    private val _youWatchIds = MutableStateFlow<List<String>>(emptyList())
    /**
     * Holds the history IDs already sorted by recency, as set in loadContinueWatching.
     */
    val youWatchIds: StateFlow<List<String>> = _youWatchIds.asStateFlow()

    /**
     * Filled only by the collect step in loadContinueWatching.
     */
    private val _continueWatchingPaging = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    val continueWatchingPaging: StateFlow<PagingData<MovieModel>> = _continueWatchingPaging.asStateFlow()

    /**
     * Set to true when loadContinueWatching starts and to false only when a PagingData value is
     * collected.
     */
    private val _isContinueWatchingLoading = MutableStateFlow(false)
    val isContinueWatchingLoading: StateFlow<Boolean> = _isContinueWatchingLoading.asStateFlow()

    // ─── AI-блок (обновления сериалов, вышедшие после просмотра) ─────────────────

    private val _seriesUpdates = MutableStateFlow<List<SeriesUpdateInfo>>(emptyList())
    /**
     * Each loadSeriesUpdates run rebuilds this list from scratch and republishes it after every
     * step that adds entries, so it grows in stages with curated entries first.
     */
    val seriesUpdates: StateFlow<List<SeriesUpdateInfo>> = _seriesUpdates.asStateFlow()

    /** IDs, скрытые пользователем; сохраняются в localStorage. */
    var aiDismissedIds by mutableStateOf<Set<Long>>(localStorageRepository.getDismissedAiIds())
        /**
         * Read from storage once at construction. aiDismissItem adds to the set and writes the
         * whole set back.
         */
        private set
    /**
     * aiMinimized and aiHasAutoShown are kept only in memory, so a new ViewModel starts with both
     * false.
     */
    var aiMinimized by mutableStateOf(false)
        private set
    var aiHasAutoShown by mutableStateOf(false)
        private set

    /** Последний отсортированный список IDs, по которому проверялись обновления сериалов. */
    private var lastSortedIds: List<String> = emptyList()

    /**
     * Before hiding the item, stores its current snapshot under its token, so later update checks
     * compare against what the user has now seen. A movie that is missing from the list, or has no
     * token or snapshot, is still dismissed. The entry stays in seriesUpdates, and only
     * aiDismissedIds changes.
     */
    fun aiDismissItem(movieId: Long) {
        // Сохраняем текущий снапшот сериала при прочтении
        val info = _seriesUpdates.value.firstOrNull { it.movie.id == movieId }
        val token = info?.snapshotToken
        val snapshot = info?.currentSnapshot
        if (token != null && snapshot != null) {
            localStorageRepository.setSeriesSnapshot(token, snapshot)
        }
        // Assigning a new set, rather than changing one in place, is what lets mutableStateOf
        // detect the change. Adding an ID that is already present leaves the set equal.
        aiDismissedIds = aiDismissedIds + movieId
        localStorageRepository.setDismissedAiIds(aiDismissedIds)
    }

    /**
     * Minimizing also counts as having auto-shown the block.
     */
    fun aiMinimize() {
        aiMinimized = true
        aiHasAutoShown = true
    }

    fun aiExpand() {
        aiMinimized = false
    }

    fun aiMarkAutoShown() {
        aiHasAutoShown = true
    }

    /**
     * Reruns the update check with the last sorted list. It does nothing until
     * loadContinueWatching has produced a non-empty list.
     */
    fun refreshSeriesUpdatesIfNeeded() {
        if (lastSortedIds.isNotEmpty()) {
            loadSeriesUpdates(lastSortedIds)
        }
    }

    // ─── Hero, новинки, популярное ───────────────────────────────────────────────

    private val _heroListMovies = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    /**
     * The hero, new-release and popular rows each keep their own flow and cache, even when their
     * queries match.
     */
    val heroListMovies: StateFlow<PagingData<MovieModel>> = _heroListMovies.asStateFlow()

    private val _newReleases = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    val newReleases: StateFlow<PagingData<MovieModel>> = _newReleases.asStateFlow()

    private val _popular = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    val popular: StateFlow<PagingData<MovieModel>> = _popular.asStateFlow()

    /** True после первого запуска загрузки списка «Смотрю сейчас». */
    private var hasLoadedContinueWatching: Boolean = false

    /** True после того, как контент главной был показан. */
    var hasShownContent by mutableStateOf(false)
        private set

    /**
     * One-way flag, and nothing in this class resets it.
     */
    fun markHasShownContent() { hasShownContent = true }

    // ─── Лента ───────────────────────────────────────────────────────────────────

    /** True после первой загрузки ленты. */
    private var hasLoadedListMovies = false

    // ─── Скролл главной страницы ─────────────────────────────────────────────────
    // Позиция хранится в savedStateHandle.

    companion object {
        /**
         * SavedStateHandle keys for three Ints that updateHomeScroll always writes together.
         */
        private const val SS_SCROLL_INDEX = "home_scroll_idx"
        private const val SS_SCROLL_OFFSET = "home_scroll_off"
        private const val SS_SCROLL_HEADER_COUNT = "home_scroll_hdr"
        /**
         * Maps a name returned by getCurrentUserName to movie IDs that lead the series-updates
         * block without an update check. A user not in the map gets no curated entries.
         */
        private val CURATED_PICKS = mapOf(
            "demo_viewer" to listOf<Long>(65434L, 7340L, 65462L, 15364L, 65522L),
        )
    }

    // Восстанавливаем из savedStateHandle при создании
    var homeScrollIndex: Int = savedStateHandle.get<Int>(SS_SCROLL_INDEX) ?: 0
        /**
         * Each scroll value falls back to 0 when nothing was saved.
         */
        private set
    var homeScrollOffset: Int = savedStateHandle.get<Int>(SS_SCROLL_OFFSET) ?: 0
        private set
    var homeScrollHeaderCount: Int = savedStateHandle.get<Int>(SS_SCROLL_HEADER_COUNT) ?: 0
        private set

    /**
     * true = восстанавливать позицию не нужно: она уже восстановлена или сохранённой нет.
     */
    var homeScrollRestored: Boolean = (savedStateHandle.get<Int>(SS_SCROLL_INDEX) ?: 0) <= 0 &&
                                       (savedStateHandle.get<Int>(SS_SCROLL_OFFSET) ?: 0) <= 0
        /**
         * Computed once at construction. It is true when both the saved index and offset are 0 or
         * absent. For example, index 0 and offset 0 give true, while index 4 and offset 0 give
         * false, so the UI must restore the position and then call markHomeScrollRestored.
         */
        private set

    /**
     * Writes both the fields and SavedStateHandle, so the position survives process recreation. It
     * leaves homeScrollRestored unchanged.
     */
    fun updateHomeScroll(index: Int, offset: Int, headerCount: Int) {
        homeScrollIndex = index
        homeScrollOffset = offset
        homeScrollHeaderCount = headerCount
        savedStateHandle[SS_SCROLL_INDEX] = index
        savedStateHandle[SS_SCROLL_OFFSET] = offset
        savedStateHandle[SS_SCROLL_HEADER_COUNT] = headerCount
    }

    /**
     * These two only flip the flag. Resetting it makes the UI restore the stored position again.
     */
    fun markHomeScrollRestored() { homeScrollRestored = true }
    fun resetHomeScrollRestored() { homeScrollRestored = false }

    // ─── Состояние фильтров ───────────────────────────────────────────────────────

    var currentCategory = Pair("", "")
        private set
    var currentGenre = Pair("", "")
        private set
    var currentKpFrom = Pair("", "")
        private set
    var currentKpTo = Pair("", "")
        private set
    var currentCountry = Pair("", "")
        private set
    var currentYearFrom = Pair("", "—")
        private set
    var currentYearTo = Pair("", "—")
        private set

    /**
     * These setters only store the value. A caller must run loadListMovies(forceRefresh = true)
     * for a new filter to reach the feed.
     */
    fun updateCurrentCategory(value: String, value2: String) { currentCategory = Pair(value, value2) }
    fun updateCurrentGenre(value: String, value2: String) { currentGenre = Pair(value, value2) }
    fun updateCurrentKpFrom(value: String, value2: String) { currentKpFrom = Pair(value, value2) }
    fun updateCurrentKpTo(value: String, value2: String) { currentKpTo = Pair(value, value2) }
    fun updateCurrentCountry(value: String, value2: String) { currentCountry = Pair(value, value2) }
    fun updateCurrentYearFrom(value: String, value2: String) { currentYearFrom = Pair(value, value2) }
    fun updateCurrentYearTo(value: String, value2: String) { currentYearTo = Pair(value, value2) }

    // ─── История поиска ──────────────────────────────────────────────────────────

    fun getSearchHistory() = localStorageRepository.getSearchHistory()

    /**
     * Writes to storage first and then bumps the version, so the UI rereads the updated history.
     */
    fun addToSearchHistory(query: String) {
        localStorageRepository.addToSearchHistory(query)
        _searchHistoryVersion.value++
    }

    fun clearSearchHistory() {
        localStorageRepository.clearSearchHistory()
        _searchHistoryVersion.value++
    }

    /**
     * Bumps the version without touching storage, which forces a reread.
     */
    fun refreshSearchHistory() { _searchHistoryVersion.value++ }

    /**
     * Each job is kept so that the next action can cancel one that is still pending.
     */
    private var searchDebounceJob: Job? = null
    private var saveHistoryJob: Job? = null
    private var suggestJob: Job? = null

    // ─── Действия поиска ─────────────────────────────────────────────────────────

    fun updateSearchText(newSearchText: String) {
        // Starts three debounced steps: a history save after 1500 ms, a feed reload after 500 ms
        // and suggestions after 300 ms. When typing "dune" quickly, each keystroke cancels the
        // pending jobs, so only the final text reloads the feed and is saved.
        searchText = newSearchText
        saveHistoryJob?.cancel()
        // The text is saved only for title searches, using the trimmed text. For example, "ab "
        // trims to 2 characters and is not saved. The earlier save job is cancelled for every
        // search type.
        if (searchType == "title" && newSearchText.trim().length >= 3) {
            saveHistoryJob = viewModelScope.launch {
                delay(1500)
                addToSearchHistory(newSearchText.trim())
            }
        }
        searchDebounceJob?.cancel()
        searchDebounceJob = viewModelScope.launch {
            delay(500)
            loadListMovies(forceRefresh = true)
        }
        // loadSuggestions cancels its own earlier job, so only the latest query can publish
        // suggestions.
        loadSuggestions(newSearchText)
    }

    fun updateSearchType(newType: String) {
        // Choosing the current type again does nothing, so the typed text is kept.
        if (searchType == newType) return
        suggestJob?.cancel()
        searchType = newType
        searchText = ""
        _suggestions.value = emptyList()
        loadListMovies(forceRefresh = true)
    }

    /**
     * Reloads right away, without the debounce, and does not add the value to history.
     */
    fun selectSuggestion(value: String) {
        suggestJob?.cancel()
        _suggestions.value = emptyList()
        searchText = value
        loadListMovies(forceRefresh = true)
    }

    private fun loadSuggestions(query: String) {
        suggestJob?.cancel()
        val field = searchTypeSuggestField
        // A query under 2 trimmed characters, or a type without a field, clears the list. For
        // example, type "actors" with query "a" gives an empty list.
        if (field == null || query.trim().length < 2) {
            _suggestions.value = emptyList()
            return
        }
        // The 300 ms delay, together with cancelling the earlier job, debounces the request. Any
        // exception from the use case publishes an empty list.
        suggestJob = viewModelScope.launch {
            delay(300)
            _suggestions.value = try {
                getSearchSuggestionsUseCase(field, query.trim())
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Resets every field to the same values as its initializer and then reloads the feed.
     */
    fun clearFilters() {
        searchText = ""
        searchType = "title"
        _suggestions.value = emptyList()
        currentCategory = Pair("", "")
        currentGenre = Pair("", "")
        currentKpFrom = Pair("", "")
        currentKpTo = Pair("", "")
        currentCountry = Pair("", "")
        currentYearFrom = Pair("", "—")
        currentYearTo = Pair("", "—")
        loadListMovies(forceRefresh = true)
    }

    // ─── «Смотрю сейчас» ─────────────────────────────────────────────────────────

    private var continueWatchingJob: Job? = null

    /**
     * Builds the "continue watching" row from a flow of history-ID results. Each emission is
     * sorted, stored, used to start the series check and turned into a paging flow. flatMapLatest
     * switches to the newest of these flows.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun loadContinueWatching(forceRefresh: Boolean = false) {
        // The flag is set before launching, so several quick calls start only one load. After
        // that, only forceRefresh runs it again.
        if (hasLoadedContinueWatching && !forceRefresh) return
        hasLoadedContinueWatching = true
        _isContinueWatchingLoading.value = true
        // Cancelling the earlier collection ensures only one pipeline writes to the paging state.
        continueWatchingJob?.cancel()
        continueWatchingJob = viewModelScope.launch {
            getYouWatchMoviesIdsListUseCase(forceRefresh = forceRefresh)
                .flowOn(Dispatchers.IO)
                .map { result ->
                    val ids = result.data.orEmpty()
                    // These side effects run for each emitted ID list, not only once. A null data
                    // field becomes an empty list, and that still clears youWatchIds.
                    val sorted = sortYouWatchIdsByRecencyUseCase(ids)
                    lastSortedIds = sorted
                    _youWatchIds.value = sorted

                    // Проверяем обновления сериалов по свежему списку
                    if (ids.isNotEmpty()) loadSeriesUpdates(sorted)

                    // Returns a paging flow, so the map step yields a flow of flows.
                    // distinctUntilChanged skips an inner flow that equals the previous one, and
                    // flatMapLatest cancels the old paging when a new one arrives.
                    getYouWatchMovieListUseCase(15, sorted)
                }
                .distinctUntilChanged()
                .flatMapLatest { it }
                .cachedIn(viewModelScope)
                .collect { pagingData ->
                    _isContinueWatchingLoading.value = false
                    // The first collected page ends the loading state.
                    _continueWatchingPaging.value = pagingData
                }
        }
    }

    /**
     * Runs on IO. Curated picks are added first, and then the sorted IDs are checked in chunks,
     * with a set of seen IDs preventing duplicates. Results are published after every step that
     * adds entries. Each call starts its own coroutine.
     */
    private fun loadSeriesUpdates(sortedIds: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val accumulated = mutableListOf<SeriesUpdateInfo>()
                // Эталонные сериалы — без проверки обновлений, показываются первыми
                val seen = mutableSetOf<Long>()
                val userName = localStorageRepository.getCurrentUserName()
                // takeIf makes an empty curated list count as no curated list.
                val curatedIds = CURATED_PICKS[userName]?.takeIf { it.isNotEmpty() }
                if (curatedIds != null) {
                    val curated = fetchMoviesForIdsUseCase(curatedIds.map { it.toString() })
                    // Curated entries report 0 new seasons and episodes. Their latest season and
                    // episode are parsed from xFields, and a missing or non-numeric value gives
                    // null.
                    val curatedUpdates = curated.map { movie ->
                        seen.add(movie.id)
                        SeriesUpdateInfo(
                            movie = movie,
                            latestSeason  = movie.xFields["last_season"]?.toIntOrNull(),
                            latestEpisode = movie.xFields["last_episode"]?.toIntOrNull(),
                            newSeasonsCount   = 0,
                            newEpisodesCount  = 0,
                        )
                    }
                    if (curatedUpdates.isNotEmpty()) {
                        accumulated.addAll(curatedUpdates)
                        // toList publishes a new list. Re-emitting the same mutable instance would
                        // compare equal, and StateFlow would not emit it.
                        _seriesUpdates.value = accumulated.toList()
                    }
                }
                // For example, 40 IDs give chunks of 15, 15 and 10, which means three fetches and
                // three update checks.
                sortedIds.chunked(15).forEach { chunk ->
                    val freshMovies = fetchMoviesForIdsUseCase(chunk).filter { !seen.contains(it.id) }
                    seen.addAll(freshMovies.map { it.id })
                    val chunkUpdates = getSeriesUpdatesUseCase(freshMovies)
                    if (chunkUpdates.isNotEmpty()) {
                        accumulated.addAll(chunkUpdates)
                        _seriesUpdates.value = accumulated.toList()
                    }
                }
            } catch (e: Exception) {
                // An exception stops the remaining chunks, but entries already published stay
                // visible.
                Log.e("SeriesUpdates", "Ошибка проверки обновлений сериалов", e)
            }
        }
    }

    /**
     * Returns null when no token can be found in iframe_url.
     */
    fun getWatchProgressForMovie(movie: MovieModel): WatchProgress? {
        val token = extractTokenFromIframe(movie.xFields["iframe_url"])
        return if (token != null) getWatchProgressUseCase(token) else null
    }

    // ─── Загрузка ленты фильмов ──────────────────────────────────────────────────

    private var listMoviesJob: Job? = null

    /**
     * Builds the query map from the current search or category, plus the genre, rating, year and
     * country filters, then collects the paged result after a client-side category filter.
     */
    fun loadListMovies(forceRefresh: Boolean = false) {
        // The first call always loads. Later calls return early unless forceRefresh is set.
        if (hasLoadedListMovies && !forceRefresh) return   // уже загружено — не перезапускаем
        hasLoadedListMovies = true
        listMoviesJob?.cancel()
        listMoviesJob = viewModelScope.launch {
            // The parameters are read inside the coroutine, so they reflect the state when the
            // coroutine runs.
            val parameters = mutableMapOf<String, String>()
            val q = searchText.trim()
            // Search text takes priority over category in the query, but the category is still
            // applied by the client-side filter below.
            if (q != "") {
                when (searchType) {
                    "actors"    -> parameters["actors"] = "%$q%"
                    "directors" -> parameters["directors"] = "%$q%"
                    "year"      -> { parameters["yearFrom"] = q; parameters["yearTo"] = q }
                    "country"   -> parameters["country"] = q
                    else        -> parameters["titleSearch"] = q
                }
            } else if (currentCategory.first != "") {
                // The category value is sent with a "%" prefix.
                parameters["category"] = "%" + currentCategory.first
            }
            // These filters run after the search step and overwrite its keys. For example, type
            // "year" with q "2001" and currentYearFrom "1990" sends yearFrom=1990 and yearTo=2001.
            if (currentGenre.first != "")      parameters["genre"]    = currentGenre.first
            if (currentKpFrom.first != "")     parameters["kpFrom"]   = currentKpFrom.first
            if (currentKpTo.first != "")       parameters["kpTo"]     = currentKpTo.first
            if (currentYearFrom.first != "")   parameters["yearFrom"] = currentYearFrom.first
            if (currentYearTo.first != "")     parameters["yearTo"]   = currentYearTo.first
            if (currentCountry.first != "")    parameters["country"]  = currentCountry.first
            Log.i("MAIN VM", parameters.toString())
            // A non-numeric category gives null, which turns filtering off. For example, with
            // category "5", a movie whose category field is "3,5" is kept, while "15" splits to
            // ["15"] and is dropped.
            val category: Int? = currentCategory.first.toIntOrNull()
            // Sorting by date, newest first, applies only when there is no search text.
            if (q.isEmpty()) {
                parameters["orderby"] = "date"
                parameters["sort"] = "DESC"
            }

            // A search asks for 60 items and browsing asks for 30. cachedIn comes after the
            // filter, so the filtered pages are cached. catch swallows errors, so the feed keeps
            // its last value.
            getMovieListByParameters(
                limit = if (q != "") 60 else 30,
                otherParameters = parameters
            )
                .flowOn(Dispatchers.IO)
                .distinctUntilChanged()
                .map { pd ->
                    pd.filter { movie ->
                        if (category == null) true
                        else movie.xFields["category"]?.split(",")?.contains(category.toString()) == true
                    }
                }
                .cachedIn(viewModelScope)
                .catch { _ -> }
                .collect { pd ->
                    _listMovies.value = pd
                }
        }
    }

    // ─── Загрузка hero, новинок и популярного ────────────────────────────────────

    fun loadHeroList() {
        // Loads up to 10 movies from the current calendar year, taken from the device's default
        // time zone.
        viewModelScope.launch {
            val year = Calendar.getInstance().get(Calendar.YEAR).toString()
            getMovieListByParameters(
                limit = 10,
                otherParameters = mapOf("yearFrom" to year, "yearTo" to year),
            )
                .flowOn(Dispatchers.IO)
                .cachedIn(viewModelScope)
                .catch { _ -> }
                .collect { pd -> _heroListMovies.value = pd }
        }
    }

    /**
     * Uses the same year query as the hero row but keeps its own flow and cache.
     */
    fun loadNewReleases() {
        viewModelScope.launch {
            val year = Calendar.getInstance().get(Calendar.YEAR).toString()
            getMovieListByParameters(
                limit = 10,
                otherParameters = mapOf("yearFrom" to year, "yearTo" to year),
            )
                .flowOn(Dispatchers.IO)
                .cachedIn(viewModelScope)
                .catch { _ -> }
                .collect { pd ->
                    _newReleases.value = pd
                }
        }
    }

    /**
     * Queries only by a kpFrom value of "7", with up to 10 items.
     */
    fun loadPopular() {
        viewModelScope.launch {
            getMovieListByParameters(
                limit = 10,
                otherParameters = mapOf("kpFrom" to "7"),
            )
                .flowOn(Dispatchers.IO)
                .cachedIn(viewModelScope)
                .catch { _ -> }
                .collect { pd ->
                    _popular.value = pd
                }
        }
    }

    // Токен берётся из параметра token_movie в iframe-ссылке, иначе сама строка считается токеном
    private fun extractTokenFromIframe(iframeUrl: String?): String? {
        // Example: "…?token_movie=abc&amp;token=x" becomes "…token_movie=abc&token=x", then
        // "abc&token=x", then "abc". Without "token_movie=", a bare "abc123" is returned as is. A
        // blank string, a string starting with "http" or one of 500 or more characters gives null.
        val url = iframeUrl?.trim() ?: ""
        if (url.contains("token_movie=")) {
            val token = url.replace("&amp;", "&")
                .substringAfter("token_movie=")
                .substringBefore("&token")
                .trim()
            return if (token.isNotEmpty()) token else null
        }
        return if (url.isNotBlank() && !url.startsWith("http") && url.length < 500) url else null
    }

    /**
     * Returns 0 when there is no token or no stored progress.
     */
    fun getProgressForMovie(movie: MovieModel): Long {
        val token = extractTokenFromIframe(movie.xFields["iframe_url"])
        return token?.let { getWatchProgressUseCase(it)?.positionMs } ?: 0L
    }

    // ─── Рейтинг TMDB трендов ────────────────────────────────────────────────────
    // loadTmdbTrending: загружаем топ-трендинг TMDB и ищем соответствующие фильмы в локальном каталоге.
    // По tmdb_id в xFields — возвращаем весь фильм + tmdb_rating.

    private val _tmdbTrending = MutableStateFlow<List<MovieModel>>(emptyList())
    val tmdbTrending: StateFlow<List<MovieModel>> = _tmdbTrending.asStateFlow()
    /**
     * Set before the launch, so trending is attempted only once per ViewModel, even if the result
     * is empty.
     */
    private var tmdbLoaded = false

    /**
     * Fetches trending, looks up local movies by their TMDB IDs and publishes the matches in
     * trending order, each with a "tmdb_rating" field added.
     */
    fun loadTmdbTrending() {
        if (tmdbLoaded) return
        tmdbLoaded = true
        viewModelScope.launch(Dispatchers.IO) {
            val trending = getTmdbTrendingUseCase()
            // An empty trending result leaves the list empty.
            if (trending.isEmpty()) return@launch

            // A search failure becomes an empty list, so an empty list is published.
            val localMovies = try {
                searchMoviesByTmdbIdsUseCase(trending.map { it.id })
            } catch (_: Exception) { emptyList() }

            // Movies without a numeric tmdb_id are dropped. If two movies share a tmdb_id, toMap
            // keeps the last one.
            val tmdbIdToMovie = localMovies.mapNotNull { movie ->
                val tmdbId = movie.xFields["tmdb_id"]?.toIntOrNull() ?: return@mapNotNull null
                tmdbId to movie
            }.toMap()

            // Trending entries with no local match are skipped. The rating is formatted with one
            // decimal in the default locale, for example 7.456 becomes "7.5".
            _tmdbTrending.value = trending.mapNotNull { tmdbMovie ->
                val movie = tmdbIdToMovie[tmdbMovie.id] ?: return@mapNotNull null
                movie.copy(xFields = movie.xFields + ("tmdb_rating" to "%.1f".format(tmdbMovie.rating)))
            }
        }
    }

    /**
     * Only these three rows load at construction. The feed, continue watching and trending wait
     * for the UI to call them.
     */
    init {
        loadHeroList()
        loadNewReleases()
        loadPopular()
    }
}

/*
 * Holds the state of a movie search page and turns it into a paged movie query whose results it
 * exposes as a StateFlow. That state is the query text, a search mode and six filter pairs. Text
 * edits and mode changes call loadListMovies, which cancels the previous load and starts a new
 * collection. Filter updates only store values and take effect on the next load. Typed text of at
 * least three characters after trimming is saved to history after a 1.5-second pause, and each new
 * keystroke cancels the pending save. When neither text nor any filter is set, the result list is
 * reset to empty.
 */
package com.example.tvpresentation.screen.main.pages.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.example.domain.model.MovieModel
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.GetMovieListByParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class SearchPageViewModel(
    private val getMovieListByParameters: GetMovieListByParameters,
    private val localStorageRepository: LocalStorageRepository
) : ViewModel() {

    /**
     * Starts empty, so observers see an empty list before any search; each load replaces it
     * wholesale.
     */
    private val _listMovies: MutableStateFlow<PagingData<MovieModel>> = MutableStateFlow(PagingData.empty())
    val listMovies: StateFlow<PagingData<MovieModel>> get() = _listMovies
    /**
     * Chooses how loadListMovies maps the text: "year", "actor", "director" and "country" are
     * handled, and anything else, including the default "title", searches by title.
     */
    private val _searchType: MutableStateFlow<String> = MutableStateFlow("title")
    val searchType = _searchType.asStateFlow()

    /**
     * Reloads only when text is present, so with empty text a mode change leaves the current
     * results in place even if filters are set.
     */
    fun setSearchType(type: String) {
        _searchType.value = type
        if(searchText.isNotEmpty()){
            loadListMovies()
        }

    }

    /**
     * Read from the repository on every access; nothing is cached here.
     */
    val searchHistory: List<String>
        get() = localStorageRepository.getSearchHistory()

    fun saveToHistory(query: String) {
        localStorageRepository.addToSearchHistory(query)
    }
    /**
     * Only the first value of each filter pair reaches the query, and an empty first value means
     * the filter is unset; loadListMovies never reads the second value.
     */
    var currentCategory: Pair<String, String> = "" to ""
        private set

    var currentGenre: Pair<String, String> = "" to ""
        private set

    var currentKpFrom: Pair<String, String> = "" to "-"
        private set

    var currentKpTo: Pair<String, String> = "" to "-"
        private set

    var currentYearFrom: Pair<String, String> = "" to "-"
        private set

    var currentYearTo: Pair<String, String> = "" to "-"
        private set

    fun updateCurrentCategory(value: String, value2: String) {
        currentCategory = value to value2
    }

    fun updateCurrentGenre(value: String, value2: String) {
        currentGenre = value to value2
    }
    fun updateCurrentKpFrom(value: String, value2: String) {
        currentKpFrom = value to value2
    }
    fun updateCurrentKpTo(value: String, value2: String) {
        currentKpTo = value to value2
    }
    fun updateCurrentYearFrom(value: String, value2: String) {
        currentYearFrom = value to value2
    }
    fun updateCurrentYearTo(value: String, value2: String) {
        currentYearTo = value to value2
    }
    /**
     * Compose state, so a text field reading it recomposes on change; only updateSearchText writes
     * it.
     */
    var searchText by mutableStateOf("")
        private set
    /**
     * The pending delayed history save, kept so the next keystroke can cancel it.
     */
    private var saveHistoryJob: Job? = null

    fun updateSearchText(newSearchText: String) {
        this.searchText = newSearchText
        saveHistoryJob?.cancel()
        val trimmed = newSearchText.trim()
        // For example, "  ab " trims to "ab" (2 characters), so nothing is saved, but the search
        // below still runs.
        if (trimmed.length >= 3) {
            // Store the query in history only once typing has paused
            saveHistoryJob = viewModelScope.launch {

                delay(1500)
                // Reached only if no further edit arrives within 1500 ms; an edit in that window
                // cancels this coroutine first.
                saveToHistory(newSearchText.trim())
            }
        }
        // Runs on every edit, with no delay and no minimum length.
        loadListMovies()

    }



    /**
     * Each new load cancels this job, so a slower earlier query cannot overwrite newer results.
     */
    private var loadMoviesJob: Job? = null

    fun loadListMovies() {
        loadMoviesJob?.cancel()
        loadMoviesJob = viewModelScope.launch {

            // Any filter with a non-empty first value lets a search run even when the text is
            // empty.
            val filtersChanged = currentCategory.first.isNotEmpty() || currentGenre.first.isNotEmpty() || currentKpFrom.first.isNotEmpty() || currentKpTo.first.isNotEmpty() || currentYearFrom.first.isNotEmpty() || currentYearTo.first.isNotEmpty()
            val type = searchType.value
            if(searchText.isNotEmpty() || filtersChanged) {
                val mapData = mutableMapOf<String, String>()
                if (searchText.isNotEmpty()) {

                    val name = searchText.trim()
                    // For example, type "actor" with text " abc " gives actors = "%abc%"; "year"
                    // and "country" pass the name without percent signs.
                    when (type) {
                        "year" -> {
                            // Year mode puts the typed value in both bounds, so "1999" gives
                            // yearFrom = yearTo = "1999".
                            mapData.put("yearFrom", name)
                            mapData.put("yearTo", name)
                        }

                        "actor" -> mapData.put("actors", "%${name}%")
                        "director" -> mapData.put("directors", "%${name}%")
                        "country" -> mapData.put("country", name)
                        else -> mapData.put("title", "%$name%")
                    }
                }
                if (currentCategory.first != "") {
                    // Only a leading percent sign is added here, unlike the text searches, which
                    // wrap both sides.
                    mapData.put("category", "%${currentCategory.first}")
                }
                if (currentGenre.first != "") {
                    mapData.put("genre", currentGenre.first)
                }
                if (currentKpFrom.first != "") {
                    mapData.put("kpFrom", currentKpFrom.first)
                }
                if (currentKpTo.first != "") {
                    mapData.put("kpTo", currentKpTo.first)
                }
                // Skipped whenever the mode is "year", even with empty text, so the year filters
                // only apply in other modes.
                if (currentYearFrom.first != "" && type != "year") {
                    mapData.put("yearFrom", currentYearFrom.first)
                }
                if (currentYearTo.first != "" && type != "year") {
                    mapData.put("yearTo", currentYearTo.first)
                }
                // cachedIn keeps the loaded pages in viewModelScope. Any error upstream of catch
                // turns the list empty. collect runs until the next load or the ViewModel's end
                // cancels it.
                getMovieListByParameters.invoke(10,mapData)
                    .flowOn(Dispatchers.IO)
                    .distinctUntilChanged()
                    .cachedIn(viewModelScope).catch {
                        _listMovies.value = PagingData.empty()
                    }.collect {
                        _listMovies.value = it
                    }
            }else{
                // Nothing to search for, so earlier results are cleared.
                _listMovies.value = PagingData.empty()
            }

        }




    }

}

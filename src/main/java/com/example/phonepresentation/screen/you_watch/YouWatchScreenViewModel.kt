/*
 * Feeds a paged list of watched movies to the UI and handles removing entries from it.
 * loadListMovies collects a flow of id lists. For each successful, non-empty list it collects a
 * paged movie flow into listMovies. Single removals add the id to deletedIds right away, and the
 * delete itself runs in the background. Clearing everything takes two steps: requestClearAll
 * raises the confirmation flag, then confirmClearAll or dismissClearAll lowers it. Only a
 * successful clear empties both the list and deletedIds.
 */
package com.example.phonepresentation.screen.you_watch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import com.example.domain.usecase.ClearYouWatchUseCase
import com.example.domain.usecase.GetWatchProgressByIframeUrlUseCase
import com.example.domain.usecase.GetYouWatchMovieListUseCase
import com.example.domain.usecase.GetYouWatchMoviesIdsListUseCase
import com.example.domain.usecase.RemoveFromYouWatchUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class YouWatchScreenViewModel(
    private val getYouWatchMoviesIdsListUseCase: GetYouWatchMoviesIdsListUseCase,
    private val getYouWatchMovieListUseCase: GetYouWatchMovieListUseCase,
    private val getWatchProgressByIframeUrlUseCase: GetWatchProgressByIframeUrlUseCase,
    private val removeFromYouWatchUseCase: RemoveFromYouWatchUseCase,
    private val clearYouWatchUseCase: ClearYouWatchUseCase,
) : ViewModel() {

    companion object {
        /**
         * Passed as the first argument to getYouWatchMovieListUseCase on every load.
         */
        private const val SEASON = 2
    }

    /**
     * Starts as empty paging data, so collectors get a value before loadListMovies is ever called.
     */
    private val _listMovies = MutableStateFlow(PagingData.empty<MovieModel>())
    val listMovies : StateFlow<PagingData<MovieModel>>
        get() = _listMovies

    /**
     * Grows with each removeItem call and shrinks only when confirmConfirmClearAll succeeds.
     */
    private val _deletedIds = MutableStateFlow<Set<String>>(emptySet())
    val deletedIds: StateFlow<Set<String>> = _deletedIds.asStateFlow()

    private val _showClearConfirm = MutableStateFlow(false)
    val showClearConfirm: StateFlow<Boolean> = _showClearConfirm.asStateFlow()

    // Scroll position of the grid, kept in the view model so it can be restored.
    var youWatchScrollIndex: Int = 0
        private set
    var youWatchScrollOffset: Int = 0
        private set
    /**
     * Set only by markYouWatchScrollRestored and cleared only by resetYouWatchScrollRestored;
     * updateYouWatchScroll leaves it alone.
     */
    var youWatchScrollRestored: Boolean = false
        private set

    fun updateYouWatchScroll(index: Int, offset: Int) {
        youWatchScrollIndex = index
        youWatchScrollOffset = offset
    }

    fun markYouWatchScrollRestored() {
        youWatchScrollRestored = true
    }

    fun resetYouWatchScrollRestored() {
        youWatchScrollRestored = false
    }

    // Returns the stored progress for a movie's iframe URL as a 0..1 fraction,
    // or null when no progress is stored or the total duration is not positive.
    fun getProgressFraction(iframeUrl: String): Float? {
        // Worked example: a position of 30000 ms out of 120000 ms gives 0.25. A position past the
        // total is clamped to 1.
        val progress = getWatchProgressByIframeUrlUseCase(iframeUrl) ?: return null
        if (progress.totalDurationMs <= 0L) return null
        return (progress.positionMs.toFloat() / progress.totalDurationMs.toFloat()).coerceIn(0f, 1f)
    }

    /**
     * Each call launches a separate collector, so calling it twice leaves two collections writing
     * to listMovies. An error in the id flow replaces the list with empty data.
     */
    fun loadListMovies() {
        viewModelScope.launch {
            getYouWatchMoviesIdsListUseCase()
                .flowOn(Dispatchers.IO)
                .catch { e ->
                    _listMovies.value = PagingData.empty()
                }
                .collectLatest {
                    // Statuses other than SUCCESS, and null data, leave the current list
                    // untouched.
                    if (it.status == ResultModel.Status.SUCCESS) {
                        it.data?.let { ids ->
                            if (ids.isEmpty()) return@collectLatest
                            // A new id list cancels the inner collect for the previous list and
                            // starts a new one. An empty id list keeps whatever list is already
                            // shown.
                            getYouWatchMovieListUseCase(SEASON, it.data!!)
                                .flowOn(Dispatchers.IO)
                                .distinctUntilChanged()
                                .cachedIn(viewModelScope)
                                .catch { e ->
                                    _listMovies.value = PagingData.empty()
                                }
                                .collect { pagingData ->
                                    _listMovies.value = pagingData
                                }
                        }
                    }
                }
        }
    }

    fun removeItem(movieId: String) {
        // Adding an id that is already present leaves the set unchanged. The set is updated before
        // the delete runs and is not rolled back if the delete fails.
        _deletedIds.value = _deletedIds.value + movieId

        viewModelScope.launch {
            // The empty collect only drives the flow; its emitted results are ignored.
            removeFromYouWatchUseCase(movieId)
                .flowOn(Dispatchers.IO)
                .collect {}
        }
    }

    fun requestClearAll() { _showClearConfirm.value = true }
    fun dismissClearAll() { _showClearConfirm.value = false }

    fun confirmClearAll() {
        // The dialog is closed before the clear starts. If the clear does not succeed, the list
        // and deletedIds stay as they were.
        _showClearConfirm.value = false
        viewModelScope.launch {
            clearYouWatchUseCase()
                .flowOn(Dispatchers.IO)
                .collect {
                    if (it.status == ResultModel.Status.SUCCESS) {
                        _listMovies.value = PagingData.empty()
                        _deletedIds.value = emptySet()
                    }
                }
        }
    }

}

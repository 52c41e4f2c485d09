/*
 * Backs the watched-movies page: on creation it loads the stored movie ids, then publishes a paged
 * movie list for those ids through a state flow. Removals go into a deleted-ids set at once, and
 * the store update runs in the background. Clearing everything takes two steps: a request raises a
 * confirmation flag, and confirming lowers it and starts the clear. Watch progress is read per
 * item on demand as a fraction.
 */
package com.example.tvpresentation.screen.main.pages.you_watch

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
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class YouWatchPageViewModel(
    private val getYouWatchMoviesIdsListUseCase: GetYouWatchMoviesIdsListUseCase,
    private val getYouWatchMovieListUseCase: GetYouWatchMovieListUseCase,
    private val getWatchProgressByIframeUrlUseCase: GetWatchProgressByIframeUrlUseCase,
    private val removeFromYouWatchUseCase: RemoveFromYouWatchUseCase,
    private val clearYouWatchUseCase: ClearYouWatchUseCase,
) : ViewModel() {

    private val _listMovies = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    val listMovies: StateFlow<PagingData<MovieModel>> = _listMovies

    /**
     * Only grows through removeItem and is emptied only after a successful clear-all; adding an id
     * already present changes nothing.
     */
    private val _deletedIds = MutableStateFlow<Set<String>>(emptySet())
    val deletedIds: StateFlow<Set<String>> = _deletedIds.asStateFlow()

    private val _showClearConfirm = MutableStateFlow(false)
    val showClearConfirm: StateFlow<Boolean> = _showClearConfirm.asStateFlow()

    init { loadListMovies() }

    fun getProgressFraction(iframeUrl: String?): Float? {
        val progress = getWatchProgressByIframeUrlUseCase(iframeUrl) ?: return null
        // Missing progress or a zero or negative duration gives null instead of dividing by zero.
        if (progress.totalDurationMs <= 0L) return null
        // For example, 30000 of 120000 ms gives 0.25, and a position past the end is clamped to 1.
        return (progress.positionMs.toFloat() / progress.totalDurationMs).coerceIn(0f, 1f)
    }

    private fun loadListMovies() {
        viewModelScope.launch {
            getYouWatchMoviesIdsListUseCase()
                .flowOn(Dispatchers.IO)
                .catch {
                    _listMovies.value = PagingData.empty()
                }
                .collect {
                    val data = it.data
                    // A non-success status or an empty id list leaves the current list as it is.
                    if (it.status == ResultModel.Status.SUCCESS) {
                        if (!data.isNullOrEmpty()) {
                            getYouWatchMovieListUseCase.invoke(2, data)
                                .flowOn(Dispatchers.IO)
                                .distinctUntilChanged()
                                .cachedIn(viewModelScope)
                                .catch {
                                    _listMovies.value = PagingData.empty()
                                }
                                .collect {
                                    // Each new page snapshot replaces the previous one in the
                                    // state flow.
                                    _listMovies.value = it
                                }
                        }
                    }
                }
        }
    }

    fun removeItem(movieId: String) {
        // The id is added before the store call starts, so it is in the set whether that call is
        // slow or fails.
        _deletedIds.value = _deletedIds.value + movieId
        viewModelScope.launch {
            removeFromYouWatchUseCase(movieId)
                .flowOn(Dispatchers.IO)
                .collect {
                    // deletedIds already updated above — item hidden immediately
                }
        }
    }

    fun requestClearAll() {
        _showClearConfirm.value = true
    }

    fun dismissClearAll() {
        _showClearConfirm.value = false
    }

    fun confirmClearAll() {
        // The flag is lowered before the store call, so the confirmation closes whatever the
        // outcome.
        _showClearConfirm.value = false
        viewModelScope.launch {
            clearYouWatchUseCase()
                .flowOn(Dispatchers.IO)
                .collect {
                    // Without a success status, the list and the deleted set are left unchanged.
                    if (it.status == ResultModel.Status.SUCCESS) {
                        _listMovies.value = PagingData.empty()
                        _deletedIds.value = emptySet()
                    }
                }
        }
    }
}

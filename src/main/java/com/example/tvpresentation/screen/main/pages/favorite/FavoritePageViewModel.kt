/*
 * Runs the favorites page. It loads the ids of favorite movies and orders them by the chosen sort.
 * It then pages the movies for those ids into listMovies, and it also exposes login state, search
 * text and the result of clearing all favorites. Each public StateFlow is a read-only view of a
 * private MutableStateFlow that only this class writes. Construction starts the auth check and the
 * first load. Changing the sort order or deleting a favorite starts a new load, which cancels the
 * one still running.
 */
package com.example.tvpresentation.screen.main.pages.favorite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn

import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import com.example.domain.model.ResultModel.Status
import com.example.domain.usecase.CheckLoginUseCase
import com.example.domain.usecase.ClearAllFavoritesUseCase
import com.example.domain.usecase.DeleteFromFavoriteUseCase
import com.example.domain.usecase.GetFavoritesMovieListUseCase
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class FavoritePageViewModel(
    private val getFavoritesMoviesIdsListUseCase: GetFavoritesMoviesIdsListUseCase,
    private val getFavoritesMovieListUseCase: GetFavoritesMovieListUseCase,
    private val deleteFromFavoriteUseCase: DeleteFromFavoriteUseCase,
    private val clearAllFavoritesUseCase: ClearAllFavoritesUseCase,
    private val checkLoginUseCase: CheckLoginUseCase
) : ViewModel() {

    private val _listMovies = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())

    private val _authState = MutableStateFlow<ResultModel<Boolean>>(ResultModel.none())

    private val _sortOrder = MutableStateFlow(FavoriteSortOrder.NEWEST_FIRST)

    private val _searchQuery = MutableStateFlow("")

    /**
     * Null means there is no clear-all result to show. It returns to null after a successful clear
     * or a call to dismissClearAllState.
     */
    private val _clearAllState = MutableStateFlow<ResultModel<Boolean>?>(null)

    /**
     * Holds the coroutine of the current list load, so that the next load can cancel it.
     * Cancelling it also drops the paging cache tied to its scope.
     */
    private var loadJob: Job? = null

    val listMovies: StateFlow<PagingData<MovieModel>> get() = _listMovies

    val authState: StateFlow<ResultModel<Boolean>> get() = _authState

    val sortOrder: StateFlow<FavoriteSortOrder> get() = _sortOrder

    val searchQuery: StateFlow<String> get() = _searchQuery

    val clearAllState: StateFlow<ResultModel<Boolean>?> get() = _clearAllState

    init {
        checkAuth()
        loadListMovies()
    }

    fun checkAuth() {
        viewModelScope.launch {
            checkLoginUseCase.invoke()
                .flowOn(Dispatchers.IO)
                .catch {
                    // Any error from the login check becomes a failure with an empty message, so
                    // authState never stays stuck on its none() value.
                    _authState.value = ResultModel.failure("")
                }
                .collect {
                    _authState.value = it
                }
        }
    }

    fun setSortOrder(order: FavoriteSortOrder) {
        _sortOrder.value = order
        loadListMovies()
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun loadListMovies() {
        // Cancelling first keeps an older load from writing _listMovies after a newer one has
        // started.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            getFavoritesMoviesIdsListUseCase.invoke()
                .flowOn(Dispatchers.IO)
                .catch {
                    _listMovies.value = PagingData.empty()
                }
                .collect { result ->
                    when (result.status) {
                        Status.SUCCESS -> {
                            val idsList = result.data
                            if (idsList.isNullOrEmpty()) {
                                _listMovies.value = PagingData.empty()
                            } else {
                                // The sort order is read once per load, which is why setSortOrder
                                // must reload. With OLDEST_FIRST, ids [a, b, c] from the use case
                                // become [c, b, a]. NEWEST_FIRST keeps the order as returned.
                                val orderedIds = if (_sortOrder.value == FavoriteSortOrder.OLDEST_FIRST) {
                                    idsList.reversed()
                                } else {
                                    idsList
                                }

                                // cachedIn ties the paged data to this load's coroutine, so a new
                                // collector of listMovies gets the loaded pages instead of
                                // starting a new load.
                                getFavoritesMovieListUseCase.invoke(10, orderedIds)
                                    .flowOn(Dispatchers.IO)
                                    .distinctUntilChanged()
                                    .cachedIn(this@launch)
                                    .catch {
                                        // If paging fails, the page shows an empty list.
                                        _listMovies.value = PagingData.empty()
                                    }
                                    .collect {
                                        _listMovies.value = it
                                    }
                            }
                        }

                        else -> {
                            // Any status other than SUCCESS clears the list, so stale movies are
                            // not shown.
                            _listMovies.value = PagingData.empty()
                        }
                    }
                }
        }
    }

    fun deleteFromFavorite(id: String) {
        viewModelScope.launch {
            deleteFromFavoriteUseCase.invoke(id)
                .flowOn(Dispatchers.IO)
                .collect {
                    when (it.status) {
                        Status.SUCCESS -> {
                            // A successful delete reloads the ids so the removed movie leaves the
                            // list. Other statuses are ignored, and no catch is applied to this
                            // flow.
                            loadListMovies()
                        }

                        else -> {}
                    }
                }
        }
    }

    fun clearAllFavorites() {
        viewModelScope.launch {
            clearAllFavoritesUseCase.invoke()
                .flowOn(Dispatchers.IO)
                .collect {
                    // Each emission is published so the UI can react to it. On SUCCESS the list is
                    // emptied directly, without a reload, and the state is reset to null at once.
                    // Because StateFlow keeps only its latest value, collectors may never see the
                    // SUCCESS value.
                    _clearAllState.value = it
                    if (it.status == Status.SUCCESS) {
                        _listMovies.value = PagingData.empty()
                        _clearAllState.value = null
                    }
                }
        }
    }

    fun dismissClearAllState() {
        // Lets the UI drop a clear-all result, such as a failure, once it has been shown.
        _clearAllState.value = null
    }
}

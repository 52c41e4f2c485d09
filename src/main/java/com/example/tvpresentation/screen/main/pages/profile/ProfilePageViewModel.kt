/*
 * Loads everything the profile page shows. Construction starts four independent coroutines in
 * viewModelScope, and each writes to its own MutableStateFlow that the UI reads. The flow-based
 * loads run upstream on Dispatchers.IO and collect on the scope's dispatcher. Errors in the counts
 * are swallowed, so they keep their last value. User info and the recent list replace their state
 * on an exception. The watched-ids use case is called twice: once for the count and once to drive
 * the paged recent list.
 */
package com.example.tvpresentation.screen.main.pages.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import com.example.domain.model.UserModel
import com.example.domain.model.WatchStreak
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase
import com.example.domain.usecase.GetUserInfoUseCase
import com.example.domain.usecase.GetWatchStreakUseCase
import com.example.domain.usecase.GetYouWatchMovieListUseCase
import com.example.domain.usecase.GetYouWatchMoviesIdsListUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

class ProfilePageViewModel(
    private val getUserInfoUseCase: GetUserInfoUseCase,
    private val getFavoritesMoviesIdsListUseCase: GetFavoritesMoviesIdsListUseCase,
    private val getYouWatchMoviesIdsListUseCase: GetYouWatchMoviesIdsListUseCase,
    private val getYouWatchMovieListUseCase: GetYouWatchMovieListUseCase,
    private val getWatchStreakUseCase: GetWatchStreakUseCase,
) : ViewModel() {

    /**
     * Starts as ResultModel.none(), so observers can tell "not loaded yet" from a success or a
     * failure.
     */
    private val _userInfo = MutableStateFlow<ResultModel<UserModel>>(ResultModel.none())
    val userInfo: StateFlow<ResultModel<UserModel>> = _userInfo

    /**
     * Stays 0 until a SUCCESS result with non-null data arrives.
     */
    private val _favoritesCount = MutableStateFlow(0)
    val favoritesCount: StateFlow<Int> = _favoritesCount

    private val _watchedCount = MutableStateFlow(0)
    val watchedCount: StateFlow<Int> = _watchedCount

    private val _recentMovies = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    val recentMovies: StateFlow<PagingData<MovieModel>> = _recentMovies

    /**
     * Stays null until the suspend call in loadStreak returns.
     */
    private val _streak = MutableStateFlow<WatchStreak?>(null)
    val streak: StateFlow<WatchStreak?> = _streak.asStateFlow()

    /**
     * All four launch immediately and finish in no fixed order, so no load may depend on another
     * having finished.
     */
    init {
        loadUserInfo()
        loadStats()
        loadRecentWatched()
        loadStreak()
    }

    private fun loadUserInfo() {
        viewModelScope.launch {
            getUserInfoUseCase()
                .flowOn(Dispatchers.IO)
                .catch { _userInfo.value = ResultModel.failure("Непредвиденная ошибка.") }
                .collect { model -> _userInfo.value = model }
        }
    }

    private fun loadStats() {
        viewModelScope.launch {
            getFavoritesMoviesIdsListUseCase()
                .flowOn(Dispatchers.IO)
                .catch { }
                .collect { model ->
                    if (model.status == ResultModel.Status.SUCCESS && model.data != null) {
                        // Only the list size is kept, so 12 favorite ids show as 12. Any
                        // non-success result leaves the previous count in place.
                        _favoritesCount.value = model.data!!.size
                    }
                }
        }
        viewModelScope.launch {
            getYouWatchMoviesIdsListUseCase()
                .flowOn(Dispatchers.IO)
                .catch { }
                .collect { model ->
                    if (model.status == ResultModel.Status.SUCCESS && model.data != null) {
                        _watchedCount.value = model.data!!.size
                    }
                }
        }
    }

    private fun loadStreak() {
        viewModelScope.launch {
            // A single suspend call, not a flow, so the streak is read once and never refreshed
            // afterwards.
            _streak.value = getWatchStreakUseCase()
        }
    }

    private fun loadRecentWatched() {
        viewModelScope.launch {
            getYouWatchMoviesIdsListUseCase()
                .flowOn(Dispatchers.IO)
                .catch { }
                .collectLatest { model ->
                    if (model.status == ResultModel.Status.SUCCESS && model.data != null && model.data!!.isNotEmpty()) {
                        getYouWatchMovieListUseCase(6, model.data!!)
                            .flowOn(Dispatchers.IO)
                            .distinctUntilChanged()
                            .cachedIn(viewModelScope)
                            .catch { _recentMovies.value = PagingData.empty() }
                            .collect { movies -> _recentMovies.value = movies }
                    }
                }
        }
    }
}

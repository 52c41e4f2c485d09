/*
 * Backs the profile page by exposing user info, login state, the watched-movie paging list, watch
 * streak, admin statistics, content requests and an ads-for-admin/VIP flag as state flows. Each
 * load method launches its own coroutine in viewModelScope and writes results into one private
 * MutableStateFlow, which is exposed read-only. Network and use-case calls run on Dispatchers.IO
 * through flowOn or withContext. Several loaders write a loading value first and the result
 * second, so collectors see both states. Logging out re-runs the login check, so authState follows
 * the new session.
 */
package com.example.phonepresentation.screen.main.pages.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.example.data.response.ContentRequestItemResponse
import com.example.data.source.remote.ApiRemoteSource
import com.example.domain.model.AdminStats
import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import com.example.domain.model.UserModel
import com.example.domain.model.WatchStreak
import com.example.domain.usecase.CheckLoginUseCase
import com.example.domain.usecase.GetAdminStatsUseCase
import com.example.domain.usecase.GetShowAdsForAdminVipUseCase
import com.example.domain.usecase.GetUserInfoUseCase
import com.example.domain.usecase.GetWatchStreakUseCase
import com.example.domain.usecase.GetYouWatchMovieListUseCase
import com.example.domain.usecase.GetYouWatchMoviesIdsListUseCase
import com.example.domain.usecase.LogoutUserUseCase
import com.example.domain.usecase.SetShowAdsForAdminVipUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

/**
 * Single group id that isAdmin compares against; any other value is treated as non-admin.
 */
private const val ADMIN_GROUP_ID =1

class ProfilePageViewModel(
    private val getYouWatchMoviesIdsListUseCase: GetYouWatchMoviesIdsListUseCase,
    private val getYouWatchMovieListUseCase: GetYouWatchMovieListUseCase,
    private val getUserInfoUseCase: GetUserInfoUseCase,
    private val checkLoginUseCase: CheckLoginUseCase,
    private val logoutUserUseCase: LogoutUserUseCase,
    private val getAdminStatsUseCase: GetAdminStatsUseCase,
    private val getShowAdsForAdminVipUseCase: GetShowAdsForAdminVipUseCase,
    private val setShowAdsForAdminVipUseCase: SetShowAdsForAdminVipUseCase,
    private val apiRemoteSource: ApiRemoteSource,
    private val getWatchStreakUseCase: GetWatchStreakUseCase,
) : ViewModel() {

    /**
     * Stays at none until loadUserInfo runs; afterwards it holds each result the use case emits,
     * or a failure message if the flow throws.
     */
    private val _userInfo = MutableStateFlow<ResultModel<UserModel>>(ResultModel.none())
    val userInfo: StateFlow<ResultModel<UserModel>> get() = _userInfo

    private val _authState = MutableStateFlow<ResultModel<Boolean>>(ResultModel.none())
    val authState: StateFlow<ResultModel<Boolean>> get() = _authState

    private val _listMovies = MutableStateFlow<PagingData<MovieModel>>(PagingData.empty())
    private var listMoviesJob: Job? = null
    val listMovies: StateFlow<PagingData<MovieModel>> get() = _listMovies

    /**
     * Null before the first loadAdminStats call, which lets the UI tell "never requested" apart
     * from loading.
     */
    private val _adminStats = MutableStateFlow<ResultModel<AdminStats>?>(null)
    val adminStats: StateFlow<ResultModel<AdminStats>?> get() = _adminStats

    private val _statsPeriod = MutableStateFlow<String?>(null)
    val statsPeriod = _statsPeriod.asStateFlow()

    /**
     * Read once, synchronously, while the view model is constructed; setShowAdsForAdminVip keeps
     * the stored value and this flow in step afterwards.
     */
    private val _showAdsForAdminVip = MutableStateFlow(getShowAdsForAdminVipUseCase())
    val showAdsForAdminVip = _showAdsForAdminVip.asStateFlow()

    private val _contentRequests = MutableStateFlow<ResultModel<List<ContentRequestItemResponse>>?>(null)
    val contentRequests = _contentRequests.asStateFlow()

    /**
     * Null until loadStreak completes; it has no loading or failure state of its own.
     */
    private val _streak = MutableStateFlow<WatchStreak?>(null)
    val streak = _streak.asStateFlow()

    fun loadStreak() {
        viewModelScope.launch {
            _streak.value = getWatchStreakUseCase()
        }
    }

    /**
     * Sets loading first, then replaces it with the IO result, so a collector sees a spinner
     * between the two writes.
     */
    fun loadContentRequests() {
        viewModelScope.launch {
            _contentRequests.value = ResultModel.loading()
            _contentRequests.value = withContext(Dispatchers.IO) {
                apiRemoteSource.getContentRequestsAdmin()
            }
        }
    }

    /**
     * Only a true result triggers the reload and onDone. onDone runs right after the reload is
     * launched, not after it finishes. A false result calls nothing.
     */
    fun setContentRequestStatus(id: Int, status: String, onDone: () -> Unit) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                apiRemoteSource.setContentRequestStatus(id, status)
            }
            if (ok) {
                loadContentRequests()
                onDone()
            }
        }
    }

    /**
     * The value is persisted through the use case before the flow is updated, so what the UI shows
     * matches what was stored.
     */
    fun setShowAdsForAdminVip(show: Boolean) {
        setShowAdsForAdminVipUseCase(show)
        _showAdsForAdminVip.value = show
    }

    /**
     * Remembers the period for the UI and reloads stats with it; null is passed through unchanged
     * to the use case.
     */
    fun setStatsPeriod(period: String?) {
        _statsPeriod.value = period
        loadAdminStats(period)
    }

    fun loadAdminStats(period: String? = null) {
        viewModelScope.launch {
            _adminStats.value = ResultModel.loading()
            _adminStats.value = withContext(Dispatchers.IO) {
                getAdminStatsUseCase(period)
            }
        }
    }

    /**
     * Upstream exceptions become a fixed failure message; every normal emission overwrites
     * authState.
     */
    fun checkAuthState() {
        viewModelScope.launch {
            checkLoginUseCase()
                .flowOn(Dispatchers.IO)
                .catch {
                    _authState.value = ResultModel.failure("Непредвиденная ошибка.")
                }
                .collect {
                    _authState.value = it
                }
        }
    }

    /**
     * forceRefresh is passed on to the id lookup only. Each call replaces the previous collection.
     */
    fun loadListMovies(forceRefresh: Boolean = false) {
        // Cancelling the previous job stops its paging collection, so only the newest call writes
        // to _listMovies.
        listMoviesJob?.cancel()
        listMoviesJob = viewModelScope.launch {
            getYouWatchMoviesIdsListUseCase(forceRefresh)
                .flowOn(Dispatchers.IO)
                .catch {
                    _listMovies.value = PagingData.empty()
                }
                .collect { resultModel ->
                    if (resultModel.status == ResultModel.Status.SUCCESS && resultModel.data != null && resultModel.data!!.isNotEmpty()) {
                        val list = resultModel.data!!
                        // The page size is the id count, e.g. 3 watched ids →
                        // getYouWatchMovieListUseCase(3, those 3 ids).
                        getYouWatchMovieListUseCase(list.size, list)
                            .flowOn(Dispatchers.IO)
                            .distinctUntilChanged()
                            .cachedIn(this)
                            .catch {
                                _listMovies.value = PagingData.empty()
                            }
                            .collect {
                                _listMovies.value = it
                            }
                    } else {
                        _listMovies.value = PagingData.empty()
                    }
                }
        }
    }

    fun loadUserInfo() {
        viewModelScope.launch {
            getUserInfoUseCase()
                .flowOn(Dispatchers.IO)
                .catch {
                    _userInfo.value = ResultModel.failure("Непредвиденная ошибка.")
                }
                .collect {
                    _userInfo.value = it
                }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The suspend logout finishes before the check starts, so authState is refreshed from
            // the logged-out state.
            logoutUserUseCase()
            checkAuthState()
        }
    }

    /**
     * True only for the ADMIN_GROUP_ID value.
     */
    fun isAdmin(userGroup: Int): Boolean = userGroup == ADMIN_GROUP_ID

}

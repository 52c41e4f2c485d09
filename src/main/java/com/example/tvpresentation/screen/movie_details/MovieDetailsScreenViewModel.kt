/*
 * Backs a movie details screen: each public action launches a use case and writes the outcome into
 * a state flow that the UI observes. Movie details, the favorite check, and favorite add and
 * delete results are passed to collector objects that receive this view model. Favorite toggles
 * update favoriteState at once and open a 1500 ms window during which a failing favorite check
 * cannot reset it. onNavigatedToPlayer must run before onPlayerReturned, which refreshes
 * recommendations and reports elapsed player time for achievement unlocking. Rating reads and
 * writes use the cached user id, and a successful submit reloads the rating.
 */
package com.example.tvpresentation.screen.movie_details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.Achievement
import com.example.domain.model.MovieModel
import com.example.domain.model.MovieRating
import com.example.domain.model.ResultModel
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.AddMovieToFavoriteUseCase
import com.example.domain.usecase.AddMovieToYouWatchUseCase
import com.example.domain.usecase.CheckAndUnlockAchievementsUseCase
import com.example.domain.usecase.CheckLoginUseCase
import com.example.domain.usecase.CheckMovieInFavoriteUseCase
import com.example.domain.usecase.DeleteFromFavoriteUseCase
import com.example.domain.usecase.FetchMoviesForIdsUseCase
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase
import com.example.domain.usecase.GetMovieDetailsUseCase
import com.example.domain.usecase.GetMovieRatingUseCase
import com.example.domain.usecase.GetMovieRecommendationsUseCase
import com.example.domain.usecase.GetWatchProgressUseCase
import com.example.domain.usecase.GetWatchStatsUseCase
import com.example.domain.usecase.PostMovieRatingUseCase
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Length of the window after a local add or delete. For example, a toggle at t=10_000 ms means a
 * failing favorite check is ignored until t=11_500 ms.
 */
private const val FAVORITE_OP_GRACE_PERIOD_MS = 1500L

class MovieDetailsScreenViewModel(
    private val getMovieDetailsUseCase: GetMovieDetailsUseCase,
    private val checkLoginUseCase: CheckLoginUseCase,
    private val checkMovieInFavoriteUseCase: CheckMovieInFavoriteUseCase,
    private val addMovieToYouWatchUseCase: AddMovieToYouWatchUseCase,
    private val addMovieToFavoriteUseCase: AddMovieToFavoriteUseCase,
    private val deleteFromFavoriteUseCase: DeleteFromFavoriteUseCase,
    internal val getWatchProgressUseCase: GetWatchProgressUseCase,
    private val getMovieRecommendationsUseCase: GetMovieRecommendationsUseCase,
    private val checkAndUnlockAchievementsUseCase: CheckAndUnlockAchievementsUseCase,
    private val getWatchStatsUseCase: GetWatchStatsUseCase,
    private val getFavoritesMoviesIdsListUseCase: GetFavoritesMoviesIdsListUseCase,
    private val fetchMoviesForIdsUseCase: FetchMoviesForIdsUseCase,
    private val getMovieRatingUseCase: GetMovieRatingUseCase,
    private val postMovieRatingUseCase: PostMovieRatingUseCase,
    private val localStorageRepository: LocalStorageRepository,
    private val appScope: CoroutineScope,
) : ViewModel() {

    /**
     * Starts as none(). A load failure sets it to an error, and onPlayerReturned reads its data as
     * the current movie.
     */
    internal val _movieDetails = MutableStateFlow<ResultModel<MovieModel>>(ResultModel.none())
    val movieDetails: StateFlow<ResultModel<MovieModel>>
        get() = _movieDetails

    /**
     * Starts at 0 and is never written elsewhere in this class. The public view is a cast of the
     * same mutable flow.
     */
    internal val _savedPositionForPlayer = MutableStateFlow(0L)
    val savedPositionForPlayer = _savedPositionForPlayer as StateFlow<Long>

    private val _recommendations = MutableStateFlow<List<MovieModel>>(emptyList())
    val recommendations = _recommendations.asStateFlow()

    private val _showRecommendations = MutableStateFlow(false)
    val showRecommendations = _showRecommendations.asStateFlow()

    private val _unlockedAchievements = MutableStateFlow<List<Achievement>>(emptyList())
    val unlockedAchievements = _unlockedAchievements.asStateFlow()

    /**
     * Holds zeroed placeholder values until loadMovieRating succeeds. A failed load leaves the
     * previous value in place.
     */
    private val _movieRating = MutableStateFlow(MovieRating(0L, 0f, 0, 0, ""))
    val movieRating = _movieRating.asStateFlow()

    private val _showRatingDialog = MutableStateFlow(false)
    val showRatingDialog = _showRatingDialog.asStateFlow()

    private val _ratingSubmitSuccess = MutableStateFlow(false)
    val ratingSubmitSuccess = _ratingSubmitSuccess.asStateFlow()

    private val _ratingSubmitError = MutableStateFlow<String?>(null)
    val ratingSubmitError = _ratingSubmitError.asStateFlow()

    /**
     * An empty list means no overlay. onPlayerReturned only writes non-empty lists, so clearing
     * here is the only way the overlay goes away.
     */
    fun dismissAchievementOverlay() {
        _unlockedAchievements.value = emptyList()
    }

    /**
     * Once set, this is never reset, so every later onPlayerReturned call does its work.
     * playerEnteredAtMs is overwritten on each navigation.
     */
    private var hasNavigatedToPlayer = false
    private var playerEnteredAtMs: Long? = null

    private val _authState = MutableStateFlow<ResultModel<Boolean>>(ResultModel.none())
    internal val _favoriteState = MutableStateFlow<ResultModel<Boolean>>(ResultModel.none())
    val authState: StateFlow<ResultModel<Boolean>>
        get() = _authState
    val favoriteState: StateFlow<ResultModel<Boolean>>
        get() = _favoriteState

    internal var playerToken: String? = null

    // Favorite checks arriving before this time are ignored so they don't override a local toggle.
    internal var ignoreCheckFavoriteUntilMs: Long = 0L

    /**
     * Emissions go to FavoriteCheckCollector. On error the state falls back to "not favorite", but
     * only if no add or delete happened within the last FAVORITE_OP_GRACE_PERIOD_MS.
     */
    fun checkFavorite(movieId: String) {
        viewModelScope.launch {
            checkMovieInFavoriteUseCase.invoke(movieId).flowOn(Dispatchers.IO).catch {
                // A failure in the check is shown as "not favorite", unless a local toggle is
                // still within its grace window.
                if (System.currentTimeMillis() >= ignoreCheckFavoriteUntilMs) {
                    _favoriteState.value = ResultModel.success(false)
                }
            }.collect(FavoriteCheckCollector(this@MovieDetailsScreenViewModel))
        }
    }

    /**
     * Any error in the login check is stored as success(false), so the screen treats a failed
     * check the same as being logged out.
     */
    fun checkLogin() {
        viewModelScope.launch {
            checkLoginUseCase.invoke().flowOn(Dispatchers.IO).catch {
                _authState.value = ResultModel.success(false)
            }.collect {
                _authState.value = it
            }
        }
    }

    fun loadMovieDetails(id: String) {
        viewModelScope.launch {
            // The error text includes the throwable's toString(), so the message the UI shows
            // varies with the exception.
            getMovieDetailsUseCase.invoke(id).flowOn(Dispatchers.IO).catch {
                _movieDetails.value = ResultModel.error("Ошибка загрузки данных: $it")
            }.collect(MovieDetailsCollector(this@MovieDetailsScreenViewModel))
        }
    }

    fun loadRecommendations(movie: MovieModel) {
        viewModelScope.launch {
            fetchRecommendations(movie)
        }
    }

    /**
     * Takes the first comma-separated entry of "genres" as the primary genre, e.g. "Drama, Comedy"
     * gives "Drama", and a missing field gives "". It combines this with the top three genres and
     * countries from watch stats (the first element of each pair) and the favorites profile, then
     * replaces the recommendations list. Exceptions are not caught here and reach the caller.
     */
    private suspend fun fetchRecommendations(movie: MovieModel) {
        val primaryGenre = movie.xFields["genres"]?.split(",")?.firstOrNull()?.trim() ?: ""
        val stats = getWatchStatsUseCase.invoke()
        val profileGenres = stats.topGenres.take(3).map { it.first }
        val profileCountries = stats.topCountries.take(3).map { it.first }
        val (favGenres, favDirectors, favCountries) = withContext(Dispatchers.IO) {
            loadFavoritesProfile()
        }
        _recommendations.value = withContext(Dispatchers.IO) {
            getMovieRecommendationsUseCase.invoke(
                movie.id,
                primaryGenre,
                5,
                profileGenres,
                profileCountries,
                favGenres,
                favDirectors,
                favCountries,
            )
        }
    }

    /**
     * Waits for the first SUCCESS emission of favorite ids and fetches at most ten of those
     * movies. It then builds the genre, director and country lists by splitting on commas,
     * trimming, dropping blanks and de-duplicating in first-seen order. For example, "Drama,
     * Comedy" and "Comedy" give ["Drama", "Comedy"]. Any other failure yields three empty lists.
     */
    private suspend fun loadFavoritesProfile(): Triple<List<String>, List<String>, List<String>> {
        return try {
            val firstPage = getFavoritesMoviesIdsListUseCase.invoke().filter {
                it.status == ResultModel.Status.SUCCESS
            }.first()
            val idsToFetch = firstPage.data?.take(10) ?: emptyList()
            if (idsToFetch.isEmpty()) return Triple(emptyList(), emptyList(), emptyList())
            val favMovies = fetchMoviesForIdsUseCase.invoke(idsToFetch)
            fun extractField(field: String): List<String> = favMovies
                .flatMap { movie -> movie.xFields[field]?.split(",")?.map { it.trim() } ?: emptyList() }
                .filter { it.isNotBlank() }
                .distinct()
            Triple(extractField("genres"), extractField("directors"), extractField("countries"))
        } catch (e: Exception) {
            // Rethrowing cancellation lets the surrounding coroutine stop normally instead of
            // treating cancellation as an empty profile.
            if (e is CancellationException) throw e
            Triple(emptyList(), emptyList(), emptyList())
        }
    }

    /**
     * Records wall-clock entry time so onPlayerReturned can compute how long the user stayed in
     * the player.
     */
    fun onNavigatedToPlayer() {
        hasNavigatedToPlayer = true
        playerEnteredAtMs = System.currentTimeMillis()
    }

    /**
     * Does nothing if details have not loaded yet. Recommendations are shown only when the
     * refreshed list is non-empty. Any non-cancellation failure is swallowed, and a failure while
     * fetching recommendations also skips the achievement check.
     */
    fun onPlayerReturned() {
        if (!hasNavigatedToPlayer) return
        viewModelScope.launch {
            try {
                val movie = _movieDetails.value.data ?: return@launch
                fetchRecommendations(movie)
                if (_recommendations.value.isNotEmpty()) _showRecommendations.value = true

                val genres = movie.xFields["genres"]?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()
                val countries = movie.xFields["countries"]?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()
                // A missing or non-numeric last_season counts as 0, so the movie is treated as not
                // a series.
                val lastSeason = (movie.xFields["last_season"]?.toIntOrNull() ?: 0)
                val isSeries = lastSeason > 0
                // Hour 0–23 in the device's default time zone.
                val hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                // This is wall time since entering the player, not playback position. Entering at
                // 1_000_000 and returning at 1_600_000 passes 600_000 as positionMs, and a missing
                // entry time passes 0.
                val elapsedMs = playerEnteredAtMs?.let { System.currentTimeMillis() - it } ?: 0L
                val durationMs = parseRuntimeMs(movie.xFields["time"])

                val newAchievements = withContext(Dispatchers.IO) {
                    checkAndUnlockAchievementsUseCase.invoke(
                        movieId = movie.id,
                        title = movie.title,
                        genres = genres,
                        countries = countries,
                        isSerial = isSeries,
                        positionMs = elapsedMs,
                        totalDurationMs = durationMs,
                        hour = hourOfDay,
                    )
                }
                if (newAchievements.isNotEmpty()) {
                    _unlockedAchievements.value = newAchievements
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
        }
    }

    // Parses a runtime in "hours:minutes" form.
    private fun parseRuntimeMs(timeStr: String?): Long {
        if (timeStr == null) return 0L
        val parts = timeStr.split(":")
        // Anything other than exactly one colon, such as "105" or "1:45:00", yields 0, as does a
        // null or non-numeric part.
        if (parts.size != 2) return 0L
        val hours = parts[0].toIntOrNull() ?: return 0L
        val minutes = parts[1].toIntOrNull() ?: return 0L
        // "1:45" gives (1*60 + 45) * 60_000 = 6_300_000 ms. The Long multiplier keeps large hour
        // values from overflowing Int.
        return ((hours * 60L + minutes) * 60_000L)
    }

    fun loadMovieRating(postId: Long) {
        // With no cached user id, the request is sent with user id 0 rather than skipped. The id
        // is read before the coroutine starts.
        val userId = localStorageRepository.getCachedUserId() ?: 0L
        viewModelScope.launch {
            try {
                val rating = withContext(Dispatchers.IO) {
                    getMovieRatingUseCase.invoke(postId, userId)
                }
                _movieRating.value = rating
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
        }
    }

    fun showRatingDialog() { _showRatingDialog.value = true }
    fun hideRatingDialog() { _showRatingDialog.value = false }

    fun submitRating(postId: Long, rating: Int, review: String) {
        // Without a cached user id, the submit is dropped silently and no error is shown.
        val userId = localStorageRepository.getCachedUserId() ?: return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                postMovieRatingUseCase.invoke(postId, userId, rating, review)
            }
            // On success it clears any old error, raises the success flag, closes the dialog and
            // reloads the rating so the displayed average reflects the new vote. On failure it
            // shows the server message or a fixed fallback text.
            if (result.status == ResultModel.Status.SUCCESS) {
                _ratingSubmitError.value = null
                _ratingSubmitSuccess.value = true
                hideRatingDialog()
                loadMovieRating(postId)
            } else {
                _ratingSubmitError.value = result.message ?: "Не удалось сохранить оценку."
            }
        }
    }

    /**
     * The success flag stays true until the UI calls this, so the UI must reset it after reacting
     * once.
     */
    fun resetRatingSubmitSuccess() { _ratingSubmitSuccess.value = false }

    fun clearRatingSubmitError() { _ratingSubmitError.value = null }
    fun dismissRecommendations() { _showRecommendations.value = false }

    /**
     * Launched in appScope rather than viewModelScope, so the write is not cancelled when this
     * view model is cleared. Emitted values are ignored.
     */
    fun addMovieToYouWatch(id: String) {
        appScope.launch {
            addMovieToYouWatchUseCase.invoke(id).flowOn(Dispatchers.IO).collect { }
        }
    }

    fun addMovieToFavorite(id: String) {
        // The grace deadline is set before the optimistic state change, so a check failure racing
        // with this toggle cannot flip it back. The add result then goes to FavoriteAddCollector.
        ignoreCheckFavoriteUntilMs = System.currentTimeMillis() + FAVORITE_OP_GRACE_PERIOD_MS
        _favoriteState.value = ResultModel.success(true)
        viewModelScope.launch {
            addMovieToFavoriteUseCase.invoke(id).flowOn(Dispatchers.IO).collect(FavoriteAddCollector(this@MovieDetailsScreenViewModel))
        }
    }

    fun deleteFromFavorite(id: String) {
        // Mirrors addMovieToFavorite. The state shows "not favorite" immediately, and the delete
        // result goes to FavoriteDeleteCollector.
        ignoreCheckFavoriteUntilMs = System.currentTimeMillis() + FAVORITE_OP_GRACE_PERIOD_MS
        _favoriteState.value = ResultModel.success(false)
        viewModelScope.launch {
            deleteFromFavoriteUseCase.invoke(id).flowOn(Dispatchers.IO).collect(FavoriteDeleteCollector(this@MovieDetailsScreenViewModel))
        }
    }
}

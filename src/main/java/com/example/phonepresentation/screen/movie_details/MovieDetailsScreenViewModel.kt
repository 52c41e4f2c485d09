/*
 * Drives a movie details screen by collecting flows from use cases into StateFlows that the screen
 * observes: movie details, login state, favorite state, rating and comments. Favorite toggles set
 * the state at once and then run the matching use case, recording a 1500 ms window in
 * ignoreCheckFavoriteUntilMs. Call onNavigatedToPlayer before opening the player and
 * onPlayerReturned when back. On return, achievement checks run first, then recommendations are
 * fetched, and a one-slot queue decides the overlay order. If achievements unlocked, they show
 * first, and recommendations appear only after dismissAchievementOverlay; otherwise
 * recommendations show straight away.
 */
package com.example.phonepresentation.screen.movie_details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.domain.model.Achievement
import com.example.domain.model.MovieComment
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
import com.example.domain.usecase.GetMovieCommentsUseCase
import com.example.domain.usecase.GetMovieDetailsUseCase
import com.example.domain.usecase.GetMovieRatingUseCase
import com.example.domain.usecase.GetMovieRecommendationsUseCase
import com.example.domain.usecase.GetWatchProgressUseCase
import com.example.domain.usecase.GetWatchStatsUseCase
import com.example.domain.usecase.PostMovieRatingUseCase
import com.example.domain.usecase.SendStatsEventUseCase

import java.util.Calendar
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn

/**
 * Use cases declared internal rather than private can be reached from other code in the module,
 * such as the collector classes that receive this instance.
 */
class MovieDetailsScreenViewModel(
    private val getMovieDetailsUseCase: GetMovieDetailsUseCase,
    internal val checkLoginUseCase: CheckLoginUseCase,
    private val checkMovieInFavoriteUseCase: CheckMovieInFavoriteUseCase,
    private val addMovieToYouWatchUseCase: AddMovieToYouWatchUseCase,
    private val addMovieToFavoriteUseCase: AddMovieToFavoriteUseCase,
    private val deleteFromFavoriteUseCase: DeleteFromFavoriteUseCase,
    internal val getWatchProgressUseCase: GetWatchProgressUseCase,
    internal val sendStatsEventUseCase: SendStatsEventUseCase,
    private val getMovieRecommendationsUseCase: GetMovieRecommendationsUseCase,
    internal val checkAndUnlockAchievementsUseCase: CheckAndUnlockAchievementsUseCase,
    internal val getMovieRatingUseCase: GetMovieRatingUseCase,
    internal val postMovieRatingUseCase: PostMovieRatingUseCase,
    private val getMovieCommentsUseCase: GetMovieCommentsUseCase,
    private val getWatchStatsUseCase: GetWatchStatsUseCase,
    private val getFavoritesMoviesIdsListUseCase: GetFavoritesMoviesIdsListUseCase,
    private val fetchMoviesForIdsUseCase: FetchMoviesForIdsUseCase,
    private val localStorageRepository: LocalStorageRepository,
    private val appScope: CoroutineScope,
) : ViewModel() {

    /**
     * Starts as ResultModel.none(); onPlayerReturned reads its data and does nothing beyond
     * releasing the overlay queue while it is still null.
     */
    internal val _movieDetails = MutableStateFlow<ResultModel<MovieModel?>>(ResultModel.none())
    val movieDetails: StateFlow<ResultModel<MovieModel?>> = _movieDetails

    private val _recommendations = MutableStateFlow<List<MovieModel>>(emptyList())
    val recommendations: StateFlow<List<MovieModel>> = _recommendations.asStateFlow()

    private val _showRecommendations = MutableStateFlow(false)
    val showRecommendations: StateFlow<Boolean> = _showRecommendations.asStateFlow()

    private val _unlockedAchievements = MutableStateFlow<List<Achievement>>(emptyList())
    val unlockedAchievements: StateFlow<List<Achievement>> = _unlockedAchievements.asStateFlow()

    /**
     * Placeholder of zeros and an empty string until loadMovieRating succeeds; a failed load
     * leaves the previous value in place.
     */
    private val _movieRating = MutableStateFlow(MovieRating(0L, 0.0f, 0, 0, ""))
    val movieRating: StateFlow<MovieRating> = _movieRating.asStateFlow()

    private val _showRatingSheet = MutableStateFlow(false)
    val showRatingSheet: StateFlow<Boolean> = _showRatingSheet.asStateFlow()

    /**
     * Stays true after a successful submit until resetRatingSubmitSuccess is called, so each
     * success is seen once.
     */
    private val _ratingSubmitSuccess = MutableStateFlow(false)
    val ratingSubmitSuccess: StateFlow<Boolean> = _ratingSubmitSuccess.asStateFlow()

    /** Текст ошибки при неудачной отправке оценки. */
    private val _ratingSubmitError = MutableStateFlow<String?>(null)
    val ratingSubmitError: StateFlow<String?> = _ratingSubmitError.asStateFlow()

    private val _comments = MutableStateFlow<List<MovieComment>>(emptyList())
    val comments: StateFlow<List<MovieComment>> = _comments.asStateFlow()

    /**
     * Gate set by onNavigatedToPlayer and cleared by the first onPlayerReturned, so the
     * post-player work runs at most once per visit.
     */
    private var hasNavigatedToPlayer = false
    /**
     * Single-slot queue for the recommendations overlay, set only when a fetch returned movies and
     * released by advanceOverlayQueue.
     */
    private var pendingShowRecommendations = false

    /**
     * When null, onPlayerReturned skips reading watch progress and leaves savedPositionForPlayer
     * unchanged.
     */
    internal var playerToken: String? = null

    // Мс до которого не перезаписываем optimistic favorite state
    internal var ignoreCheckFavoriteUntilMs = 0L

    // Время входа в плеер — для подсчёта времени просмотра
    private var playerEnteredAtMs: Long? = null

    // Сохранённая позиция для плеера
    internal val _savedPositionForPlayer = MutableStateFlow(0L)
    val savedPositionForPlayer: StateFlow<Long> = _savedPositionForPlayer.asStateFlow()

    private val _authState = MutableStateFlow<ResultModel<Boolean>>(ResultModel.none())
    val authState: StateFlow<ResultModel<Boolean>> = _authState

    internal val _favoriteState = MutableStateFlow<ResultModel<Boolean>>(ResultModel.none())
    val favoriteState: StateFlow<ResultModel<Boolean>> = _favoriteState

    /** Dismiss currently visible achievement overlay. */
    fun dismissAchievementOverlay() {
        // Clearing the list hides the achievement overlay; advancing the queue then shows
        // recommendations if they were waiting.
        _unlockedAchievements.value = emptyList()
        advanceOverlayQueue()
    }

    fun checkFavorite(movieId: String) {
        viewModelScope.launch {
            // A thrown error becomes an error result whose message falls back to an empty string;
            // values are handed to CheckFavoriteCollector.
            checkMovieInFavoriteUseCase.invoke(movieId)
                .flowOn(Dispatchers.IO)
                .catch { _favoriteState.value = ResultModel.error(it.message ?: "") }
                .collect(CheckFavoriteCollector(this@MovieDetailsScreenViewModel))
        }
    }

    fun checkLogin() {
        viewModelScope.launch {
            // Each call launches a new collection, so calling repeatedly runs several collectors
            // writing into the same _authState.
            checkLoginUseCase.invoke()
                .flowOn(Dispatchers.IO)
                .catch { _authState.value = ResultModel.error(it.message ?: "") }
                .collect { _authState.value = it }
        }
    }

    fun loadMovieDetails(id: String) {
        viewModelScope.launch {
            // Errors become an error result; emitted values go to MovieDetailsCollector, which
            // gets this instance.
            getMovieDetailsUseCase.invoke(id)
                .flowOn(Dispatchers.IO)
                .catch { _movieDetails.value = ResultModel.error(it.message ?: "") }
                .collect(MovieDetailsCollector(this@MovieDetailsScreenViewModel))
        }
    }

    fun loadRecommendations(movie: MovieModel) {
        // Fire-and-forget: the result lands in recommendations, and nothing here changes the
        // overlay flags.
        viewModelScope.launch { fetchRecommendations(movie) }
    }

    private suspend fun fetchRecommendations(movie: MovieModel) {
        // Only the first listed genre is used, e.g. "Drama, Crime" gives "Drama"; a missing key
        // gives an empty string.
        val genre = movie.xFields["genres"]
            ?.split(",")
            ?.firstOrNull()
            ?.trim()
            ?: ""

        val stats = getWatchStatsUseCase.invoke()
        // Takes the first three entries in the order the stats provide and keeps only each pair's
        // first element.
        val topGenres = stats.topGenres.take(3).map { it.first }
        val topCountries = stats.topCountries.take(3).map { it.first }

        // The favorites profile is built on the IO dispatcher before the request, so all three
        // lists are ready when it is sent.
        val (favGenres, favDirectors, favCountries) = withContext(Dispatchers.IO) {
            loadFavoritesProfile()
        }

        // The list is replaced wholesale, so an empty result clears recommendations shown earlier.
        _recommendations.value = withContext(Dispatchers.IO) {
            getMovieRecommendationsUseCase(
                movieId = movie.id,
                genre = genre,
                limit = 5,
                profileGenres = topGenres,
                profileCountries = topCountries,
                favGenres = favGenres,
                favDirectors = favDirectors,
                favCountries = favCountries,
            )
        }
    }

    /**
     * Загружает до 10 избранных фильмов и возвращает их жанры,
     * режиссёров и страны без повторов.
     */
    private suspend fun loadFavoritesProfile(): Triple<List<String>, List<String>, List<String>> {
        return try {
            // Waits for the first SUCCESS emission and skips loading or error states; if the flow
            // ends without one, first throws and the catch returns empty lists.
            val idsResult = getFavoritesMoviesIdsListUseCase.invoke()
                .filter { it.status == ResultModel.Status.SUCCESS }
                .first()
            // At most 10 favorite ids are looked up; null data is treated as no favorites.
            val ids: List<String> = idsResult.data?.take(10) ?: emptyList()
            if (ids.isEmpty()) return Triple(emptyList(), emptyList(), emptyList())
            val movies = fetchMoviesForIdsUseCase.invoke(ids)
            // Each field is split on commas, trimmed, stripped of blanks and de-duplicated in
            // first-seen order, e.g. "Drama, Crime" and "Crime" give [Drama, Crime].
            Triple(
                movies.flatMap { it.xFields["genres"]
                    ?.split(",")?.map { g -> g.trim() } ?: emptyList() }
                    .filter { it.isNotBlank() }
                    .distinct(),
                movies.flatMap { it.xFields["directors"]
                    ?.split(",")?.map { g -> g.trim() } ?: emptyList() }
                    .filter { it.isNotBlank() }
                    .distinct(),
                movies.flatMap { it.xFields["countries"]
                    ?.split(",")?.map { g -> g.trim() } ?: emptyList() }
                    .filter { it.isNotBlank() }
                    .distinct(),
            )
        } catch (ce: CancellationException) {
            // Rethrowing keeps coroutine cancellation working instead of turning it into an empty
            // profile.
            throw ce
        } catch (e: Exception) {
            Triple(emptyList(), emptyList(), emptyList())
        }
    }

    /** Call before navigateToPlayer so we know when to show recommendations on return. */
    fun onNavigatedToPlayer() {
        hasNavigatedToPlayer = true
        // Wall-clock start used later to compute viewedMs.
        playerEnteredAtMs = System.currentTimeMillis()
    }

    /** Shows recommendations overlay if it was queued. */
    private fun advanceOverlayQueue() {
        // Clears the flag before showing, so one queued overlay is shown at most once.
        if (pendingShowRecommendations) {
            pendingShowRecommendations = false
            _showRecommendations.value = true
        }
    }

    /** Called when user returns from player back to the movie details screen. */
    fun onPlayerReturned() {
        // Each return reads the saved position anew, so the card offers to continue where the
        // player left off.
        playerToken?.let { _savedPositionForPlayer.value = getWatchProgressUseCase(it)?.positionMs ?: 0L }
        // The rest runs only once per onNavigatedToPlayer call; a second return, or a return
        // without entering the player, does nothing more.
        if (!hasNavigatedToPlayer) return
        hasNavigatedToPlayer = false
        viewModelScope.launch {
            try {
                // With no loaded details there is nothing to check, but a queued overlay is still
                // released.
                val details = _movieDetails.value.data ?: run {
                    advanceOverlayQueue()
                    return@launch
                }
                // Parse all movie fields synchronously
                val movieGenres = details.xFields["genres"]
                    ?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()
                val movieCountries = details.xFields["countries"]
                    ?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()
                // A missing or non-numeric last_season gives 0, so the title counts as a movie
                // rather than a series.
                val totalSeasons = details.xFields["last_season"]?.toIntOrNull() ?: 0
                val isSeries = totalSeasons > 0
                val watchHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                // Milliseconds between onNavigatedToPlayer and now, e.g. entered at 1,000,000 and
                // back at 1,600,000 gives 600,000; 0 if the player was never entered.
                val viewedMs = playerEnteredAtMs?.let { System.currentTimeMillis() - it } ?: 0L
                val runtimeMs = parseRuntimeMs(details.xFields["time"])

                // Achievement checks run on the IO dispatcher. They record the viewing, so they come
                // before the recommendations are fetched: leaving the card meanwhile keeps it.
                val unlocked = withContext(Dispatchers.IO) {
                    unlockAchievements(
                        movie = details,
                        genres = movieGenres,
                        countries = movieCountries,
                        isSerial = isSeries,
                        positionMs = viewedMs,
                        totalDurationMs = runtimeMs,
                        hour = watchHour,
                    )
                }
                fetchRecommendations(details)
                // Recorded only when the fetch found movies, so an empty result queues nothing.
                pendingShowRecommendations = _recommendations.value.isNotEmpty()

                // If achievements: show them first, recommendations after user dismisses
                if (unlocked.isNotEmpty()) {
                    _unlockedAchievements.value = unlocked
                    // recommendations shown after dismissAchievementOverlay()
                } else {
                    // With no achievements the queue is released at once, so recommendations show
                    // immediately.
                    advanceOverlayQueue()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown; any other failure still releases the queue, so a
                // queued overlay is not left stuck.
                if (e is CancellationException) throw e
                advanceOverlayQueue()
            }
        }
    }

    /** Parses "HH:mm" time string → milliseconds. */
    private fun parseRuntimeMs(timeStr: String?): Long {
        // Each malformed case returns 0: null, not exactly two parts, or a part that is not an
        // integer. For example, "2:05:00" has three parts and gives 0, and "1:45" gives (60 + 45)
        // * 60,000 = 6,300,000.
        if (timeStr == null) return 0L
        val parts = timeStr.split(":")
        if (parts.size != 2) return 0L
        val hours = parts[0].toIntOrNull() ?: return 0L
        val mins = parts[1].toIntOrNull() ?: return 0L
        return (hours * 60L + mins) * 60_000L
    }

    fun loadMovieRating(postId: Long) {
        // Unlike submitRating, a missing cached user id does not stop the load; 0 is passed
        // instead.
        val userId = localStorageRepository.getCachedUserId() ?: 0L
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    fetchMovieRating(postId, userId)
                }
                _movieRating.value = result
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // rating errors are ignored
            }
        }
        // Comments load in their own coroutine alongside the rating, whatever the rating outcome.
        loadComments(postId)
    }

    fun loadComments(postId: Long) {
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    getMovieCommentsUseCase(postId)
                }
                // On failure the previous comment list is kept.
                _comments.value = result
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // comment errors are ignored
            }
        }
    }

    fun showRatingSheet() { _showRatingSheet.value = true }
    fun hideRatingSheet() { _showRatingSheet.value = false }
    fun clearRatingSubmitError() { _ratingSubmitError.value = null }

    fun submitRating(postId: Long, rating: Int, review: String) {
        // Without a cached user id the submit silently does nothing and no error is set.
        val userId = localStorageRepository.getCachedUserId() ?: return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                submitMovieRating(postId, userId, rating, review)
            }
            // On success the order is: clear the old error, flag success, close the sheet, then
            // reload the rating and comments through loadMovieRating.
            if (result.status == ResultModel.Status.SUCCESS) {
                _ratingSubmitError.value = null
                _ratingSubmitSuccess.value = true
                hideRatingSheet()
                loadMovieRating(postId)
            } else {
                // A null message falls back to a fixed Russian text so the error is never null
                // after a failed submit.
                _ratingSubmitError.value = result.message
                    ?: "Не удалось сохранить оценку."
            }
        }
    }

    fun resetRatingSubmitSuccess() { _ratingSubmitSuccess.value = false }

    /** Hides the recommendations overlay. */
    fun dismissRecommendations() {
        // Closing recommendations also releases anything still queued, keeping the flow the same
        // as dismissAchievementOverlay.
        _showRecommendations.value = false
        advanceOverlayQueue()
    }

    fun addMovieToYouWatch(id: String) {
        // Launched on appScope rather than viewModelScope, so clearing this ViewModel does not
        // cancel the request; the emitted values are discarded.
        appScope.launch {
            addMovieToYouWatchUseCase.invoke(id)
                .flowOn(Dispatchers.IO)
                .collect { }
        }
    }

    fun addMovieToFavorite(id: String) {
        // The state is set before the use case runs, and the window is recorded as now plus 1500
        // ms, e.g. 10,000 becomes 11,500. Results then go to AddMovieToFavoriteCollector.
        ignoreCheckFavoriteUntilMs = System.currentTimeMillis() + 1500L
        _favoriteState.value = ResultModel.success(true)
        viewModelScope.launch {
            addMovieToFavoriteUseCase.invoke(id).flowOn(Dispatchers.IO)
                .collect(AddMovieToFavoriteCollector(this@MovieDetailsScreenViewModel))
        }
    }

    fun deleteFromFavorite(id: String) {
        // Mirrors addMovieToFavorite: false is shown at once, the same 1500 ms window is recorded,
        // and results go to DeleteFromFavoriteCollector.
        ignoreCheckFavoriteUntilMs = System.currentTimeMillis() + 1500L
        _favoriteState.value = ResultModel.success(false)
        viewModelScope.launch {
            deleteFromFavoriteUseCase.invoke(id).flowOn(Dispatchers.IO)
                .collect(DeleteFromFavoriteCollector(this@MovieDetailsScreenViewModel))
        }
    }
}

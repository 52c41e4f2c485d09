/*
 * Implements the app repository by pairing calls on ApiRemoteSource with state kept on the device
 * through LocalStorageSource. Login, registration and each change to the favourites or "you watch"
 * lists store the user the backend answers with in the local user cache. Later reads such as
 * getYouWatchMoviesIdsList and getWatchProgress fall back on that cache. Movie lists go through
 * Paging pagers, while single lookups and searches convert responses to MovieModel and keep only
 * displayable ones. Watch progress, viewing sessions, the streak and achievements live only in
 * local storage, and checkAndUnlockAchievements records a viewing before it reads any achievement
 * progress.
 */
package com.example.data.repository

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.example.data.response.MovieResponse
import com.example.data.response.UserResponse
import com.example.data.response.toAdminStats
import com.example.data.response.toAppConfig
import com.example.data.response.toMovieModel
import com.example.data.response.toPlayerMetaModel
import com.example.data.response.toPlayerStreamModel
import com.example.data.response.toUserModel
import com.example.data.source.local.AchievementId
import com.example.data.source.local.LocalStorageSource
import com.example.data.source.local.UserDataCache
import com.example.data.source.local.ViewingSessionRecord
import com.example.data.source.paging.MoviePagingSource
import com.example.data.source.paging.MoviesByListIdsPagingSource
import com.example.data.source.remote.ApiRemoteSource
import com.example.data.source.remote.mapData
import com.example.data.util.extractPlayerTokenFromIframeUrl
import com.example.data.util.isDisplayable
import com.example.domain.model.Achievement
import com.example.domain.model.AchievementType
import com.example.domain.model.AdminStats
import com.example.domain.model.AppConfig
import com.example.domain.model.ChatMessage
import com.example.domain.model.MovieComment
import com.example.domain.model.MovieModel
import com.example.domain.model.MovieRating
import com.example.domain.model.PlayerMetaModel
import com.example.domain.model.PlayerStreamModel
import com.example.domain.model.ResultModel
import com.example.domain.model.UserModel
import com.example.domain.model.WatchProgress
import com.example.domain.model.WatchRoom
import com.example.domain.model.WatchRoomStatusUpdate
import com.example.domain.model.WatchStats
import com.example.domain.model.WatchStreak
import com.example.domain.repository.ApiRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The backend through [ApiRemoteSource], and the device's own part (login data, the cached user,
 * watch progress, viewing history, streak, achievements) through [LocalStorageSource].
 * Flows emit LOADING, then the result.
 */
class ApiRepositoryImpl(
    private val apiRemoteSource: ApiRemoteSource,
    private val localStorageSource: LocalStorageSource,
) : ApiRepository {

    // ── App ──────────────────────────────────────────────────────────────────

    override suspend fun getAppConfig(): ResultModel<AppConfig> =
        apiRemoteSource.getAppConfig().mapData { it.toAppConfig() }

    /**
     * A null period is passed on to the remote call, whose Ktor parameter call adds no query
     * parameter for a null value.
     */
    override suspend fun getAdminStats(period: String?): ResultModel<AdminStats> =
        apiRemoteSource.getAdminStats(period).mapData { it.toAdminStats() }

    /**
     * The remote result is discarded, so a failed event is neither reported nor retried.
     */
    override suspend fun sendStatsEvent(eventType: String, registered: Boolean?) {
        apiRemoteSource.sendStatsEvent(eventType, registered)
    }

    /**
     * True only for a SUCCESS status; any failure message is dropped.
     */
    override suspend fun registerFcmToken(token: String, userId: Long): Boolean =
        apiRemoteSource.registerFcmToken(token, userId).isSuccess()

    override suspend fun unregisterFcmToken(token: String): Boolean =
        apiRemoteSource.unregisterFcmToken(token).isSuccess()

    // ── User ─────────────────────────────────────────────────────────────────

    /** Logged in when login data with a user id is stored; the cached user is refreshed on the way. */
    override fun checkLogin(): Flow<ResultModel<Boolean>> = flow {
        emit(ResultModel.loading())
        // Logged in means an id is found in the login data or, failing that, in the cached user.
        val userId = currentUserId()
        // A failed fetch is ignored: the cache keeps its old user, and the answer below depends
        // only on whether an id was found.
        if (userId != null) apiRemoteSource.getUserInfo(userId).data?.let { cacheUser(it) }
        emit(ResultModel.success(userId != null))
    }

    override fun loginUser(name: String, password: String): Flow<ResultModel<UserModel>> = flow {
        emit(ResultModel.loading())
        // storeUser turns a failed or empty login into a failure; otherwise it saves the
        // credentials and caches the user.
        emit(storeUser(apiRemoteSource.loginUser(name, password), name, password))
    }

    override fun registerUser(name: String, password: String, email: String): Flow<ResultModel<UserModel>> = flow {
        emit(ResultModel.loading())
        // Follows the same storing path as login, so a successful registration also leaves the
        // name and password stored.
        emit(storeUser(apiRemoteSource.registerUser(name, password, email), name, password))
    }

    override fun getUserInfo(): Flow<ResultModel<UserModel>> = flow {
        emit(ResultModel.loading())
        // Always asks the backend; with nobody logged in, this is the not-logged-in failure and no
        // request is made.
        emit(refreshUser().mapData { it.toUserModel() })
    }

    /**
     * A non-SUCCESS status and a SUCCESS without a body both become a failure carrying the remote
     * message. Only after that are the name, the password and the returned user id saved and the
     * user cached.
     */
    private fun storeUser(result: ResultModel<UserResponse>, name: String, password: String): ResultModel<UserModel> {
        val user = result.data
        if (result.status != ResultModel.Status.SUCCESS || user == null) return ResultModel.failure(message = result.message)
        localStorageSource.setLoginData(name, password, user.userId)
        cacheUser(user)
        return ResultModel.success(user.toUserModel())
    }

    private fun cacheUser(user: UserResponse) {
        // Watch progress is kept only when the cached user is the same one. For example, logging
        // in as user 7 over a cache of user 3 starts user 7 with an empty progress map.
        val progress = localStorageSource.getUserDataCache()?.takeIf { it.userId == user.userId }?.watchProgress
        localStorageSource.setUserDataCache(
            UserDataCache(user.userId, user.userGroup, user.youWatch, user.favorites, progress.orEmpty())
        )
    }

    /**
     * The third value of the login data wins; the cached user's id is used only when the login
     * data has none.
     */
    private fun currentUserId(): Long? =
        localStorageSource.getLoginData().third ?: localStorageSource.getUserDataCache()?.userId

    /** The user from the backend, cached; a failure when nobody is logged in. */
    private suspend fun refreshUser(): ResultModel<UserResponse> {
        // No request is made without an id.
        val userId = currentUserId() ?: return ResultModel.failure(message = NOT_LOGGED_IN)
        val result = apiRemoteSource.getUserInfo(userId)
        result.data?.let { cacheUser(it) }
        return result
    }

    /** Runs a change of the user's lists on the backend and caches the user it answers with. */
    private fun changeUser(change: suspend (Long) -> ResultModel<UserResponse>): Flow<ResultModel<Boolean>> = flow {
        emit(ResultModel.loading())
        val userId = currentUserId()
        if (userId == null) {
            emit(ResultModel.failure(message = NOT_LOGGED_IN))
            return@flow
        }
        // change receives the resolved user id; the lists are then taken from the backend's answer
        // and are not edited locally.
        val result = change(userId)
        result.data?.let { cacheUser(it) }
        // This is success(true) only when the status is SUCCESS and a user came back; otherwise it
        // is a failure with the remote message.
        emit(result.mapData { true })
    }

    // ── Favourites and "you watch" ───────────────────────────────────────────

    override fun getFavoritesMoviesIdsList(): Flow<ResultModel<List<String>>> = flow {
        emit(ResultModel.loading())
        // Always fetches from the backend and refreshes the cache on the way.
        emit(refreshUser().mapData { it.favorites })
    }

    override fun checkMovieInFavorite(movieId: String): Flow<ResultModel<Boolean>> = flow {
        emit(ResultModel.loading())
        // Membership is checked against the fresh list, not the cache.
        emit(refreshUser().mapData { movieId in it.favorites })
    }

    override fun addMovieToFavorite(movieId: String): Flow<ResultModel<Boolean>> =
        changeUser { apiRemoteSource.addFavorite(it, movieId) }

    override fun deleteFromFavorite(id: String): Flow<ResultModel<Boolean>> =
        changeUser { apiRemoteSource.deleteFavorite(it, id) }

    /**
     * A null movie id asks the remote source to clear the whole list.
     */
    override fun clearAllFavorites(): Flow<ResultModel<Boolean>> =
        changeUser { apiRemoteSource.deleteFavorite(it, null) }

    override fun getFavoritesMovieList(limit: Int, favoritesMoviesIdsList: List<String>): Flow<PagingData<MovieModel>> =
        Pager(PagingConfig(pageSize = limit, enablePlaceholders = false)) {
            MoviesByListIdsPagingSource(apiRemoteSource, limit, favoritesMoviesIdsList, localStorageSource)
        }.flow

    /** The cached list unless [forceRefresh] or there is no cache. */
    override fun getYouWatchMoviesIdsList(forceRefresh: Boolean): Flow<ResultModel<List<String>>> = flow {
        emit(ResultModel.loading())
        val cache = localStorageSource.getUserDataCache()
        // The cache is used only when it belongs to the current user. Because currentUserId falls
        // back to the cache's own id, a cache is always used, unless forced, when the login data
        // holds no id.
        if (!forceRefresh && cache != null && cache.userId == currentUserId()) {
            emit(ResultModel.success(cache.youWatch))
        } else {
            emit(refreshUser().mapData { it.youWatch })
        }
    }

    override fun addMovieToYouWatch(movieId: String): Flow<ResultModel<Boolean>> =
        changeUser { apiRemoteSource.addYouWatch(it, movieId) }

    override fun removeFromYouWatch(movieId: String): Flow<ResultModel<Boolean>> =
        changeUser { apiRemoteSource.deleteYouWatch(it, movieId) }

    override fun clearYouWatch(): Flow<ResultModel<Boolean>> =
        changeUser { apiRemoteSource.deleteYouWatch(it, null) }

    override fun getYouWatchMovieList(limit: Int, youWatchMoviesIdsList: List<String>): Flow<PagingData<MovieModel>> =
        Pager(PagingConfig(pageSize = limit, enablePlaceholders = false)) {
            MoviesByListIdsPagingSource(apiRemoteSource, limit, youWatchMoviesIdsList, localStorageSource)
        }.flow

    /** Most recently played first (by the token cached for each id); the rest keep their order. */
    override suspend fun sortYouWatchMovieIdsByLastPlayed(ids: List<String>): List<String> =
        ids.sortedByDescending { id ->
            localStorageSource.getCachedTokenForMovieId(id)?.let { localStorageSource.getWatchRecencyForToken(it) } ?: 0L
        }

    // ── Movies ───────────────────────────────────────────────────────────────

    /** Parameters with a null value are left out. */
    override fun getMovieListByParameters(limit: Int, otherParameters: Map<String, String?>): Flow<PagingData<MovieModel>> {
        // Example: {genre=Drama, year=null} becomes {genre=Drama}, because the remote source takes
        // only non-null values.
        val parameters = otherParameters.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        return Pager(PagingConfig(pageSize = limit, enablePlaceholders = false)) {
            // The factory builds a new paging source each time the pager asks for one, and each
            // gets the same filtered parameters.
            MoviePagingSource(apiRemoteSource, limit, parameters)
        }.flow
    }

    override fun getMovieDetailsById(id: String?): Flow<ResultModel<MovieModel?>> = flow {
        emit(ResultModel.loading())
        // A null or blank id fails as not found without any request.
        if (id.isNullOrBlank()) {
            emit(ResultModel.failure(message = NOT_FOUND))
            return@flow
        }
        // Looks the movie up through the list endpoint with an id filter, limit 1 and offset 0.
        val result = apiRemoteSource.getMovieListByParameters(1, 0, mapOf("id" to id))
        val movie = result.data?.firstOrNull()?.toMovieModel()
        emit(
            when {
                // A transport or HTTP failure keeps the remote message; a successful but empty
                // list is reported as not found.
                result.status != ResultModel.Status.SUCCESS -> ResultModel.failure(message = result.message)
                movie == null -> ResultModel.failure(message = NOT_FOUND)
                else -> ResultModel.success(movie)
            }
        )
    }

    /**
     * Sends one request per id, one after another. Ids with no match or a failed request are
     * dropped, and the rest keep the input order before the displayable filter.
     */
    override suspend fun fetchMoviesForIds(ids: List<String>): List<MovieModel> =
        ids.mapNotNull { id ->
            apiRemoteSource.getMovieListByParameters(1, 0, mapOf("id" to id)).data?.firstOrNull()
        }.toDisplayable()

    /**
     * Keeps only entries with approve == 1, then applies the displayable filter; a failed call
     * yields an empty list.
     */
    override suspend fun searchMoviesByTitle(query: String, limit: Int): List<MovieModel> =
        apiRemoteSource.getMovieListByParameters(limit, 0, mapOf("titleSearch" to query))
            .data.orEmpty().filter { it.approve == 1 }.toDisplayable()

    /**
     * An empty id list returns at once without a request.
     */
    override suspend fun searchMoviesByTmdbIds(tmdbIds: List<Int>): List<MovieModel> =
        if (tmdbIds.isEmpty()) emptyList()
        else apiRemoteSource.getMoviesByTmdbIds(tmdbIds).data.orEmpty().toDisplayable()

    /**
     * The source movie is removed after filtering, so fewer than limit movies may come back.
     */
    override suspend fun getMovieRecommendations(
        movieId: Long,
        genre: String,
        limit: Int,
        profileGenres: List<String>,
        profileCountries: List<String>,
        favGenres: List<String>,
        favDirectors: List<String>,
        favCountries: List<String>,
    ): List<MovieModel> = apiRemoteSource.getMovieRecommendations(
        movieId, genre, limit, profileGenres, profileCountries, favGenres, favDirectors, favCountries
    ).data.orEmpty().toDisplayable().filter { it.id != movieId }

    /**
     * A failed call or missing items give an empty list.
     */
    override suspend fun getSearchSuggestions(field: String, query: String): List<String> =
        apiRemoteSource.getSearchSuggestions(field, query).data?.items.orEmpty()

    /**
     * Converts each response, then keeps only the movies that isDisplayable accepts.
     */
    private fun List<MovieResponse>.toDisplayable(): List<MovieModel> =
        map { it.toMovieModel() }.filter { it.isDisplayable() }

    // ── Player ───────────────────────────────────────────────────────────────

    override fun getPlayerMeta(tokenMovie: String): Flow<ResultModel<PlayerMetaModel>> = flow {
        emit(ResultModel.loading())
        val result = apiRemoteSource.getPlayerMeta(tokenMovie)
        val meta = result.data
        // A body whose own status is not "success" is a failure even after an HTTP 2xx, carrying
        // its message or not found. Otherwise the usual mapping applies.
        emit(
            if (meta != null && meta.status != STATUS_OK) ResultModel.failure(message = meta.message ?: NOT_FOUND)
            else result.mapData { it.toPlayerMetaModel() }
        )
    }

    override fun getPlayerMetaByImdb(imdbId: String): Flow<ResultModel<PlayerMetaModel>> =
        allohaMeta(kpId = null, imdbId = imdbId, season = null, episode = null)

    override fun getPlayerMetaByKp(kpId: String): Flow<ResultModel<PlayerMetaModel>> =
        allohaMeta(kpId = kpId, imdbId = null, season = null, episode = null)

    override fun getPlayerMetaByImdbEpisode(imdbId: String, season: Int, episode: Int): Flow<ResultModel<PlayerMetaModel>> =
        allohaMeta(kpId = null, imdbId = imdbId, season = season, episode = episode)

    override fun getPlayerMetaByKpEpisode(kpId: String, season: Int, episode: Int): Flow<ResultModel<PlayerMetaModel>> =
        allohaMeta(kpId = kpId, imdbId = null, season = season, episode = episode)

    private fun allohaMeta(kpId: String?, imdbId: String?, season: Int?, episode: Int?) = flow {
        emit(ResultModel.loading())
        // The non-null assertion relies on getAllohaMeta turning a success without data into a
        // failure, and on mapData running transform only on a success.
        emit(apiRemoteSource.getAllohaMeta(kpId, imdbId, season, episode).mapData { it.data!!.toPlayerMetaModel() })
    }

    override fun getPlayerStream(
        tokenMovie: String,
        translationId: Int,
        season: Int,
        episode: Int,
        isTrailer: Boolean,
    ): Flow<ResultModel<PlayerStreamModel?>> = flow {
        emit(ResultModel.loading())
        val result = apiRemoteSource.getPlayerStream(tokenMovie, translationId, season, episode, isTrailer)
        val stream = result.data
        // As in getPlayerMeta, a decoded stream whose status is not "success" becomes a failure.
        emit(
            if (stream != null && stream.status != STATUS_OK) ResultModel.failure(message = stream.message ?: NOT_FOUND)
            else result.mapData { it.toPlayerStreamModel() }
        )
    }

    // ── Watch progress, history, streak, achievements (on the device) ───────

    override suspend fun saveWatchProgress(
        token: String,
        season: Int,
        episode: Int,
        positionMs: Long,
        isSerial: Boolean,
        translationId: Int,
        totalDurationMs: Long,
    ) {
        // A blank token saves nothing and leaves recency untouched.
        if (token.isBlank()) return
        // Series progress is stored with its season and episode and film progress without them;
        // both keep the translation and the total length.
        if (isSerial) {
            localStorageSource.setWatchProgressSerial(token, season, episode, positionMs, translationId, totalDurationMs)
        } else {
            localStorageSource.setWatchProgressFilm(token, positionMs, translationId, totalDurationMs)
        }
        // Recency is updated after every save; sortYouWatchMovieIdsByLastPlayed reads it through
        // the token cached for a movie id.
        localStorageSource.touchWatchRecencyForToken(token)
    }

    override fun getWatchProgress(token: String): WatchProgress? {
        if (token.isBlank()) return null
        // Lookup order is series progress, then film progress, then the cached user's progress
        // map; the first non-null value wins.
        return localStorageSource.getWatchProgressSerial(token)
            ?: localStorageSource.getWatchProgressFilm(token)
            ?: localStorageSource.getUserDataCache()?.watchProgress?.get(token)
    }

    /**
     * An iframe URL from which no token can be extracted yields null.
     */
    override fun getWatchProgressByIframeUrl(iframeUrl: String): WatchProgress? =
        extractPlayerTokenFromIframeUrl(iframeUrl)?.let { getWatchProgress(it) }

    override fun getWatchStreak(): WatchStreak {
        val streak = localStorageSource.streak
        // Runs before the reads, so the returned numbers reflect any reset it makes.
        streak.checkAndResetIfBroken()
        return WatchStreak(streak.getCurrentStreak(), streak.getLongestStreak(), streak.getLastActiveDate())
    }

    override fun getWatchStats(): WatchStats {
        val sessions = localStorageSource.viewingHistory.getSessions()
        val now = System.currentTimeMillis()
        // Sums the watched time of sessions dated within the last days × 24 h. For example,
        // since(7) keeps sessions with dateMs at or after now − 604,800,000.
        fun since(days: Int) = sessions.filter { it.dateMs >= now - days * DAY_MS }.sumOf { it.durationWatchedMs }
        // Trims the values, drops empty ones, counts each, and returns the TOP_N most frequent as
        // (value, count) pairs.
        fun top(values: List<String>) = values.map { it.trim() }.filter { it.isNotEmpty() }
            .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(TOP_N).map { it.key to it.value }
        // Sessions are grouped by calendar date in the default time zone, so dailyRecordMs is the
        // largest single-day total, or 0 with no sessions.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return WatchStats(
            totalWatchedMs = sessions.sumOf { it.durationWatchedMs },
            monthWatchedMs = since(30),
            weekWatchedMs = since(7),
            completedMovies = localStorageSource.achievements.getCompletedMoviesCount(),
            topGenres = top(sessions.flatMap { it.genres }),
            topCountries = top(sessions.flatMap { it.countries }),
            sessionsCount = sessions.size,
            dailyRecordMs = sessions.groupBy { day.format(Date(it.dateMs)) }.values
                .maxOfOrNull { list -> list.sumOf { it.durationWatchedMs } } ?: 0L,
        )
    }

    /**
     * One viewing: recorded in the history and the streak, counted toward the achievements; returns
     * those it unlocked now. A film watched to [COMPLETED_SHARE] of its length is completed; a
     * viewing between 0:00 and 4:59 is a night one; episodes in a row make a marathon.
     */
    override fun checkAndUnlockAchievements(
        movieId: Long,
        title: String,
        genres: List<String>,
        countries: List<String>,
        isSerial: Boolean,
        positionMs: Long,
        totalDurationMs: Long,
        hour: Int,
    ): List<Achievement> {
        val achievements = localStorageSource.achievements
        // The session is added and the streak recorded before any progress is read, so this
        // viewing already counts toward the checks below. A negative position is stored as 0.
        localStorageSource.viewingHistory.addSession(
            ViewingSessionRecord(movieId, title, System.currentTimeMillis(), positionMs.coerceAtLeast(0L), genres, countries, isSerial)
        )
        localStorageSource.streak.recordActivityToday()
        // Example: a 6,000,000 ms film counts as completed from position 5,400,000 on, while a
        // zero or negative duration never does. Only films add to the completed count.
        val completed = totalDurationMs > 0 && positionMs >= totalDurationMs * COMPLETED_SHARE
        if (completed && !isSerial) achievements.incrementCompletedMovies()
        // Hours 0 through 4 inclusive count as a night session.
        if (hour in 0..4) achievements.incrementNightOwlSessions()
        // Any film viewing resets the run of consecutive episodes.
        if (isSerial) achievements.incrementConsecutiveEpisodes() else achievements.resetConsecutiveEpisodes()
        // Blank country names are skipped.
        countries.filter { it.isNotBlank() }.forEach { achievements.addCountry(it) }

        // Because of the short-circuit, unlock is called only for achievements whose progress has
        // reached the target. An achievement is returned only when unlock returns true.
        return AchievementId.entries.filter { id -> progressOf(id) >= targetOf(id) && achievements.unlock(id) }
            .map { toAchievement(it) }
    }

    /**
     * Lists every achievement, locked or not, in AchievementId order.
     */
    override fun getAchievements(): List<Achievement> = AchievementId.entries.map { toAchievement(it) }

    /**
     * REGULAR_VIEWER reads the current streak and EXPLORER the size of the stored country set; the
     * others read counters in achievements storage.
     */
    private fun progressOf(id: AchievementId): Int {
        val a = localStorageSource.achievements
        return when (id) {
            AchievementId.MARATHONER -> a.getConsecutiveEpisodes()
            AchievementId.NIGHT_OWL -> a.getNightOwlSessionsCount()
            AchievementId.CINEPHILE -> a.getCompletedMoviesCount()
            AchievementId.REGULAR_VIEWER -> localStorageSource.streak.getCurrentStreak()
            AchievementId.EXPLORER -> a.getCountriesSet().size
        }
    }

    /**
     * These targets also go into the descriptions built by toAchievement, so changing one changes
     * both.
     */
    private fun targetOf(id: AchievementId): Int = when (id) {
        AchievementId.MARATHONER -> 5
        AchievementId.NIGHT_OWL -> 3
        AchievementId.CINEPHILE -> 10
        AchievementId.REGULAR_VIEWER -> 7
        AchievementId.EXPLORER -> 5
    }

    private fun toAchievement(id: AchievementId): Achievement {
        val target = targetOf(id)
        val (title, description) = when (id) {
            AchievementId.MARATHONER -> "Марафонец" to "Посмотрите $target серий подряд"
            AchievementId.NIGHT_OWL -> "Ночная сова" to "Посмотрите $target раза с полуночи до пяти утра"
            AchievementId.CINEPHILE -> "Киноман" to "Досмотрите до конца $target фильмов"
            AchievementId.REGULAR_VIEWER -> "Постоянный зритель" to "Смотрите $target дней подряд"
            AchievementId.EXPLORER -> "Исследователь" to "Посмотрите фильмы $target разных стран"
        }
        // Once an achievement is unlocked, its progress shows as full even if the counter later
        // fell, such as after a broken streak. Otherwise progress is capped, so 7 episodes in a
        // row show as 5 of 5.
        val unlockedAt = localStorageSource.achievements.getUnlockedAt(id)
        // AchievementType.valueOf throws IllegalArgumentException if an AchievementId name has no
        // type of the same name.
        return Achievement(
            type = AchievementType.valueOf(id.name),
            title = title,
            description = description,
            iconResName = "achievement_${id.id}",
            unlockedAtMs = unlockedAt,
            progressCurrent = if (unlockedAt != null) target else progressOf(id).coerceAtMost(target),
            progressTarget = target,
        )
    }

    // ── Chat, comments, ratings ──────────────────────────────────────────────

    override suspend fun getChatMessages(sinceId: Int, limit: Int): List<ChatMessage> =
        apiRemoteSource.getChatMessages(sinceId, limit).data?.messages.orEmpty().map { it.toDomain() }

    override suspend fun sendChatMessage(
        userId: Long,
        displayName: String,
        userGroup: Int,
        message: String,
        movieId: Long?,
        movieTitle: String?,
        moviePoster: String?,
        replyToId: Int?,
    ): Boolean = apiRemoteSource.sendChatMessage(
        userId, displayName, userGroup, message, movieId, movieTitle, moviePoster, replyToId
    ).isSuccess()

    /**
     * A failed call or an empty body gives an empty list.
     */
    override suspend fun getMovieComments(postId: Long, limit: Int, offset: Int): List<MovieComment> =
        apiRemoteSource.getMovieComments(postId, limit, offset).data?.toDomain().orEmpty()

    /**
     * Null when the call fails or no rating came back.
     */
    override suspend fun getMovieRating(postId: Long, userId: Long): MovieRating? =
        apiRemoteSource.getMovieRating(postId, userId).data?.toDomain()

    /**
     * Passed through unchanged, so the caller sees the remote failure message.
     */
    override suspend fun postMovieRating(postId: Long, userId: Long, rating: Int, review: String): ResultModel<Boolean> =
        apiRemoteSource.postMovieRating(postId, userId, rating, review)

    // ── Watch together ───────────────────────────────────────────────────────

    override suspend fun createWatchRoom(
        movieId: Long, movieTitle: String?, moviePoster: String?, userId: Long, displayName: String,
    ): WatchRoom? = apiRemoteSource.createWatchRoom(movieId, movieTitle, moviePoster, userId, displayName).data?.toDomain()

    /**
     * Null on any failure, including a 404 for an unknown room code.
     */
    override suspend fun joinWatchRoom(roomCode: String, userId: Long, displayName: String): WatchRoom? =
        apiRemoteSource.joinWatchRoom(roomCode, userId, displayName).data?.toDomain()

    override suspend fun leaveWatchRoom(roomCode: String, userId: Long): Boolean =
        apiRemoteSource.leaveWatchRoom(roomCode, userId).isSuccess()

    /**
     * Null when the status request fails.
     */
    override suspend fun getWatchRoomStatus(roomCode: String, userId: Long, sinceReactionId: Int): WatchRoomStatusUpdate? =
        apiRemoteSource.getWatchRoomStatus(roomCode, userId, sinceReactionId).data?.toDomain()

    override suspend fun sendWatchReaction(roomCode: String, userId: Long, emoji: String): Boolean =
        apiRemoteSource.sendWatchReaction(roomCode, userId, emoji).isSuccess()

    override suspend fun startWatchCountdown(roomCode: String, userId: Long): Boolean =
        apiRemoteSource.startWatchCountdown(roomCode, userId).isSuccess()

    /** The room's new playback sequence number, or -1 when the toggle failed. */
    override suspend fun sendPlaybackToggle(roomCode: String, userId: Long, action: String): Int =
        apiRemoteSource.sendPlaybackToggle(roomCode, userId, action).data?.playbackSeq ?: -1

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun ResultModel<*>.isSuccess() = status == ResultModel.Status.SUCCESS

    private companion object {
        const val NOT_LOGGED_IN = "Войдите в аккаунт"
        const val NOT_FOUND = "Не найдено"
        /**
         * Compared with the status field of player meta and stream bodies.
         */
        const val STATUS_OK = "success"
        /**
         * Equals 24 × 60 × 60 × 1000 ms.
         */
        const val DAY_MS = 86_400_000L
        /**
         * How many genres and countries getWatchStats returns.
         */
        const val TOP_N = 5
        /**
         * The share of the total length a film must reach to count as completed.
         */
        const val COMPLETED_SHARE = 0.9
    }
}

/*
 * Defines the remote-data contract the domain layer calls for config, login, catalog, player,
 * favorites, watch history, chat, comments, ratings, recommendations and shared watch rooms.
 * Requests come in three shapes: a Flow of ResultModel for single results, a Flow of PagingData
 * for paged movie lists, and suspend functions returning plain or nullable values. Achievements
 * and the watch progress, stats and streak getters are neither suspend nor Flow, so they return
 * directly. Favorites and the "you watch" list share one pattern: fetch the id list first, then
 * hand that list to the matching paged call.
 */
package com.example.domain.repository

import androidx.paging.PagingData
import com.example.domain.model.Achievement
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
import kotlinx.coroutines.flow.Flow

interface ApiRepository {
    suspend fun getAppConfig(): ResultModel<AppConfig>


    fun checkLogin(): Flow<ResultModel<Boolean>>

    fun loginUser(name: String, password: String): Flow<ResultModel<UserModel>>

    fun registerUser(name: String, password: String, email: String): Flow<ResultModel<UserModel>>

    /**
     * limit is passed together with a free-form filter map whose values may be null.
     */
    fun getMovieListByParameters(
        limit: Int,
        otherParameters: Map<String, String?>
    ): Flow<PagingData<MovieModel>>

    /**
     * Both the id and the wrapped result are nullable, so a successful ResultModel may still carry
     * no movie.
     */
    fun getMovieDetailsById(id: String?): Flow<ResultModel<MovieModel?>>

    fun getPlayerMeta(tokenMovie: String): Flow<ResultModel<PlayerMetaModel>>

    /**
     * Metadata can also be looked up by IMDb id or Kp id; the Episode variants below add season
     * and episode.
     */
    fun getPlayerMetaByImdb(imdbId: String): Flow<ResultModel<PlayerMetaModel>>
    fun getPlayerMetaByKp(kpId: String): Flow<ResultModel<PlayerMetaModel>>

    fun getPlayerMetaByImdbEpisode(imdbId: String, season: Int, episode: Int): Flow<ResultModel<PlayerMetaModel>>
    fun getPlayerMetaByKpEpisode(kpId: String, season: Int, episode: Int): Flow<ResultModel<PlayerMetaModel>>

    /**
     * isTrailer defaults to false, and the wrapped stream is nullable, so a successful result may
     * hold no stream.
     */
    fun getPlayerStream(
        tokenMovie: String,
        translationId: Int,
        season: Int,
        episode: Int,
        isTrailer: Boolean = false
    ): Flow<ResultModel<PlayerStreamModel?>>

    fun getFavoritesMoviesIdsList(): Flow<ResultModel<List<String>>>

    fun checkMovieInFavorite(movieId: String): Flow<ResultModel<Boolean>>

    fun addMovieToFavorite(movieId: String): Flow<ResultModel<Boolean>>

    fun deleteFromFavorite(id: String): Flow<ResultModel<Boolean>>

    fun getUserInfo(): Flow<ResultModel<UserModel>>

    /**
     * The ids are passed in explicitly, so callers obtain them first, for example from
     * getFavoritesMoviesIdsList.
     */
    fun getFavoritesMovieList(limit: Int, favoritesMoviesIdsList: List<String>): Flow<PagingData<MovieModel>>

    fun clearAllFavorites(): Flow<ResultModel<Boolean>>

    /**
     * Not suspending and returns a List directly; the hour, playback position and total duration
     * in milliseconds are all supplied by the caller.
     */
    fun checkAndUnlockAchievements(
        movieId: Long,
        title: String,
        genres: List<String>,
        countries: List<String>,
        isSerial: Boolean,
        positionMs: Long,
        totalDurationMs: Long,
        hour: Int
    ): List<Achievement>

    fun getAchievements(): List<Achievement>

    /**
     * translationId and totalDurationMs default to zero, so callers that omit them send 0 and 0L.
     */
    suspend fun saveWatchProgress(
        token: String,
        season: Int,
        episode: Int,
        positionMs: Long,
        isSerial: Boolean,
        translationId: Int = 0,
        totalDurationMs: Long = 0L
    )

    /**
     * Nullable results, so callers must handle a key with no stored progress; this lookup keys on
     * an iframe URL, the next on the token.
     */
    fun getWatchProgressByIframeUrl(iframeUrl: String): WatchProgress?

    fun getWatchProgress(token: String): WatchProgress?

    fun getWatchStats(): WatchStats

    /**
     * Like getWatchStats, this returns a value directly, without suspension or Flow.
     */
    fun getWatchStreak(): WatchStreak

    /**
     * forceRefresh defaults to false, so a plain call does not request a refresh.
     */
    fun getYouWatchMoviesIdsList(forceRefresh: Boolean = false): Flow<ResultModel<List<String>>>

    fun addMovieToYouWatch(movieId: String): Flow<ResultModel<Boolean>>

    fun removeFromYouWatch(movieId: String): Flow<ResultModel<Boolean>>

    fun getYouWatchMovieList(limit: Int, youWatchMoviesIdsList: List<String>): Flow<PagingData<MovieModel>>

    fun clearYouWatch(): Flow<ResultModel<Boolean>>

    /**
     * registered is a nullable Boolean, so callers may pass null besides true and false.
     */
    suspend fun sendStatsEvent(eventType: String, registered: Boolean?)

    /** Сортирует id из «Вы смотрите» по времени последнего просмотра. */
    suspend fun sortYouWatchMovieIdsByLastPlayed(ids: List<String>): List<String>

    /** Загрузка моделей по списку movie_id. */
    suspend fun fetchMoviesForIds(ids: List<String>): List<MovieModel>

    /** Подсказки для автокомплита по полю field. */
    suspend fun getSearchSuggestions(field: String, query: String): List<String>

    // ── Mini Chat ─────────────────────────────────────────────────────────────
    suspend fun getChatMessages(sinceId: Int, limit: Int): List<ChatMessage>

    /**
     * The movie attachment fields and replyToId default to null, so a plain text message needs
     * only the first four arguments.
     */
    suspend fun sendChatMessage(
        userId: Long,
        displayName: String,
        userGroup: Int,
        message: String,
        movieId: Long? = null,
        movieTitle: String? = null,
        moviePoster: String? = null,
        replyToId: Int? = null
    ): Boolean

    /**
     * limit and offset select a window of the comments for one post.
     */
    suspend fun getMovieComments(postId: Long, limit: Int, offset: Int): List<MovieComment>

    /**
     * Nullable result, so callers handle the case of no rating returned for this post and user.
     */
    suspend fun getMovieRating(postId: Long, userId: Long): MovieRating?

    suspend fun postMovieRating(
        postId: Long,
        userId: Long,
        rating: Int,
        review: String
    ): ResultModel<Boolean>

    /**
     * period defaults to null; like getAppConfig and postMovieRating, the result is wrapped in
     * ResultModel, unlike most suspend calls here.
     */
    suspend fun getAdminStats(period: String? = null): ResultModel<AdminStats>

    suspend fun registerFcmToken(token: String, userId: Long): Boolean
    suspend fun unregisterFcmToken(token: String): Boolean

    suspend fun searchMoviesByTmdbIds(tmdbIds: List<Int>): List<MovieModel>
    suspend fun searchMoviesByTitle(query: String, limit: Int = 15): List<MovieModel>
    /**
     * The five profile and favorite lists default to empty, so a call with only movieId, genre and
     * limit is valid.
     */
    suspend fun getMovieRecommendations(
        movieId: Long,
        genre: String,
        limit: Int,
        profileGenres: List<String> = emptyList(),
        profileCountries: List<String> = emptyList(),
        favGenres: List<String> = emptyList(),
        favDirectors: List<String> = emptyList(),
        favCountries: List<String> = emptyList()
    ): List<MovieModel>

    /**
     * Creating and joining both return a nullable WatchRoom; joining uses the room code that other
     * room calls also take.
     */
    suspend fun createWatchRoom(
        movieId: Long, movieTitle: String?, moviePoster: String?,
        userId: Long, displayName: String
    ): WatchRoom?

    suspend fun joinWatchRoom(roomCode: String, userId: Long, displayName: String): WatchRoom?
    suspend fun leaveWatchRoom(roomCode: String, userId: Long): Boolean
    /**
     * sinceReactionId is sent along with the room code and user, and the update is nullable.
     */
    suspend fun getWatchRoomStatus(roomCode: String, userId: Long, sinceReactionId: Int): WatchRoomStatusUpdate?
    suspend fun sendWatchReaction(roomCode: String, userId: Long, emoji: String): Boolean
    /** Запуск обратного отсчёта в комнате совместного просмотра. */
    suspend fun startWatchCountdown(roomCode: String, userId: Long): Boolean
    /** Переключение Play/Pause в комнате совместного просмотра. */
    suspend fun sendPlaybackToggle(roomCode: String, userId: Long, action: String): Int
}

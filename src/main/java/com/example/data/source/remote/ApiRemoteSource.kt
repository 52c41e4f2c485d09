package com.example.data.source.remote

import com.example.data.ApiRoutes
import com.example.data.response.AdminStatsResponse
import com.example.data.response.AllohaApiResponse
import com.example.data.response.AppConfigResponse
import com.example.data.response.ChatMessagesResponse
import com.example.data.response.CommentsListResponse
import com.example.data.response.ContentRequestItemResponse
import com.example.data.response.ContentRequestsListResponse
import com.example.data.response.CreateCampaignResponse
import com.example.data.response.ErrorResponse
import com.example.data.response.MovieResponse
import com.example.data.response.PlayerMetaResponse
import com.example.data.response.PlayerStreamResponse
import com.example.data.response.RatingResponse
import com.example.data.response.ReklamaAdResponse
import com.example.data.response.ReklamaCampaignsResponse
import com.example.data.response.ReklamaForPlayerResponse
import com.example.data.response.ReklamaStatsFullResponse
import com.example.data.response.ReklamaTimeSeriesResponse
import com.example.data.response.SearchSuggestResponse
import com.example.data.response.UserResponse
import com.example.data.response.WatchRoomResponse
import com.example.data.response.WatchRoomStatusResponse
import com.example.data.response.toReklamaAd
import com.example.data.response.toReklamaCampaign
import com.example.data.response.toReklamaCampaignStats
import com.example.domain.model.ReklamaAd
import com.example.domain.model.ReklamaCampaign
import com.example.domain.model.ReklamaCampaignStats
import com.example.domain.model.ReklamaStatsSummary
import com.example.domain.model.ReklamaTimeSeriesPoint
import com.example.domain.model.ResultModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

/**
 * The app's own backend, at [ApiRoutes.BASE_URL] (B below), in the style of [TmdbRemoteSource].
 *
 * Bodies are JSON with the field names of the `data/response` classes (snake_case); a request body
 * is a JSON object with the keys named in each comment. A 2xx answer is success; any other status
 * gives a failure whose message is the server's [ErrorResponse] text; an unreachable server or an
 * undecodable body gives a failure too, never an exception.
 *
 * Paths:
 * - users: `POST B/auth/login {name,password}`, `POST B/auth/register {name,password,email}`,
 *   `GET B/users/{id}` → [UserResponse]; favourites and "you watch": `POST B/users/{id}/favorites
 *   {movie_id}`, `DELETE B/users/{id}/favorites/{movieId}`, `DELETE B/users/{id}/favorites` (and the
 *   same under `you-watch`) → the updated [UserResponse].
 * - movies: `GET B/movies?limit&offset&<filters>` → `[MovieResponse]`, `GET B/movies/by-tmdb?ids=1,2`,
 *   `GET B/movies/recommendations?...`, `GET B/movies/suggest?field&q` → [SearchSuggestResponse],
 *   `GET B/movies/{id}/comments?limit&offset` → [CommentsListResponse], `GET|POST B/movies/{id}/rating`.
 * - player: `GET B/player/meta?token`, `GET B/player/stream?token&translation_id&season&episode&trailer`;
 *   the third-party metadata API at [ApiRoutes.ALLOHA_URL]: `GET A/?kp|imdb[&season&episode]`.
 * - the rest: chat, watch rooms, content requests, admin stats, config, push tokens, stats events,
 *   and the ads API under `B/reklama/...` (each method says its path).
 */
class ApiRemoteSource {

    private val client = HttpClient(Android) {
        install(Logging) {
            level = LogLevel.NONE
        }
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
            })
        }
    }

    private val base: String get() = ApiRoutes.BASE_URL

    // ── Users ────────────────────────────────────────────────────────────────

    /** `POST B/auth/login` {name, password} → [UserResponse]; a wrong password is a 401 with an error text. */
    suspend fun loginUser(name: String, password: String): ResultModel<UserResponse> = call {
        client.post("$base/auth/login") { jsonBody { put("name", name); put("password", password) } }
    }

    /** `POST B/auth/register` {name, password, email} → [UserResponse]. */
    suspend fun registerUser(name: String, password: String, email: String): ResultModel<UserResponse> = call {
        client.post("$base/auth/register") {
            jsonBody { put("name", name); put("password", password); put("email", email) }
        }
    }

    /** `GET B/users/{userId}` → [UserResponse] (with its favourites and "you watch" ids). */
    suspend fun getUserInfo(userId: Long): ResultModel<UserResponse> = call {
        client.get("$base/users/$userId")
    }

    /** `POST B/users/{userId}/favorites` {movie_id} → [UserResponse]. */
    suspend fun addFavorite(userId: Long, movieId: String): ResultModel<UserResponse> = call {
        client.post("$base/users/$userId/favorites") { jsonBody { put("movie_id", movieId) } }
    }

    /** `DELETE B/users/{userId}/favorites/{movieId}`; without a movieId, the whole list → [UserResponse]. */
    suspend fun deleteFavorite(userId: Long, movieId: String?): ResultModel<UserResponse> = call {
        client.delete("$base/users/$userId/favorites" + (movieId?.let { "/" + it.encodeURLPathPart() } ?: ""))
    }

    /** `POST B/users/{userId}/you-watch` {movie_id} → [UserResponse]. */
    suspend fun addYouWatch(userId: Long, movieId: String): ResultModel<UserResponse> = call {
        client.post("$base/users/$userId/you-watch") { jsonBody { put("movie_id", movieId) } }
    }

    /** `DELETE B/users/{userId}/you-watch/{movieId}`; without a movieId, the whole list → [UserResponse]. */
    suspend fun deleteYouWatch(userId: Long, movieId: String?): ResultModel<UserResponse> = call {
        client.delete("$base/users/$userId/you-watch" + (movieId?.let { "/" + it.encodeURLPathPart() } ?: ""))
    }

    // ── Movies ───────────────────────────────────────────────────────────────

    /**
     * `GET B/movies?limit=&offset=&<otherParameters>` → JSON array of [MovieResponse]. The filter
     * keys are the callers' (id, title, titleSearch, actors, directors, country, yearFrom, yearTo,
     * kpFrom, kpTo, genre, category, orderby, sort); `%` in a value is a LIKE wildcard.
     */
    suspend fun getMovieListByParameters(
        limit: Int,
        offset: Int,
        otherParameters: Map<String, String>,
    ): ResultModel<List<MovieResponse>> = call {
        client.get("$base/movies") {
            parameter("limit", limit)
            parameter("offset", offset)
            otherParameters.forEach { (key, value) -> parameter(key, value) }
        }
    }

    /** `GET B/movies/by-tmdb?ids=1,2,3` → `[MovieResponse]` of the catalogue movies with those `tmdb_id`s. */
    suspend fun getMoviesByTmdbIds(tmdbIds: List<Int>): ResultModel<List<MovieResponse>> = call {
        client.get("$base/movies/by-tmdb") { parameter("ids", tmdbIds.joinToString(",")) }
    }

    /**
     * `GET B/movies/recommendations?movie_id&genre&limit&profile_genres&profile_countries&fav_genres
     * &fav_directors&fav_countries` (lists comma-joined) → `[MovieResponse]`.
     */
    suspend fun getMovieRecommendations(
        movieId: Long,
        genre: String,
        limit: Int,
        profileGenres: List<String>,
        profileCountries: List<String>,
        favGenres: List<String>,
        favDirectors: List<String>,
        favCountries: List<String>,
    ): ResultModel<List<MovieResponse>> = call {
        client.get("$base/movies/recommendations") {
            parameter("movie_id", movieId)
            parameter("genre", genre)
            parameter("limit", limit)
            parameter("profile_genres", profileGenres.joinToString(","))
            parameter("profile_countries", profileCountries.joinToString(","))
            parameter("fav_genres", favGenres.joinToString(","))
            parameter("fav_directors", favDirectors.joinToString(","))
            parameter("fav_countries", favCountries.joinToString(","))
        }
    }

    /** `GET B/movies/suggest?field=actors|directors|countries&q=` → [SearchSuggestResponse]. */
    suspend fun getSearchSuggestions(field: String, query: String): ResultModel<SearchSuggestResponse> = call {
        client.get("$base/movies/suggest") { parameter("field", field); parameter("q", query) }
    }

    /** `GET B/movies/{postId}/comments?limit&offset` → [CommentsListResponse]. */
    suspend fun getMovieComments(postId: Long, limit: Int, offset: Int): ResultModel<CommentsListResponse> = call {
        client.get("$base/movies/$postId/comments") { parameter("limit", limit); parameter("offset", offset) }
    }

    /** `GET B/movies/{postId}/rating?user_id=` → [RatingResponse]. */
    suspend fun getMovieRating(postId: Long, userId: Long): ResultModel<RatingResponse> = call {
        client.get("$base/movies/$postId/rating") { parameter("user_id", userId) }
    }

    /** `POST B/movies/{postId}/rating` {user_id, rating, review} → [RatingResponse]. */
    suspend fun postMovieRating(postId: Long, userId: Long, rating: Int, review: String): ResultModel<Boolean> = callOk {
        client.post("$base/movies/$postId/rating") {
            jsonBody { put("user_id", userId); put("rating", rating); put("review", review) }
        }
    }

    // ── Player ───────────────────────────────────────────────────────────────

    /** `GET B/player/meta?token=` → [PlayerMetaResponse]. */
    suspend fun getPlayerMeta(tokenMovie: String): ResultModel<PlayerMetaResponse> = call {
        client.get("$base/player/meta") { parameter("token", tokenMovie) }
    }

    /**
     * The third-party API: `GET A/?kp=<id>` or `?imdb=<id>`, with `&season&episode` for one episode
     * → [AllohaApiResponse] (its `error` is a failure).
     */
    suspend fun getAllohaMeta(kpId: String?, imdbId: String?, season: Int?, episode: Int?): ResultModel<AllohaApiResponse> {
        val result: ResultModel<AllohaApiResponse> = call {
            client.get("${ApiRoutes.ALLOHA_URL}/") {
                parameter("kp", kpId)
                parameter("imdb", imdbId)
                parameter("season", season)
                parameter("episode", episode)
            }
        }
        val error = result.data?.error
        return if (error != null || (result.status == ResultModel.Status.SUCCESS && result.data?.data == null)) {
            ResultModel.failure(message = error?.message?.ifBlank { null } ?: error?.code ?: NOT_FOUND)
        } else result
    }

    /** `GET B/player/stream?token&translation_id&season&episode&trailer=0|1` → [PlayerStreamResponse]. */
    suspend fun getPlayerStream(
        tokenMovie: String,
        translationId: Int,
        season: Int,
        episode: Int,
        isTrailer: Boolean,
    ): ResultModel<PlayerStreamResponse> = call {
        client.get("$base/player/stream") {
            parameter("token", tokenMovie)
            parameter("translation_id", translationId)
            parameter("season", season)
            parameter("episode", episode)
            parameter("trailer", if (isTrailer) 1 else 0)
        }
    }

    // ── Chat ─────────────────────────────────────────────────────────────────

    /** `GET B/chat/messages?since_id&limit` → [ChatMessagesResponse] (oldest first, ids above since_id). */
    suspend fun getChatMessages(sinceId: Int, limit: Int): ResultModel<ChatMessagesResponse> = call {
        client.get("$base/chat/messages") { parameter("since_id", sinceId); parameter("limit", limit) }
    }

    /**
     * `POST B/chat/messages` {user_id, display_name, user_group, message, movie_id, movie_title,
     * movie_poster, reply_to_id}.
     */
    suspend fun sendChatMessage(
        userId: Long,
        displayName: String,
        userGroup: Int,
        message: String,
        movieId: Long?,
        movieTitle: String?,
        moviePoster: String?,
        replyToId: Int?,
    ): ResultModel<Boolean> = callOk {
        client.post("$base/chat/messages") {
            jsonBody {
                put("user_id", userId); put("display_name", displayName); put("user_group", userGroup)
                put("message", message); put("movie_id", movieId); put("movie_title", movieTitle)
                put("movie_poster", moviePoster); put("reply_to_id", replyToId)
            }
        }
    }

    // ── Watch together ───────────────────────────────────────────────────────

    /** `POST B/rooms` {movie_id, movie_title, movie_poster, user_id, display_name} → [WatchRoomResponse]. */
    suspend fun createWatchRoom(
        movieId: Long, movieTitle: String?, moviePoster: String?, userId: Long, displayName: String,
    ): ResultModel<WatchRoomResponse> = call {
        client.post("$base/rooms") {
            jsonBody {
                put("movie_id", movieId); put("movie_title", movieTitle); put("movie_poster", moviePoster)
                put("user_id", userId); put("display_name", displayName)
            }
        }
    }

    /** `POST B/rooms/{code}/join` {user_id, display_name} → [WatchRoomResponse]; an unknown code is a 404. */
    suspend fun joinWatchRoom(roomCode: String, userId: Long, displayName: String): ResultModel<WatchRoomResponse> = call {
        client.post("$base/rooms/${roomCode.encodeURLPathPart()}/join") {
            jsonBody { put("user_id", userId); put("display_name", displayName) }
        }
    }

    /** `POST B/rooms/{code}/leave` {user_id}. */
    suspend fun leaveWatchRoom(roomCode: String, userId: Long): ResultModel<Boolean> = callOk {
        client.post("$base/rooms/${roomCode.encodeURLPathPart()}/leave") { jsonBody { put("user_id", userId) } }
    }

    /** `GET B/rooms/{code}/status?user_id&since_reaction_id` → [WatchRoomStatusResponse]. */
    suspend fun getWatchRoomStatus(roomCode: String, userId: Long, sinceReactionId: Int): ResultModel<WatchRoomStatusResponse> = call {
        client.get("$base/rooms/${roomCode.encodeURLPathPart()}/status") {
            parameter("user_id", userId); parameter("since_reaction_id", sinceReactionId)
        }
    }

    /** `POST B/rooms/{code}/reactions` {user_id, emoji}. */
    suspend fun sendWatchReaction(roomCode: String, userId: Long, emoji: String): ResultModel<Boolean> = callOk {
        client.post("$base/rooms/${roomCode.encodeURLPathPart()}/reactions") {
            jsonBody { put("user_id", userId); put("emoji", emoji) }
        }
    }

    /** `POST B/rooms/{code}/countdown` {user_id}: only the host may start it. */
    suspend fun startWatchCountdown(roomCode: String, userId: Long): ResultModel<Boolean> = callOk {
        client.post("$base/rooms/${roomCode.encodeURLPathPart()}/countdown") { jsonBody { put("user_id", userId) } }
    }

    /** `POST B/rooms/{code}/playback` {user_id, action: play|pause} → [WatchRoomResponse] with the new playback_seq. */
    suspend fun sendPlaybackToggle(roomCode: String, userId: Long, action: String): ResultModel<WatchRoomResponse> = call {
        client.post("$base/rooms/${roomCode.encodeURLPathPart()}/playback") {
            jsonBody { put("user_id", userId); put("action", action) }
        }
    }

    // ── Content requests ─────────────────────────────────────────────────────

    /** `POST B/content-requests` {user_id, content_type, title, year, comment}. */
    suspend fun submitContentRequest(
        userId: Int,
        contentType: String,
        title: String,
        realeaseYear: String?,
        comment: String?,
    ): ResultModel<Boolean> = callOk {
        client.post("$base/content-requests") {
            jsonBody {
                put("user_id", userId); put("content_type", contentType); put("title", title)
                put("year", realeaseYear); put("comment", comment)
            }
        }
    }

    /** `GET B/content-requests` → [ContentRequestsListResponse]. */
    suspend fun getContentRequestsAdmin(): ResultModel<List<ContentRequestItemResponse>> =
        call<ContentRequestsListResponse> { client.get("$base/content-requests") }.mapData { it.requests }

    /** `POST B/content-requests/{id}/status` {status}; true when the server accepted it. */
    suspend fun setContentRequestStatus(id: Int, status: String): Boolean =
        callOk { client.post("$base/content-requests/$id/status") { jsonBody { put("status", status) } } }
            .status == ResultModel.Status.SUCCESS

    // ── App: config, admin stats, stats events, push tokens ──────────────────

    /** `GET B/config` → [AppConfigResponse]. */
    suspend fun getAppConfig(): ResultModel<AppConfigResponse> = call { client.get("$base/config") }

    /** `GET B/admin/stats?period=` → [AdminStatsResponse]. */
    suspend fun getAdminStats(period: String?): ResultModel<AdminStatsResponse> = call {
        client.get("$base/admin/stats") { parameter("period", period) }
    }

    /** `POST B/stats/events` {event_type, registered}. */
    suspend fun sendStatsEvent(eventType: String, registered: Boolean?): ResultModel<Boolean> = callOk {
        client.post("$base/stats/events") { jsonBody { put("event_type", eventType); put("registered", registered) } }
    }

    /** `POST B/push/tokens` {token, user_id}. */
    suspend fun registerFcmToken(token: String, userId: Long): ResultModel<Boolean> = callOk {
        client.post("$base/push/tokens") { jsonBody { put("token", token); put("user_id", userId) } }
    }

    /** `POST B/push/tokens/unregister` {token}. */
    suspend fun unregisterFcmToken(token: String): ResultModel<Boolean> = callOk {
        client.post("$base/push/tokens/unregister") { jsonBody { put("token", token) } }
    }

    // ── Ads (reklama) and launch sessions ────────────────────────────────────

    /** `GET <url>` for each impression or click URL; failures are ignored. */
    suspend fun fireTrackingUrls(urls: List<String>) {
        urls.forEach { url -> runCatching { client.get(url) } }
    }

    /**
     * `POST B/reklama/launch` {user_id, device_type, session_id, app_version, country, os_version}
     * → {session_id}; the session id as the server echoes it, or "" when it failed.
     */
    suspend fun sendAppLaunch(
        userId: Long?,
        deviceType: String,
        sessionId: String?,
        appVersion: String?,
        country: String?,
        osVersion: String?,
    ): String {
        val result: ResultModel<JsonObject> = call {
            client.post("$base/reklama/launch") {
                jsonBody {
                    put("user_id", userId); put("device_type", deviceType); put("session_id", sessionId)
                    put("app_version", appVersion); put("country", country); put("os_version", osVersion)
                }
            }
        }
        return result.data?.get("session_id")?.jsonPrimitive?.contentOrNull ?: ""
    }

    /** `POST B/reklama/launch/end` {session_id, session_duration_sec, post_ids}. */
    suspend fun sendAppLaunchSessionEnd(sessionId: String, sessionDurationSec: Int, postIds: List<Int>?) {
        callOk {
            client.post("$base/reklama/launch/end") {
                jsonBody {
                    put("session_id", sessionId); put("session_duration_sec", sessionDurationSec)
                    if (postIds != null) putJsonArray("post_ids") { postIds.forEach { add(it) } }
                }
            }
        }
    }

    /** `GET B/reklama/ads?device_type&user_id` → [ReklamaForPlayerResponse] (`ads`, else the single `ad`). */
    suspend fun getReklamaForPlayer(deviceType: String, userId: Long): ResultModel<List<ReklamaAd>> =
        call<ReklamaForPlayerResponse> {
            client.get("$base/reklama/ads") { parameter("device_type", deviceType); parameter("user_id", userId) }
        }.mapData { r -> r.ads.ifEmpty { listOfNotNull(r.ad) }.map { it.toReklamaAd() } }

    /**
     * `POST B/reklama/stats/events` {campaign_id, event, watched_sec, skipped_sec, completed, user_id,
     * device_type}.
     */
    suspend fun sendReklamaStats(
        campaignId: Int,
        event: String,
        watchedSec: Int?,
        skippedSec: Int?,
        completed: Int,
        userId: Long?,
        deviceType: String,
    ) {
        callOk {
            client.post("$base/reklama/stats/events") {
                jsonBody {
                    put("campaign_id", campaignId); put("event", event); put("watched_sec", watchedSec)
                    put("skipped_sec", skippedSec); put("completed", completed); put("user_id", userId)
                    put("device_type", deviceType)
                }
            }
        }
    }

    /** `GET B/reklama/campaigns?archived=0|1` → [ReklamaCampaignsResponse]. */
    suspend fun getReklamaCampaigns(archived: Boolean): ResultModel<List<ReklamaCampaign>> =
        call<ReklamaCampaignsResponse> {
            client.get("$base/reklama/campaigns") { parameter("archived", if (archived) 1 else 0) }
        }.mapData { r -> r.campaigns.map { it.toReklamaCampaign() } }

    /**
     * `POST B/reklama/campaigns` {name, type, skip_after_sec, video_url, weight, target_type,
     * start_date, end_date} → [CreateCampaignResponse]; the result is (id, slug).
     */
    suspend fun createReklamaCampaign(
        name: String,
        type: String,
        skipAfterSec: Int,
        videoUrl: String?,
        weight: Int,
        targetType: String,
        startDate: String?,
        endDate: String?,
    ): ResultModel<Pair<Int, String>> = call<CreateCampaignResponse> {
        client.post("$base/reklama/campaigns") {
            jsonBody {
                put("name", name); put("type", type); put("skip_after_sec", skipAfterSec); put("video_url", videoUrl)
                put("weight", weight); put("target_type", targetType); put("start_date", startDate)
                put("end_date", endDate)
            }
        }
    }.mapData { it.id to it.slug }

    /** `POST B/reklama/campaigns/{id}` with only the non-null fields of those of create, plus active, archived. */
    suspend fun updateReklamaCampaign(
        id: Int,
        name: String?,
        type: String?,
        skipAfterSec: Int?,
        active: Int?,
        archived: Int?,
        videoUrl: String?,
        weight: Int?,
        targetType: String?,
        startDate: String?,
        endDate: String?,
    ): ResultModel<Boolean> = callOk {
        client.post("$base/reklama/campaigns/$id") {
            jsonBody {
                name?.let { put("name", it) }; type?.let { put("type", it) }
                skipAfterSec?.let { put("skip_after_sec", it) }; active?.let { put("active", it) }
                archived?.let { put("archived", it) }; videoUrl?.let { put("video_url", it) }
                weight?.let { put("weight", it) }; targetType?.let { put("target_type", it) }
                startDate?.let { put("start_date", it) }; endDate?.let { put("end_date", it) }
            }
        }
    }

    /** `DELETE B/reklama/campaigns/{id}`. */
    suspend fun deleteReklamaCampaign(id: Int): ResultModel<Boolean> = callOk {
        client.delete("$base/reklama/campaigns/$id")
    }

    /**
     * `POST B/reklama/campaigns/{id}/files`, multipart/form-data: `file_type` (video, banner,
     * banner_landscape, banner_portrait) and `file` (the bytes, with the file name).
     */
    suspend fun uploadReklamaFile(campaignId: Int, fileType: String, fileBytes: ByteArray, fileName: String): ResultModel<Boolean> =
        callOk {
            client.submitFormWithBinaryData(
                url = "$base/reklama/campaigns/$campaignId/files",
                formData = formData {
                    append("file_type", fileType)
                    append("file", fileBytes, Headers.build {
                        append(HttpHeaders.ContentType, ContentType.Application.OctetStream.toString())
                        append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                    })
                },
            )
        }

    /** `GET B/reklama/stats?campaign_id&period` → [ReklamaStatsFullResponse] (stats and summary). */
    suspend fun getReklamaStats(
        campaignId: Int?,
        period: String?,
    ): ResultModel<Pair<List<ReklamaCampaignStats>, ReklamaStatsSummary?>> = call<ReklamaStatsFullResponse> {
        client.get("$base/reklama/stats") { parameter("campaign_id", campaignId); parameter("period", period) }
    }.mapData { r ->
        r.stats.map { it.toReklamaCampaignStats() } to r.summary?.let {
            ReklamaStatsSummary(totalViews = it.totalViews, totalClicks = it.totalClicks, totalCtr = it.totalCtr)
        }
    }

    /** `GET B/reklama/stats/timeseries?campaign_id&period&granularity` → [ReklamaTimeSeriesResponse]. */
    suspend fun getReklamaTimeSeries(
        campaignId: Int?,
        period: String,
        granularity: String,
    ): ResultModel<List<ReklamaTimeSeriesPoint>> = call<ReklamaTimeSeriesResponse> {
        client.get("$base/reklama/stats/timeseries") {
            parameter("campaign_id", campaignId); parameter("period", period); parameter("granularity", granularity)
        }
    }.mapData { r -> r.timeseries.map { ReklamaTimeSeriesPoint(date = it.date, views = it.views, clicks = it.clicks) } }

    /** The address of `GET B/reklama/stats/export?period=` (CSV), for a browser; no request is made here. */
    fun getStatsExportUrl(period: String?): String =
        "$base/reklama/stats/export" + (period?.let { "?period=" + it.encodeURLParameter() } ?: "")

    /** `GET B/reklama/campaigns/{id}/preview` → [ReklamaAdResponse]. */
    suspend fun getReklamaPreview(campaignId: Int): ResultModel<ReklamaAd> =
        call<ReklamaAdResponse> { client.get("$base/reklama/campaigns/$campaignId/preview") }.mapData { it.toReklamaAd() }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun io.ktor.client.request.HttpRequestBuilder.jsonBody(build: JsonObjectBuilder.() -> Unit) {
        contentType(ContentType.Application.Json)
        setBody(buildJsonObject(build))
    }

    /** Sends, then decodes a 2xx body as [T]; anything else is a failure with the server's text. */
    private suspend inline fun <reified T> call(send: () -> HttpResponse): ResultModel<T> = try {
        val response = send()
        if (response.status.isSuccess()) ResultModel.success(response.body<T>())
        else ResultModel.failure(message = errorText(response))
    } catch (e: Exception) {
        ResultModel.failure(message = e.message ?: UNREACHABLE)
    }

    /** Like [call] for answers whose body is not needed: success(true) on 2xx. */
    private suspend inline fun callOk(send: () -> HttpResponse): ResultModel<Boolean> = try {
        val response = send()
        if (response.status.isSuccess()) ResultModel.success(true)
        else ResultModel.failure(message = errorText(response))
    } catch (e: Exception) {
        ResultModel.failure(message = e.message ?: UNREACHABLE)
    }

    private suspend fun errorText(response: HttpResponse): String {
        val text = runCatching { response.bodyAsText() }.getOrNull().orEmpty()
        return runCatching { errorJson.decodeFromString(ErrorResponse.serializer(), text).displayMessage }
            .getOrNull() ?: "HTTP ${response.status.value}"
    }

    private companion object {
        const val UNREACHABLE = "Сервер недоступен"
        const val NOT_FOUND = "Не найдено"
        val errorJson = Json { ignoreUnknownKeys = true }
    }
}

/** The data of a successful result, transformed; any other result becomes a failure with its message. */
internal inline fun <T, R> ResultModel<T>.mapData(transform: (T) -> R): ResultModel<R> {
    val value = data
    return if (status == ResultModel.Status.SUCCESS && value != null) ResultModel.success(transform(value))
    else ResultModel.failure(message = message)
}

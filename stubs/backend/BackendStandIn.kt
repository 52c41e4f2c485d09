/*
 * Stand-in for the app's backend, for the tests and the start command (compiled with the tests,
 * not part of the app). It serves on 127.0.0.1 every path that the app's ApiRemoteSource and
 * TmdbRemoteSource call, and computes each answer from the request and its state: the movies and
 * series of movies.json (see Catalog), and in memory the users, favourites, "you watch" lists,
 * ratings and comments, chat, watch rooms, content requests, app config, push tokens, launch
 * sessions, stats events and ad campaigns with their stats and files. The third-party
 * player-metadata API (the app's Alloha* responses) has its own small server beside it.
 */
package com.example.stubs.backend

import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class BackendStandIn private constructor() {

    private val catalog = Catalog.load()
    private val lock = Any()
    private val http = LocalHttp { req -> synchronized(lock) { route(req) } }
    private val allohaHttp = LocalHttp { req -> alloha(req) }

    /** The backend's base address (scheme, host and port, no trailing slash). */
    val url: String get() = http.url

    /** The address of the third-party player-metadata stand-in. */
    val allohaUrl: String get() = allohaHttp.url

    fun stop() {
        http.stop()
        allohaHttp.stop()
    }

    // ── State ────────────────────────────────────────────────────────────────

    private class User(
        val id: Long, val name: String, val password: String, val email: String, val group: Int, val regDate: Long,
        val favorites: MutableList<String> = mutableListOf(), val youWatch: MutableList<String> = mutableListOf(),
    )

    private class Rating(val postId: Long, val userId: Long, var rating: Int, var review: String, var updatedAt: String)
    private class Member(val userId: Long, val name: String, var lastSeen: String)
    private class Reaction(val id: Int, val userId: Long, val emoji: String, val createdAt: String)
    private class Room(
        val id: Int, val code: String, val movieId: Long, val title: String, val poster: String, var hostId: Long,
        var status: String = "waiting", var countdownEndsAt: Instant? = null, val members: MutableList<Member> = mutableListOf(),
        val reactions: MutableList<Reaction> = mutableListOf(), var playbackSeq: Int = 0,
        var playbackUserId: Long? = null, var playbackAction: String? = null,
    )
    private class ContentRequest(
        val id: Int, val userId: Int, val type: String, val title: String, val year: String?, val comment: String?,
        val createdAt: String, var status: String = "new", var count: Int = 1,
    )
    private class Campaign(val id: Int, val slug: String, val fields: MutableMap<String, Any?>)

    /** A recorded write: what was sent, and when. */
    class Event(val params: Map<String, String>, val at: Instant = Instant.now())

    private val users = mutableListOf<User>()
    private val ratings = mutableListOf<Rating>()
    private val chat = mutableListOf<JsonObject>()
    private val rooms = mutableMapOf<String, Room>()
    private val requests = mutableListOf<ContentRequest>()
    private val campaigns = mutableListOf<Campaign>()
    private val files = mutableMapOf<String, ByteArray>()

    /** Push tokens and the user each was registered for. */
    val pushTokens: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()

    /** Stats events as sent (`event_type`, `registered`). */
    val statsEvents: MutableList<Event> = CopyOnWriteArrayList()

    /** Ad stats events as sent (`campaign_id`, `event`, `watched_sec`, ...). */
    val adStats: MutableList<Event> = CopyOnWriteArrayList()

    /** App launches and session ends as sent. */
    val launches: MutableList<Event> = CopyOnWriteArrayList()
    val sessionEnds: MutableList<Event> = CopyOnWriteArrayList()

    /** Tracking (impression and click) URLs that were fired at this server. */
    val trackingHits: MutableList<String> = CopyOnWriteArrayList()

    /** The app config it serves. */
    @Volatile var minVersion = "0.0.1"
    @Volatile var latestVersion = "0.1.3"
    @Volatile var forceUpdate = false

    /** Adds a user as registration would; group 0 is the group of a new registration (4). Returns its id. */
    fun createUser(name: String, password: String, group: Int = 0): Long = synchronized(lock) {
        addUser(name, password, "$name@example.com", if (group == 0) 4 else group).id
    }

    /**
     * Adds an active ad campaign of [type] ("video", "vast", "url") as the ad cabinet would, its video
     * at [videoUrl] or else a file on this server; returns its id.
     */
    fun createCampaign(name: String, type: String = "video", videoUrl: String? = null, targetType: String = "all"): Int =
        synchronized(lock) {
            addCampaign(mapOf("name" to name, "type" to type, "target_type" to targetType)).also {
                it.fields["external_video_url"] = videoUrl ?: "$url/media/ads/${it.slug}.mp4"
            }.id
        }

    /** Opens a watch room for [movieId] hosted by [userId], as the app would; returns its code. */
    fun createRoom(userId: Long, movieId: Long, displayName: String): String = synchronized(lock) {
        val res = createRoom(Req("POST", "/rooms", emptyMap(),
            obj("user_id" to userId, "movie_id" to movieId, "display_name" to displayName).toString().toByteArray(), "application/json"))
        (res.json as JsonObject)["room_code"].toString().trim('"')
    }

    /** Joins [userId] to the room [code], as the app would; false when there is no such open room. */
    fun joinRoom(code: String, userId: Long, displayName: String): Boolean = synchronized(lock) {
        room(Req("POST", "/rooms/$code/join", emptyMap(),
            obj("user_id" to userId, "display_name" to displayName).toString().toByteArray(), "application/json"),
            code.uppercase(), "join").status == 200
    }

    /** Runs [block] while the stand-in answers nothing, as over a slow network: requests wait until it ends. */
    fun <T> holding(block: () -> T): T = synchronized(lock, block)

    /** The room [code] as the app receives it (members, status, playback_seq, ...), or null. */
    fun room(code: String): JsonObject? = synchronized(lock) { rooms[code.uppercase()]?.apply { tick() }?.json() }

    private fun addUser(name: String, password: String, email: String, group: Int): User =
        User(users.size + 1L, name, password, email, group, Instant.now().epochSecond).also { users += it }

    // ── Routing ──────────────────────────────────────────────────────────────

    private fun route(r: Req): Res {
        val s = r.path.trim('/').split('/').filter { it.isNotEmpty() }
        fun at(method: String, vararg pattern: String): Boolean =
            r.method == method && s.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == s[it] }
        val n = s.getOrNull(1)?.toLongOrNull() ?: 0L
        return when {
            at("POST", "auth", "login") -> login(r)
            at("POST", "auth", "register") -> register(r)
            at("GET", "users", "*") -> user(s[1])?.let { ok(it.json()) } ?: fail(404, "Пользователь не найден")
            s.size in 3..4 && s[0] == "users" && s[2] in setOf("favorites", "you-watch") -> userList(r, s)
            at("GET", "movies") -> movies(r)
            at("GET", "movies", "by-tmdb") -> ok(toJson(r.list("ids").mapNotNull { catalog.byTmdb(it) }.map { it.toJson(url) }))
            at("GET", "movies", "recommendations") -> recommendations(r)
            at("GET", "movies", "suggest") -> ok(obj("items" to catalog.suggestions(r.param("field").orEmpty(), r.param("q").orEmpty())))
            at("GET", "movies", "*", "comments") -> comments(r, n)
            at("GET", "movies", "*", "rating") -> ok(rating(n, r.long("user_id") ?: 0))
            at("POST", "movies", "*", "rating") -> rate(r, n)
            at("GET", "tmdb", "trending") -> trending()
            at("GET", "player", "meta") -> catalog.byToken(r.param("token")).let { m ->
                if (m == null) Res(404, catalog.playerMeta(null)) else ok(catalog.playerMeta(m))
            }
            at("GET", "player", "stream") -> stream(r)
            at("GET", "chat", "messages") -> chatMessages(r)
            at("POST", "chat", "messages") -> sendChat(r)
            at("POST", "rooms") -> createRoom(r)
            s.size == 3 && s[0] == "rooms" -> room(r, s[1].uppercase(), s[2])
            at("POST", "content-requests") -> submitRequest(r)
            at("GET", "content-requests") -> ok(obj("requests" to requests.sortedByDescending { it.id }.map { it.json() }))
            at("POST", "content-requests", "*", "status") -> setRequestStatus(r, s[1].toIntOrNull())
            at("GET", "config") -> ok(obj("min_version" to minVersion, "latest_version" to latestVersion, "force_update" to forceUpdate,
                "update_url" to "$url/app/HDSpinTV.apk", "changelog" to "Версия $latestVersion"))
            at("GET", "admin", "stats") -> ok(adminStats(r.param("period")))
            at("POST", "stats", "events") -> record(statsEvents, r, "event_type")
            at("POST", "push", "tokens") -> r.param("token")?.takeIf { it.isNotBlank() }
                ?.let { pushTokens[it] = r.long("user_id") ?: 0; ok(obj("ok" to true)) } ?: fail(400, "token required")
            at("POST", "push", "tokens", "unregister") -> r.param("token")
                ?.let { if (pushTokens.remove(it) != null) ok(obj("ok" to true)) else fail(404, "Токен не найден") } ?: fail(400, "token required")
            s.firstOrNull() == "reklama" -> reklama(r, s)
            r.method == "GET" && s.firstOrNull() == "uploads" -> upload(s)
            // A film's or an episode's media (media/{token}/{translation}/{part}/{quality}.mp4) lasts its duration_ms.
            r.method == "GET" && s.size == 5 && s[0] == "media" && s[3] != "trailer" && s[4].endsWith(".mp4") &&
                catalog.byToken(s[1]) != null ->
                Res(200, bytes = Catalog.filmMp4(catalog.byToken(s[1])!!.xFields["duration_ms"]!!.toLong()), type = "video/mp4")
            r.method == "GET" && s.firstOrNull() == "media" -> Res(200, bytes = ByteArray(16), type = "application/octet-stream")
            r.method == "GET" && (s.firstOrNull() == "player" || s.firstOrNull() == "app") ->
                Res(200, bytes = "<html><body>player</body></html>".toByteArray(), type = "text/html; charset=utf-8")
            else -> fail(404, "Нет такого адреса: ${r.method} ${r.path}")
        }
    }

    // ── Users, favourites, "you watch" ───────────────────────────────────────

    private fun User.json() = obj(
        "user_id" to id, "name" to name, "email" to email, "foto" to null, "fullname" to name, "info" to null,
        "reg_date" to regDate.toString(), "user_group" to group, "favorites" to favorites, "you_watch" to youWatch,
    )

    private fun user(id: String?) = users.firstOrNull { it.id.toString() == id }

    // Refusals are 403, not 401: the JVM's HttpURLConnection (the app's HTTP under Robolectric) drops
    // the body of a 401 to a streamed POST, and with it the error text.
    private fun login(r: Req): Res {
        val name = r.param("name").orEmpty().trim()
        val u = users.firstOrNull { it.name.equals(name, true) } ?: return fail(403, "Пользователь не найден")
        return if (u.password == r.param("password")) ok(u.json()) else fail(403, "Неверный пароль")
    }

    private fun register(r: Req): Res {
        val name = r.param("name").orEmpty().trim()
        val password = r.param("password").orEmpty()
        val email = r.param("email").orEmpty().trim()
        return when {
            name.isEmpty() || password.isEmpty() || email.isEmpty() -> fail(400, "Заполните все поля")
            !email.contains('@') -> fail(400, "Неверный e-mail")
            users.any { it.name.equals(name, true) } -> fail(409, "Имя уже занято")
            users.any { it.email.equals(email, true) } -> fail(409, "E-mail уже занят")
            else -> ok(addUser(name, password, email, 4).json())
        }
    }

    /** POST users/{id}/{list} {movie_id}, DELETE users/{id}/{list}[/{movieId}]: newest first. */
    private fun userList(r: Req, s: List<String>): Res {
        val u = user(s[1]) ?: return fail(404, "Пользователь не найден")
        val list = if (s[2] == "favorites") u.favorites else u.youWatch
        when {
            r.method == "POST" && s.size == 3 -> {
                val id = r.param("movie_id")?.trim() ?: return fail(400, "movie_id required")
                if (catalog.byId(id) == null) return fail(404, "Фильм не найден")
                list.remove(id); list.add(0, id)
            }
            r.method == "DELETE" && s.size == 4 -> if (!list.remove(s[3])) return fail(404, "Нет в списке")
            r.method == "DELETE" && s.size == 3 -> list.clear()
            else -> return fail(405, "Метод не поддерживается")
        }
        return ok(u.json())
    }

    // ── Movies ───────────────────────────────────────────────────────────────

    private val listKeys = setOf("id", "ids", "title", "titleSearch", "actors", "directors", "country", "yearFrom", "yearTo",
        "kpFrom", "kpTo", "genre", "category", "orderby", "sort")

    private fun movies(r: Req): Res {
        val limit = r.int("limit") ?: 20
        val offset = r.int("offset") ?: 0
        val params = listKeys.mapNotNull { k -> r.param(k)?.let { k to it } }.toMap()
        return ok(toJson(catalog.query(params, limit, offset).map { it.toJson(url) }))
    }

    private fun recommendations(r: Req): Res {
        val id = r.long("movie_id") ?: 0
        val seed = catalog.byId(id.toString())
        val genres = r.list("genre") + r.list("profile_genres") + r.list("fav_genres") +
            (seed?.list("genres") ?: emptyList())
        val list = catalog.recommendations(id, genres,
            r.list("profile_countries") + r.list("fav_countries") + (seed?.list("countries") ?: emptyList()),
            r.list("fav_directors") + (seed?.list("directors") ?: emptyList()), r.int("limit") ?: 10)
        return ok(toJson(list.map { it.toJson(url) }))
    }

    private fun trending(): Res = ok(obj("results" to catalog.movies.filter { it.approve == 1 }
        .sortedByDescending { it.rating ?: 0.0 }
        .map { mapOf("id" to it.xFields["tmdb_id"]!!.toInt(), "title" to it.title, "vote_average" to (it.rating ?: 0.0)) }))

    private fun comments(r: Req, postId: Long): Res {
        val all = ratings.filter { it.postId == postId && it.review.isNotBlank() }.sortedByDescending { it.updatedAt }
        val items = all.drop(r.int("offset") ?: 0).take(r.int("limit") ?: 20).map {
            mapOf("user_id" to it.userId, "user_name" to (user(it.userId.toString())?.name ?: ""), "rating" to it.rating,
                "review" to it.review, "updated_at" to it.updatedAt)
        }
        return ok(obj("post_id" to postId, "total" to all.size, "items" to items))
    }

    private fun rating(postId: Long, userId: Long): JsonObject {
        val all = ratings.filter { it.postId == postId }
        val mine = all.firstOrNull { it.userId == userId && userId != 0L }
        return obj("post_id" to postId, "avg_rating" to if (all.isEmpty()) 0.0 else all.map { it.rating }.average(),
            "count" to all.size, "user_rating" to (mine?.rating ?: 0), "user_review" to (mine?.review ?: ""))
    }

    private fun rate(r: Req, postId: Long): Res {
        val userId = r.long("user_id") ?: 0
        val value = r.int("rating") ?: 0
        if (user(userId.toString()) == null) return fail(403, "Войдите, чтобы оценить")
        if (value !in 1..10) return fail(400, "Оценка от 1 до 10")
        if (catalog.byId(postId.toString()) == null) return fail(404, "Фильм не найден")
        val existing = ratings.firstOrNull { it.postId == postId && it.userId == userId }
        if (existing != null) {
            existing.rating = value; existing.review = r.param("review").orEmpty(); existing.updatedAt = now()
        } else ratings += Rating(postId, userId, value, r.param("review").orEmpty(), now())
        return ok(rating(postId, userId))
    }

    private fun stream(r: Req): Res {
        val m = catalog.byToken(r.param("token")) ?: return Res(404, obj("status" to "error", "message" to "Фильм не найден"))
        val answer = catalog.playerStream(url, m, r.int("translation_id") ?: 0, r.int("season") ?: 0, r.int("episode") ?: 0,
            r.param("trailer") == "1")
        return if (answer["status"].toString().contains("success")) ok(answer) else Res(404, answer)
    }

    // ── Chat ─────────────────────────────────────────────────────────────────

    private fun chatMessages(r: Req): Res {
        val since = r.int("since_id") ?: 0
        val limit = r.int("limit") ?: 50
        val newer = chat.filter { (it["id"].toString().toInt()) > since }
        return ok(obj("messages" to newer.takeLast(limit.coerceAtLeast(0))))
    }

    private fun sendChat(r: Req): Res {
        val message = r.param("message").orEmpty().trim()
        val userId = r.long("user_id") ?: 0
        if (message.isEmpty()) return fail(400, "Пустое сообщение")
        if (user(userId.toString()) == null) return fail(403, "Войдите, чтобы писать в чат")
        val replyTo = r.int("reply_to_id")
        val reply = replyTo?.let { id -> chat.firstOrNull { it["id"].toString() == id.toString() } }
        chat += obj(
            "id" to chat.size + 1, "user_id" to userId, "display_name" to r.param("display_name").orEmpty(),
            "user_group" to (r.int("user_group") ?: 4), "message" to message, "created_at" to now(),
            "movie_id" to r.long("movie_id"), "movie_title" to r.param("movie_title"), "movie_poster" to r.param("movie_poster"),
            "reply_to_id" to replyTo,
            "reply" to reply?.let { mapOf("id" to it["id"], "display_name" to it["display_name"], "message" to it["message"], "movie_title" to it["movie_title"]) },
        )
        return ok(chat.last())
    }

    // ── Watch rooms ──────────────────────────────────────────────────────────

    private fun Room.tick() {
        val ends = countdownEndsAt
        if (status == "countdown" && ends != null && !Instant.now().isBefore(ends)) status = "watching"
    }

    private fun Room.json() = obj(
        "room_id" to id, "room_code" to code, "movie_id" to movieId, "movie_title" to title, "movie_poster" to poster,
        "host_user_id" to hostId, "status" to status, "countdown_ends_at" to countdownEndsAt?.let(::iso),
        "members" to members.map { it.json() }, "playback_seq" to playbackSeq,
    )

    private fun Member.json() = mapOf("user_id" to userId, "display_name" to name, "last_seen" to lastSeen)

    private fun createRoom(r: Req): Res {
        val userId = r.long("user_id") ?: 0
        if (userId <= 0) return fail(403, "Войдите, чтобы создать комнату")
        val movieId = r.long("movie_id") ?: return fail(400, "movie_id required")
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do { code = (1..6).map { alphabet.random() }.joinToString("") } while (code in rooms)
        val room = Room(rooms.size + 1, code, movieId, r.param("movie_title").orEmpty(), r.param("movie_poster").orEmpty(), userId)
        room.members += Member(userId, r.param("display_name").orEmpty(), now())
        rooms[code] = room
        return ok(room.json())
    }

    private fun room(r: Req, code: String, action: String): Res {
        val room = rooms[code] ?: return fail(404, "Комната не найдена")
        room.tick()
        val userId = r.long("user_id") ?: 0
        val member = room.members.firstOrNull { it.userId == userId }
        fun inRoom(block: () -> Res) = if (member == null) fail(403, "Вы не в комнате") else block()
        return when {
            r.method == "POST" && action == "join" -> {
                if (room.status == "ended") return fail(410, "Комната закрыта")
                if (userId <= 0) return fail(403, "Войдите, чтобы войти в комнату")
                if (member == null) room.members += Member(userId, r.param("display_name").orEmpty(), now()) else member.lastSeen = now()
                ok(room.json())
            }
            r.method == "POST" && action == "leave" -> inRoom {
                room.members.remove(member)
                if (userId == room.hostId) {
                    if (room.members.isEmpty()) room.status = "ended" else room.hostId = room.members.first().userId
                }
                ok(obj("ok" to true))
            }
            r.method == "GET" && action == "status" -> inRoom {
                member!!.lastSeen = now()
                val since = r.int("since_reaction_id") ?: 0
                ok(obj("status" to room.status, "host_user_id" to room.hostId, "countdown_ends_at" to room.countdownEndsAt?.let(::iso),
                    "members" to room.members.map { it.json() },
                    "new_reactions" to room.reactions.filter { it.id > since }.map {
                        mapOf("id" to it.id, "user_id" to it.userId, "emoji" to it.emoji, "created_at" to it.createdAt)
                    },
                    "last_reaction_id" to (room.reactions.lastOrNull()?.id ?: 0), "playback_seq" to room.playbackSeq,
                    "playback_user_id" to room.playbackUserId, "playback_action" to room.playbackAction))
            }
            r.method == "POST" && action == "reactions" -> inRoom {
                val emoji = r.param("emoji").orEmpty()
                if (emoji.isBlank()) return@inRoom fail(400, "emoji required")
                room.reactions += Reaction(room.reactions.size + 1, userId, emoji, now())
                ok(obj("ok" to true))
            }
            r.method == "POST" && action == "countdown" -> inRoom {
                if (userId != room.hostId) return@inRoom fail(403, "Только хозяин комнаты может начать")
                if (room.status != "waiting") return@inRoom fail(409, "Просмотр уже начат")
                room.status = "countdown"
                room.countdownEndsAt = Instant.now().plusSeconds(5).truncatedTo(ChronoUnit.SECONDS)
                ok(obj("ok" to true, "countdown_ends_at" to iso(room.countdownEndsAt!!)))
            }
            r.method == "POST" && action == "playback" -> inRoom {
                val a = r.param("action")
                if (a != "play" && a != "pause") return@inRoom fail(400, "action is play or pause")
                room.playbackSeq++; room.playbackUserId = userId; room.playbackAction = a
                if (a == "play" && room.status != "ended") { room.status = "watching"; room.countdownEndsAt = null }
                ok(room.json())
            }
            else -> fail(404, "Нет такого действия")
        }
    }

    // ── Content requests ─────────────────────────────────────────────────────

    private fun ContentRequest.json() = obj("id" to id, "user_id" to userId, "content_type" to type, "title" to title,
        "year" to year, "comment" to comment, "created_at" to createdAt, "status" to status, "request_count" to count)

    private val contentTypes = setOf("movie", "serial", "anime", "cartoon", "cartoon_serial", "anime_serial")

    /** A repeated request for the same title and type counts up the first one. */
    private fun submitRequest(r: Req): Res {
        val title = r.param("title").orEmpty().trim()
        val type = r.param("content_type").orEmpty()
        if (title.isEmpty()) return fail(400, "Укажите название")
        if (type !in contentTypes) return fail(400, "Неизвестный тип")
        val same = requests.firstOrNull { it.title.equals(title, true) && it.type == type && it.status == "new" }
        if (same != null) same.count++
        else requests += ContentRequest(requests.size + 1, r.int("user_id") ?: 0, type, title,
            r.param("year")?.takeIf { it.isNotBlank() }, r.param("comment")?.takeIf { it.isNotBlank() }, now())
        return ok(obj("ok" to true))
    }

    private fun setRequestStatus(r: Req, id: Int?): Res {
        val req = requests.firstOrNull { it.id == id } ?: return fail(404, "Заявка не найдена")
        req.status = r.param("status")?.takeIf { it.isNotBlank() } ?: return fail(400, "status required")
        return ok(req.json())
    }

    // ── Stats ────────────────────────────────────────────────────────────────

    private fun record(into: MutableList<Event>, r: Req, required: String): Res {
        if (r.param(required).isNullOrBlank()) return fail(400, "$required required")
        into += Event(r.allParams())
        return ok(obj("ok" to true))
    }

    private fun since(period: String?): Instant = when (period) {
        "day" -> Instant.now().minus(1, ChronoUnit.DAYS)
        "week" -> Instant.now().minus(7, ChronoUnit.DAYS)
        "month" -> Instant.now().minus(30, ChronoUnit.DAYS)
        else -> Instant.EPOCH
    }

    private fun adminStats(period: String?): JsonObject {
        val from = since(period)
        val events = statsEvents.filter { !it.at.isBefore(from) }
        fun count(type: String, registered: Boolean) =
            events.count { it.params["event_type"] == type && (it.params["registered"] == "true") == registered }
        return obj(
            "app_opens_registered" to count("app_open", true), "app_opens_guest" to count("app_open", false),
            "card_views_registered" to count("card_view", true), "card_views_guest" to count("card_view", false),
            "player_starts_registered" to count("player_start", true), "player_starts_guest" to count("player_start", false),
            "registrations" to users.count { !Instant.ofEpochSecond(it.regDate).isBefore(from) },
        )
    }

    // ── Ads (reklama) and launch sessions ────────────────────────────────────

    private fun addCampaign(f: Map<String, Any?>): Campaign {
        val id = (campaigns.maxOfOrNull { it.id } ?: 0) + 1
        val slug = "c$id-" + f["name"].toString().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "ad" }
        val fields = mutableMapOf<String, Any?>("name" to f["name"], "type" to (f["type"] ?: "video"), "skip_after_sec" to (f["skip_after_sec"] ?: 15),
            "external_video_url" to f["video_url"], "weight" to (f["weight"] ?: 1), "target_type" to (f["target_type"] ?: "all"),
            "active" to 1, "archived" to 0, "start_date" to f["start_date"], "end_date" to f["end_date"], "created_at" to now())
        return Campaign(id, slug, fields).also { campaigns += it }
    }

    private fun Campaign.path(kind: String): String? = fields[kind + "_path"] as String?
    private fun Campaign.fileUrl(kind: String): String? = path(kind)?.let { "$url/uploads/$it" }
    private fun Campaign.videoUrl(): String? = fileUrl("video") ?: fields["external_video_url"] as String?

    private fun Campaign.json() = obj(
        "id" to id, "name" to fields["name"], "slug" to slug, "type" to fields["type"], "video_path" to path("video"),
        "banner_path" to path("banner"), "banner_portrait_path" to path("banner_portrait"), "banner_landscape_path" to path("banner_landscape"),
        "video_url" to videoUrl(), "banner_url" to fileUrl("banner"), "banner_url_portrait" to fileUrl("banner_portrait"),
        "banner_url_landscape" to fileUrl("banner_landscape"), "external_video_url" to fields["external_video_url"],
        "skip_after_sec" to fields["skip_after_sec"], "weight" to fields["weight"], "target_type" to fields["target_type"],
        "active" to fields["active"], "archived" to fields["archived"], "start_date" to fields["start_date"],
        "end_date" to fields["end_date"], "created_at" to fields["created_at"],
    )

    private fun Campaign.ad() = obj(
        "id" to id, "type" to fields["type"], "video_url" to videoUrl(), "is_vast_ad_tag" to (fields["type"] == "vast"),
        "banner_url" to fileUrl("banner"), "banner_url_portrait" to fileUrl("banner_portrait"),
        "banner_url_landscape" to fileUrl("banner_landscape"), "skip_after_sec" to fields["skip_after_sec"],
        "impression_urls" to listOf("$url/reklama/track/impression?campaign_id=$id"),
        "click_url" to "$url/reklama/track/click?campaign_id=$id",
    )

    /** Active, not archived, within its dates, aimed at all or this device type (a tablet counts as a phone). */
    private fun Campaign.runsFor(deviceType: String?): Boolean {
        val today = LocalDate.now().toString()
        val target = fields["target_type"] as String? ?: "all"
        val device = if (deviceType == "tablet") "phone" else deviceType
        return fields["active"] == 1 && fields["archived"] == 0 &&
            (fields["start_date"] as String?).let { it.isNullOrBlank() || it.take(10) <= today } &&
            (fields["end_date"] as String?).let { it.isNullOrBlank() || it.take(10) >= today } &&
            (target == "all" || target == device) && videoUrl() != null
    }

    private fun reklama(r: Req, s: List<String>): Res {
        fun at(method: String, vararg pattern: String): Boolean =
            r.method == method && s.size == pattern.size + 1 && pattern.indices.all { pattern[it] == "*" || pattern[it] == s[it + 1] }
        val campaign = s.getOrNull(2)?.toIntOrNull()?.let { id -> campaigns.firstOrNull { it.id == id } }
        return when {
            at("POST", "launch") -> {
                if (r.param("device_type").isNullOrBlank()) return fail(400, "device_type required")
                val sessionId = r.param("session_id")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                launches += Event(r.allParams() + ("session_id" to sessionId))
                ok(obj("session_id" to sessionId))
            }
            at("POST", "launch", "end") -> {
                val id = r.param("session_id")
                if (launches.none { it.params["session_id"] == id }) return fail(404, "Сессия не найдена")
                sessionEnds += Event(r.allParams()); ok(obj("ok" to true))
            }
            at("GET", "ads") -> {
                val device = r.param("device_type")
                val running = campaigns.filter { it.runsFor(device) }.sortedByDescending { (it.fields["weight"] as Int) }
                ok(obj("ad" to running.firstOrNull()?.ad(), "ads" to running.map { it.ad() }))
            }
            at("GET", "track", "*") -> { trackingHits += "${r.path}?campaign_id=${r.param("campaign_id")}"; Res(204) }
            at("POST", "stats", "events") -> {
                val id = r.int("campaign_id")
                if (campaigns.none { it.id == id }) return fail(404, "Кампания не найдена")
                record(adStats, r, "event")
            }
            at("GET", "campaigns") -> ok(obj("campaigns" to campaigns
                .filter { (it.fields["archived"] == 1) == (r.param("archived") == "1") }.map { it.json() }))
            at("POST", "campaigns") -> {
                val name = r.param("name").orEmpty().trim()
                if (name.isEmpty()) return fail(400, "Укажите название")
                val c = addCampaign(mapOf("name" to name, "type" to r.param("type"), "skip_after_sec" to r.int("skip_after_sec"),
                    "video_url" to r.param("video_url")?.takeIf { it.isNotBlank() }, "weight" to r.int("weight"),
                    "target_type" to r.param("target_type"), "start_date" to r.param("start_date"), "end_date" to r.param("end_date")))
                ok(obj("id" to c.id, "slug" to c.slug, "folder" to "reklama/${c.slug}"))
            }
            at("POST", "campaigns", "*") -> {
                val c = campaign ?: return fail(404, "Кампания не найдена")
                for (k in listOf("name", "type", "target_type", "start_date", "end_date")) r.param(k)?.let { c.fields[k] = it }
                for (k in listOf("skip_after_sec", "active", "archived", "weight")) r.int(k)?.let { c.fields[k] = it }
                r.param("video_url")?.let { c.fields["external_video_url"] = it.ifBlank { null } }
                ok(c.json())
            }
            at("DELETE", "campaigns", "*") -> {
                val c = campaign ?: return fail(404, "Кампания не найдена")
                campaigns.remove(c); files.keys.removeAll { it.startsWith("reklama/${c.slug}/") }
                ok(obj("ok" to true))
            }
            at("POST", "campaigns", "*", "files") -> {
                val c = campaign ?: return fail(404, "Кампания не найдена")
                val kind = r.param("file_type").orEmpty()
                if (kind !in setOf("video", "banner", "banner_landscape", "banner_portrait")) return fail(400, "Неизвестный тип файла")
                val file = r.file("file") ?: return fail(400, "Нет файла")
                val name = file.fileName?.substringAfterLast('/')?.ifBlank { null } ?: kind
                val path = "reklama/${c.slug}/$kind-$name"
                files[path] = file.bytes
                c.fields[kind + "_path"] = path
                ok(c.json())
            }
            at("GET", "campaigns", "*", "preview") -> campaign?.let { ok(it.ad()) } ?: fail(404, "Кампания не найдена")
            at("GET", "stats") -> ok(stats(r.int("campaign_id"), r.param("period")))
            at("GET", "stats", "timeseries") -> ok(timeSeries(r.int("campaign_id"), r.param("period")))
            at("GET", "stats", "export") -> {
                val rows = stats(null, r.param("period"))["stats"].let { it as kotlinx.serialization.json.JsonArray }
                val csv = "campaign_id,name,views,clicks,completed,skipped\n" + rows.joinToString("") { el ->
                    val o = el as JsonObject
                    listOf("campaign_id", "name", "views", "clicks", "completed", "skipped").joinToString(",") { o[it].toString().trim('"') } + "\n"
                }
                Res(200, bytes = csv.toByteArray(), type = "text/csv; charset=utf-8")
            }
            else -> fail(404, "Нет такого адреса: ${r.method} ${r.path}")
        }
    }

    private fun adEvents(campaignId: Int?, period: String?): List<Event> {
        val from = since(period)
        return adStats.filter { !it.at.isBefore(from) && (campaignId == null || it.params["campaign_id"] == campaignId.toString()) }
    }

    private fun stats(campaignId: Int?, period: String?): JsonObject {
        val events = adEvents(campaignId, period)
        val rows = campaigns.filter { campaignId == null || it.id == campaignId }.map { c ->
            val mine = events.filter { it.params["campaign_id"] == c.id.toString() }
            val views = mine.filter { it.params["event"] == "view" }
            val clicks = mine.count { it.params["event"] == "click" }
            val watched = views.sumOf { it.params["watched_sec"]?.toIntOrNull() ?: 0 }
            val completed = views.count { it.params["completed"] == "1" }
            val skippedViews = views.filter { (it.params["skipped_sec"]?.toIntOrNull() ?: 0) > 0 }
            val users = views.mapNotNull { it.params["user_id"] }.filter { it != "0" }.distinct().size
            fun rate(n: Int) = if (views.isEmpty()) 0.0 else n * 100.0 / views.size
            mapOf("campaign_id" to c.id, "name" to c.fields["name"], "views" to views.size, "clicks" to clicks, "ctr" to rate(clicks),
                "total_watched_sec" to watched, "avg_watch_sec" to if (views.isEmpty()) 0.0 else watched.toDouble() / views.size,
                "completed" to completed, "completion_rate" to rate(completed), "skipped" to skippedViews.size,
                "skip_rate" to rate(skippedViews.size), "unique_users" to users,
                "frequency" to if (users == 0) 0.0 else views.size.toDouble() / users,
                "views_phone" to views.count { it.params["device_type"] == "phone" || it.params["device_type"] == "tablet" },
                "views_tv" to views.count { it.params["device_type"] == "tv" },
                "avg_skipped_sec" to if (skippedViews.isEmpty()) 0.0 else skippedViews.sumOf { it.params["skipped_sec"]!!.toInt() }.toDouble() / skippedViews.size)
        }
        val views = rows.sumOf { it["views"] as Int }
        val clicks = rows.sumOf { it["clicks"] as Int }
        return obj("stats" to rows, "summary" to mapOf("total_views" to views, "total_clicks" to clicks,
            "total_ctr" to if (views == 0) 0.0 else clicks * 100.0 / views))
    }

    /** One point a day over the period ("day" one day, "month" 30 days, else 7 days). */
    private fun timeSeries(campaignId: Int?, period: String?): JsonObject {
        val days = when (period) { "day" -> 1; "month" -> 30; else -> 7 }
        val events = adEvents(campaignId, null)
        val today = LocalDate.now(ZoneOffset.UTC)
        val points = (days - 1 downTo 0).map { back ->
            val day = today.minusDays(back.toLong())
            val those = events.filter { it.at.atOffset(ZoneOffset.UTC).toLocalDate() == day }
            mapOf("date" to day.toString(), "views" to those.count { it.params["event"] == "view" },
                "clicks" to those.count { it.params["event"] == "click" })
        }
        return obj("timeseries" to points)
    }

    private fun upload(s: List<String>): Res {
        val path = s.drop(1).joinToString("/")
        files[path]?.let { return Res(200, bytes = it, type = "application/octet-stream") }
        return if (s.getOrNull(1) == "posts") Res(200, bytes = Catalog.placeholderPng, type = "image/png") else fail(404, "Нет файла")
    }

    // ── The third-party player-metadata API ──────────────────────────────────

    /** `GET /?kp=|imdb=|token_movie=[&season&episode]`: the title's translations and seasons, or an error. */
    private fun alloha(r: Req): Res {
        if (r.method != "GET") return fail(405, "GET only")
        val m = r.param("kp")?.let { catalog.byKp(it) } ?: r.param("imdb")?.let { catalog.byImdb(it) }
            ?: r.param("token_movie")?.let { catalog.byToken(it) }
        val season = r.int("season")
        val episode = r.int("episode")
        if (m != null && season != null && (season !in 1..m.seasons.size || (episode != null && episode !in 1..m.seasons[season - 1]))) {
            return ok(obj("data" to null, "error" to mapOf("code" to "404", "message" to "Нет такой серии")))
        }
        return ok(catalog.alloha(url, m))
    }

    companion object {
        private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
        private fun now(): String = stamp.format(Instant.now())
        private fun iso(i: Instant): String = OffsetDateTime.ofInstant(i, ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

        /** Starts the stand-in (and its player-metadata API) on 127.0.0.1, each on an ephemeral port. */
        fun start(): BackendStandIn = BackendStandIn()
    }
}

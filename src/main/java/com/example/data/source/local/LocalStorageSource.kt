/*
 * Keeps the app's small local state in several private SharedPreferences files: the device type,
 * login data, a cached copy of the user's remote data, watch progress with its recency and
 * movie-to-token links, app settings, search history and per-series snapshots. Every value is
 * stored as a primitive or as a delimited string, and each getter parses it back leniently,
 * skipping or defaulting malformed parts. Login changes are tied to the three storage helpers,
 * which are cleared when the saved user id changes or on logout. Writes use apply(), so they are
 * asynchronous, but later reads in the same process see the new values.
 */
package com.example.data.source.local

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.example.domain.model.DeviceType
import com.example.domain.model.SeriesSnapshot
import com.example.domain.model.WatchProgress
import java.security.MessageDigest

class LocalStorageSource(private val context: Context) {
    fun setDeviceType(deviceType: DeviceType) {
        context.getSharedPreferences("deviceType", Context.MODE_PRIVATE).edit()
            .putString("type", if (deviceType == DeviceType.TV) "tv" else "phone")
            .apply()
    }

    /**
     * A saved choice always wins. Without one, a device with the leanback feature counts as TV and
     * any other device as UNDEFINED, so PHONE is only returned after setDeviceType stored it.
     */
    fun getDeviceType(): DeviceType {
        val saved = context.getSharedPreferences("deviceType", Context.MODE_PRIVATE).getString("type", null)
        if (saved == "tv") return DeviceType.TV
        if (saved == "phone") return DeviceType.PHONE
        val isTV = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        return if (isTV) DeviceType.TV else DeviceType.UNDEFINED
    }

    /**
     * These three helpers hold per-user data, and setLoginData and deleteLoginData clear all of
     * them together.
     */
    val viewingHistory = ViewingHistoryStorage(context)
    val streak = StreakStorage(context)
    val achievements = AchievementsStorage(context)

    /** Сохранить учётные данные пользователя; при смене userId очищает локальные данные прежнего пользователя */
    fun setLoginData(name: String, password: String, userId: Long? = null) {
        if (userId != null) {
            // A stored id of 0 is read as no saved user, so the first login with an id never
            // clears anything.
            val savedId = context.getSharedPreferences("loginData", Context.MODE_PRIVATE)
                .getLong("userId", 0L).takeIf { it != 0L }
            // Local data is cleared only when the user really changes, for example saved 12 and
            // new 15. Logging in again with the same id, or with no id, keeps it.
            if (savedId != null && savedId != userId) {
                viewingHistory.clearAll(); streak.clearAll(); achievements.clearAll()
            }
        }

        val editor = context.getSharedPreferences("loginData", Context.MODE_PRIVATE).edit()
        editor.putString("name", name)
        editor.putString("password", password)
        // With a null userId the previously stored id stays unchanged.
        userId?.let { editor.putLong("userId", it) }
        editor.apply()
    }

    /** Получить сохранённые учётные данные (name, password, userId) */
    fun getLoginData(): Triple<String?, String?, Long?> {
        val prefs = context.getSharedPreferences("loginData", Context.MODE_PRIVATE)
        // A stored 0 for userId comes back as null, the same as a missing key.
        return Triple(prefs.getString("name", null), prefs.getString("password", null), prefs.getLong("userId", 0L).takeIf { it != 0L })
    }

    /** Выход из аккаунта — удаляет учётные данные, кеш и локальные данные пользователя */
    fun deleteLoginData() {
        context.getSharedPreferences("loginData", Context.MODE_PRIVATE).edit()
            .putString("name", null).putString("password", null).remove("userId").apply()
        clearUserDataCache()
        viewingHistory.clearAll()
        streak.clearAll()
        achievements.clearAll()
    }

    // --- User data cache (избранное, смотрю, прогресс просмотра, userId) ---
    private fun userCachePrefs(): SharedPreferences = context.getSharedPreferences("user_data_cache", Context.MODE_PRIVATE)

    /**
     * The format must match getUserDataCache: youWatch and favorites are joined with commas, and
     * progress entries are joined with "||" as token:season,episode,positionMs,translationId.
     * Duration is not stored here.
     */
    fun setUserDataCache(cache: UserDataCache) {
        userCachePrefs().edit().apply {
            putLong("userId", cache.userId)
            putInt("userGroup", cache.userGroup)
            putString("youWatch", cache.youWatch.joinToString(","))
            putString("favorites", cache.favorites.joinToString(","))
            putString("watchProgress", cache.watchProgress.entries.joinToString("||") { (t, w) ->
                "$t:${w.season},${w.episode},${w.positionMs},${w.translationId}"
            })
            apply()
        }
    }

    fun getUserDataCache(): UserDataCache? {
        val prefs = userCachePrefs()
        val userId = prefs.getLong("userId", 0L)
        // A userId of 0, or a missing one, means there is no cache, so the other fields are not
        // read.
        if (userId == 0L) return null
        // A missing group reads as 4 here. getCachedUserGroup returns 0 only when the whole cache
        // is absent.
        val userGroup = prefs.getInt("userGroup", 4)
        val youWatch = prefs.getString("youWatch", "")?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()
        val favorites = prefs.getString("favorites", "")?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()
        val watchProgressStr = prefs.getString("watchProgress", "") ?: ""
        // Example: "abc:1,2,3000,5||def:0,0,120000" gives abc → (1,2,3000,5) and def →
        // (0,0,120000,0). Entries without a colon, with fewer than 3 or more than 4 numbers, or
        // with a non-numeric season, episode or position are dropped.
        val watchProgress = watchProgressStr.split("||").mapNotNull { part ->
            val colon = part.indexOf(':')
            if (colon < 0) return@mapNotNull null
            val token = part.substring(0, colon).trim()
            val nums = part.substring(colon + 1).split(',')
            if (nums.size !in 3..4) return@mapNotNull null
            val season = nums[0].toIntOrNull() ?: return@mapNotNull null
            val episode = nums[1].toIntOrNull() ?: return@mapNotNull null
            val positionMs = nums[2].toLongOrNull() ?: return@mapNotNull null
            // A missing, negative or non-numeric translation id becomes 0.
            val translationId = if (nums.size >= 4) nums[3].toIntOrNull()?.coerceAtLeast(0) ?: 0 else 0
            token to WatchProgress(season, episode, positionMs.coerceAtLeast(0L), translationId)
        }.toMap()
        return UserDataCache(userId, userGroup, youWatch, favorites, watchProgress)
    }

    fun clearUserDataCache() {
        userCachePrefs().edit().clear().apply()
    }

    /** Прогресс просмотра (локально). key = "wp_$token". Поддержка translationId. */
    private fun watchProgressPrefs(): SharedPreferences = context.getSharedPreferences("watch_progress", Context.MODE_PRIVATE)

    /** SHA-256 от токена в hex — короткий ключ для SharedPreferences. */
    private fun tokenPrefsKeySuffix(token: String): String =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * The key uses the 64-character SHA-256 hex of the token instead of the raw token, so token
     * length and characters do not affect the key. The value is wall-clock milliseconds at the
     * time of the call.
     */
    fun touchWatchRecencyForToken(token: String) {
        if (token.isBlank()) return
        val k = "wrec_" + tokenPrefsKeySuffix(token)
        watchProgressPrefs().edit().putLong(k, System.currentTimeMillis()).apply()
    }

    /** 0 — время просмотра не сохранялось. */
    fun getWatchRecencyForToken(token: String): Long {
        if (token.isBlank()) return 0L
        return watchProgressPrefs().getLong("wrec_" + tokenPrefsKeySuffix(token), 0L)
    }

    /**
     * Blank ids or tokens are ignored, so a blank token can never be cached and later returned.
     */
    fun putCachedTokenForMovieId(movieId: String, token: String) {
        if (movieId.isBlank() || token.isBlank()) return
        watchProgressPrefs().edit().putString("midtok_" + movieId, token).apply()
    }

    fun getCachedTokenForMovieId(movieId: String): String? {
        if (movieId.isBlank()) return null
        val s = watchProgressPrefs().getString("midtok_" + movieId, null)
        return s?.takeIf { it.isNotBlank() }
    }

    /**
     * The number of comma fields selects the layout written by setWatchProgressFilm: "pos",
     * "pos,trId" or "pos,trId,durMs". For example "90000,3,5400000" reads as position 90000,
     * translation 3, duration 5400000. Season and episode are always 0 for films.
     */
    fun getWatchProgressFilm(token: String): WatchProgress? {
        val s = watchProgressPrefs().getString("wp_$token", null) ?: return null
        val parts = s.split(",")
        when (parts.size) {
            1 -> {
                // A non-numeric position rejects the whole record, while a bad translation or
                // duration only falls back to 0.
                val pos = parts[0].toLongOrNull() ?: return null
                return WatchProgress(0, 0, pos.coerceAtLeast(0L), 0, 0L)
            }
            2 -> {
                val pos = parts[0].toLongOrNull() ?: return null
                val trId = parts[1].toIntOrNull()?.coerceAtLeast(0) ?: 0
                return WatchProgress(0, 0, pos.coerceAtLeast(0L), trId, 0L)
            }
            3 -> {
                val pos = parts[0].toLongOrNull() ?: return null
                val trId = parts[1].toIntOrNull()?.coerceAtLeast(0) ?: 0
                val dur = parts[2].toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                return WatchProgress(0, 0, pos.coerceAtLeast(0L), trId, dur)
            }
            else -> return null
        }
    }

    /**
     * Serials use the key "wp_<token>_last" and accept 3 to 5 fields: season, episode, position,
     * then an optional translation and an optional duration.
     */
    fun getWatchProgressSerial(token: String): WatchProgress? {
        val s = watchProgressPrefs().getString("wp_${token}_last", null) ?: return null
        val parts = s.split(",")
        if (parts.size !in 3..5) return null
        val season = parts[0].toIntOrNull() ?: return null
        val episode = parts[1].toIntOrNull() ?: return null
        val posMs = parts[2].toLongOrNull() ?: return null
        val trId = if (parts.size >= 4) parts[3].toIntOrNull()?.coerceAtLeast(0) ?: 0 else 0
        val dur = if (parts.size == 5) parts[4].toLongOrNull()?.coerceAtLeast(0L) ?: 0L else 0L
        return WatchProgress(season, episode, posMs.coerceAtLeast(0L), trId, dur)
    }

    /**
     * The shortest form that keeps the data is written. Position 1000 with translation 0 and no
     * duration gives "1000", and translation 2 gives "1000,2". Any positive duration writes all
     * three fields, even with translation 0.
     */
    fun setWatchProgressFilm(token: String, positionMs: Long, translationId: Int = 0, totalDurationMs: Long = 0L) {
        val pos = positionMs.coerceAtLeast(0L)
        val dur = totalDurationMs.coerceAtLeast(0L)
        val value = when {
            dur > 0L -> "$pos,$translationId,$dur"
            translationId > 0 -> "$pos,$translationId"
            else -> pos.toString()
        }
        watchProgressPrefs().edit().putString("wp_$token", value).apply()
    }

    /**
     * Like the film setter, except that season and episode always lead. Only the last watched
     * episode per token is kept, because each call overwrites the same key.
     */
    fun setWatchProgressSerial(token: String, season: Int, episode: Int, positionMs: Long, translationId: Int = 0, totalDurationMs: Long = 0L) {
        val pos = positionMs.coerceAtLeast(0L)
        val dur = totalDurationMs.coerceAtLeast(0L)
        val value = when {
            dur > 0L -> "$season,$episode,$pos,$translationId,$dur"
            translationId > 0 -> "$season,$episode,$pos,$translationId"
            else -> "$season,$episode,$pos"
        }
        watchProgressPrefs().edit().putString("wp_${token}_last", value).apply()
    }

    /** Все сохранённые прогрессы локально (токен → сериал _last или фильм). */
    fun getAllWatchProgressLocal(): Map<String, WatchProgress> {
        val prefs = watchProgressPrefs()
        val result = mutableMapOf<String, WatchProgress>()
        // Iteration order of prefs.all is not defined. A serial entry overwrites a film entry with
        // the same token, and a film entry is skipped if that token is already present, so the
        // serial wins in either order.
        for ((key, value) in prefs.all) {
            // A key that is exactly "wp_" has no token and is skipped, and so are the recency and
            // movie-id keys in the same file, because they use other prefixes.
            if (!key.startsWith("wp_") || key == "wp_") continue
            val str = value as? String ?: continue
            if (key.endsWith("_last")) {
                val token = key.removePrefix("wp_").removeSuffix("_last")
                val parts = str.split(",")
                when (parts.size) {
                    // The optional fifth field, the duration, is not read in this summary.
                    4, 5 -> {
                        val season = parts[0].toIntOrNull() ?: continue
                        val episode = parts[1].toIntOrNull() ?: continue
                        val pos = parts[2].toLongOrNull() ?: continue
                        val trId = parts[3].toIntOrNull()?.coerceAtLeast(0) ?: 0
                        result[token] = WatchProgress(season, episode, pos.coerceAtLeast(0L), trId)
                    }
                    3 -> {
                        val season = parts[0].toIntOrNull() ?: continue
                        val episode = parts[1].toIntOrNull() ?: continue
                        val pos = parts[2].toLongOrNull() ?: continue
                        result[token] = WatchProgress(season, episode, pos.coerceAtLeast(0L), 0)
                    }
                    else -> {}
                }
            } else {
                if (result.containsKey(key.removePrefix("wp_"))) continue
                val posMs: Long
                val trId: Int
                when {
                    !str.contains(',') -> {
                        posMs = str.toLongOrNull() ?: continue
                        trId = 0
                    }
                    else -> {
                        val parts = str.split(',')
                        // Films accept 2 or 3 fields here. The duration in the third field is
                        // ignored, as in the serial branch.
                        if (parts.size !in 2..3) continue
                        posMs = parts[0].toLongOrNull() ?: continue
                        trId = parts[1].toIntOrNull()?.coerceAtLeast(0) ?: 0
                    }
                }
                result[key.removePrefix("wp_")] = WatchProgress(0, 0, posMs.coerceAtLeast(0L), trId)
            }
        }
        return result
    }

    /** User group from cache, 0 if there is no cache */
    fun getCachedUserGroup(): Int = getUserDataCache()?.userGroup ?: 0

    // --- App settings ---
    private fun appSettingsPrefs(): SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * The default is 4. The value is not clamped on read, only by setGridColumns.
     */
    fun getGridColumns(): Int =
        appSettingsPrefs().getInt("grid_columns", 4)

    fun setGridColumns(columns: Int) {
        // Out-of-range values are clamped: 9 is stored as 7, and 1 is stored as 2.
        appSettingsPrefs().edit().putInt("grid_columns", columns.coerceIn(2, 7)).apply()
    }

    fun getLastSeenChangelogVersion(): Int =
        appSettingsPrefs().getInt("changelog_seen_version", 0)

    /**
     * The stored code only moves when this is called, and it may be lowered. It starts at 0 when
     * nothing was saved.
     */
    fun setLastSeenChangelogVersion(versionCode: Int) {
        appSettingsPrefs().edit().putInt("changelog_seen_version", versionCode).apply()
    }

    /** Показывать ли рекламу для пользователей с ролью ADMIN или VIP. По умолчанию true (включено). */
    fun getShowAdsForAdminVip(): Boolean =
        appSettingsPrefs().getBoolean("show_ads_for_admin_vip", true)

    fun setShowAdsForAdminVip(show: Boolean) {
        appSettingsPrefs().edit().putBoolean("show_ads_for_admin_vip", show).apply()
    }

    /** AI-ID, которые пользователь отклонил */
    fun getDismissedAiIds(): Set<Long> =
        (appSettingsPrefs().getString("ai_dismissed_ids", "") ?: "")
            .split(",").mapNotNull { it.trim().toLongOrNull() }.toSet()

    /**
     * Stored as a comma list. On read, an empty string or non-numeric entries simply yield no ids.
     */
    fun setDismissedAiIds(ids: Set<Long>) {
        appSettingsPrefs().edit().putString("ai_dismissed_ids", ids.joinToString(",")).apply()
    }

    // --- История поиска ---
    fun getSearchHistory(): List<String> {
        val raw = appSettingsPrefs().getString("search_history", null) ?: return emptyList()
        // take(10) limits the list even if the stored string somehow holds more entries.
        return raw.split("|||").filter { it.isNotBlank() }.take(10)
    }

    /**
     * The newest query goes first and an exact duplicate moves to the front. For example ["a","b"]
     * plus "b" gives ["b","a"]. Only the newest 10 are kept.
     */
    fun addToSearchHistory(query: String) {
        if (query.isBlank()) return
        val current = getSearchHistory().toMutableList()
        current.remove(query)
        current.add(0, query)
        appSettingsPrefs().edit().putString(
            "search_history", current.take(10).joinToString("|||")
        ).apply()
    }

    fun clearSearchHistory() {
        appSettingsPrefs().edit().remove("search_history").apply()
    }

    // --- Снимки сериалов (число сезонов и максимум эпизодов по сезонам) ---
    private fun seriesSnapshotPrefs(): SharedPreferences =
        context.getSharedPreferences("series_snapshots", Context.MODE_PRIVATE)

    /**
     * Format "seasons;s:e,s:e", for example "3;1:10,2:12,3:8" gives 3 seasons with a per-season
     * maximum of 10, 12 and 8. A malformed pair is dropped, while a missing ';' or a bad season
     * count yields null.
     */
    fun getSeriesSnapshot(token: String): SeriesSnapshot? {
        val key = "snap_" + tokenPrefsKeySuffix(token)
        val raw = seriesSnapshotPrefs().getString(key, null) ?: return null
        return try {
            val parts = raw.split(";")
            if (parts.size < 2) return null
            val seasons = parts[0].toIntOrNull() ?: return null
            val episodes = parts[1].split(",").mapNotNull { chunk ->
                val f = chunk.split(":"); if (f.size != 2) null
                else f[0].toIntOrNull()?.let { s -> f[1].toIntOrNull()?.let { e -> s to e } }
            }.toMap()
            SeriesSnapshot(seasons, episodes)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uses the same hashed key as getSeriesSnapshot, and the layout here must match the parser
     * above.
     */
    fun setSeriesSnapshot(token: String, snapshot: SeriesSnapshot) {
        val key = "snap_" + tokenPrefsKeySuffix(token)
        val raw = "${snapshot.totalSeasons};" +
            snapshot.maxEpisodePerSeason.entries.joinToString(",") { "${it.key}:${it.value}" }
        seriesSnapshotPrefs().edit().putString(key, raw).apply()
    }
}

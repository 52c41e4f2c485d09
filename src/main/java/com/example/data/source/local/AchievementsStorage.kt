/*
 * Persists achievement unlock times and the counters that feed them in the private "achievements"
 * preferences. An unlock is stored as a millisecond timestamp under "unlocked_" plus the enum id,
 * and -1 marks absence, so isUnlocked, getUnlockedAt and unlock all rely on that sentinel. The
 * counters and the country set are read, changed and written back with apply.
 */
package com.example.data.source.local

import android.content.Context

class AchievementsStorage(context: Context) {
    private val prefs = context.getSharedPreferences("achievements", Context.MODE_PRIVATE)

    fun isUnlocked(id: AchievementId): Boolean =
        prefs.getLong("unlocked_${id.id}", -1L) != -1L

    fun getUnlockedAt(id: AchievementId): Long? {
        val t = prefs.getLong("unlocked_${id.id}", -1L)
        return if (t == -1L) null else t
    }

    /**
     * Returns true only on the first unlock; a repeat call keeps the original time and returns
     * false.
     */
    fun unlock(id: AchievementId): Boolean {
        if (isUnlocked(id)) return false
        prefs.edit().putLong("unlocked_${id.id}", System.currentTimeMillis()).apply()
        return true
    }

    fun getAllUnlocked(): List<AchievementId> =
        AchievementId.entries.filter { isUnlocked(it) }

    // ── счётчики / прогресс ──────────────────────────────────────────────────

    fun incrementCompletedMovies(): Int {
        // Read-modify-write: starting from 0, the first call stores and returns 1.
        val n = prefs.getInt("completed_movies", 0) + 1
        prefs.edit().putInt("completed_movies", n).apply()
        return n
    }

    fun getCompletedMoviesCount(): Int =
        prefs.getInt("completed_movies", 0)

    fun incrementNightOwlSessions(): Int {
        val n = prefs.getInt("night_owl_sessions", 0) + 1
        prefs.edit().putInt("night_owl_sessions", n).apply()
        return n
    }

    fun getNightOwlSessionsCount(): Int =
        prefs.getInt("night_owl_sessions", 0)

    fun addCountry(country: String) {
        // Copies the stored set before adding, since the set returned by getStringSet must not be
        // modified; duplicates and names differing only in surrounding spaces become one entry.
        val countries = getCountriesSet().toMutableSet()
        countries.add(country.trim())
        prefs.edit().putStringSet("countries_watched", countries).apply()
    }

    fun getCountriesSet(): Set<String> =
        prefs.getStringSet("countries_watched", emptySet()) ?: emptySet()

    fun incrementConsecutiveEpisodes(): Int {
        val n = prefs.getInt("consecutive_episodes", 0) + 1
        prefs.edit().putInt("consecutive_episodes", n).apply()
        return n
    }

    fun resetConsecutiveEpisodes() {
        prefs.edit().putInt("consecutive_episodes", 0).apply()
    }

    fun getConsecutiveEpisodes(): Int =
        prefs.getInt("consecutive_episodes", 0)

    fun clearAll() {
        prefs.edit().clear().apply()
    }
}

/*
 * Tracks a daily viewing streak as local date strings in the "watch_streak" preferences.
 * recordActivityToday extends or restarts the streak at most once per calendar day and raises the
 * longest streak when it is passed. checkAndResetIfBroken zeroes only the current streak when a
 * day was skipped, and the getters read the stored values.
 */
package com.example.data.source.local

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StreakStorage(context: Context) {
    private val prefs = context.getSharedPreferences("watch_streak", Context.MODE_PRIVATE)
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private fun today() = dateFmt.format(Date())
    /**
     * One day earlier is taken as 24 hours back, then formatted in the default time zone.
     */
    private fun yesterday() = dateFmt.format(Date(System.currentTimeMillis() - 86_400_000L))

    fun recordActivityToday() {
        val todayStr = today()
        val lastDate = prefs.getString("last_active_date", null)
        val currentStreak = prefs.getInt("current_streak", 0)
        val longestStreak = prefs.getInt("longest_streak", 0)

        if (lastDate == todayStr) return  // уже засчитано сегодня

        // Example: last date yesterday with streak 3 gives 4; any older date, or none, gives 1.
        val newStreak = if (lastDate == yesterday()) currentStreak + 1 else 1
        prefs.edit()
            .putString("last_active_date", todayStr)
            .putInt("current_streak", newStreak)
            .putInt("longest_streak", maxOf(longestStreak, newStreak))
            .apply()
    }

    fun getCurrentStreak(): Int = prefs.getInt("current_streak", 0)
    fun getLongestStreak(): Int = prefs.getInt("longest_streak", 0)
    fun getLastActiveDate(): String? = prefs.getString("last_active_date", null)

    /** Если последняя активность — позавчера или раньше, сбрасываем серию */
    fun checkAndResetIfBroken() {
        // With no recorded activity there is nothing to reset.
        val lastDate = prefs.getString("last_active_date", null) ?: return
        val today = today()
        val yesterday = yesterday()
        if (lastDate != today && lastDate != yesterday) {
            prefs.edit().putInt("current_streak", 0).apply()
        }
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }
}

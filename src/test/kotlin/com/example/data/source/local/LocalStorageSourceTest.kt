/*
 * Tests LocalStorageSource and its sub-stores under Robolectric. It covers what switching user
 * clears, device type detection, film and serial watch progress, the user data cache, the daily
 * watch streak, and achievements with their counters. fillAccountData stores one viewing session,
 * today's streak activity and the MARATHONER achievement, so tests can see whether these survive a
 * login change. The streak test writes the "watch_streak" preferences directly to fake earlier
 * days.
 */
package com.example.data.source.local

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.example.domain.model.DeviceType
import com.example.domain.model.WatchProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalStorageSourceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val source = LocalStorageSource(context)

    private fun fillAccountData() {
        // Stores one viewing session, marks today active for the streak and unlocks MARATHONER.
        source.viewingHistory.addSession(ViewingSessionRecord(1L, "A", 1L, 60_000L, listOf("drama"), listOf("FR"), false))
        source.streak.recordActivityToday()
        source.achievements.unlock(AchievementId.MARATHONER)
    }

    @Test
    fun loginAsAnotherUserClearsTheFormerUsersLocalData() {
        // The same name with a new password keeps the data. Logging in as another name clears
        // sessions, streak and achievements, and stores the new name, password and id.
        source.setLoginData("anna", "pw", 7L)
        fillAccountData()
        source.setLoginData("anna", "pw2", 7L)
        assertEquals(1, source.viewingHistory.getSessions().size)
        assertTrue(source.achievements.isUnlocked(AchievementId.MARATHONER))

        source.setLoginData("boris", "secret", 8L)
        assertEquals(Triple("boris", "secret", 8L), source.getLoginData())
        assertTrue(source.viewingHistory.getSessions().isEmpty())
        assertEquals(0, source.streak.getCurrentStreak())
        assertFalse(source.achievements.isUnlocked(AchievementId.MARATHONER))

        fillAccountData()
        source.setUserDataCache(UserDataCache(8L, 1, listOf("3"), listOf("4"), emptyMap()))
        // Deleting login data also drops the cache, sets the cached group back to 0 and clears
        // sessions and achievements.
        source.deleteLoginData()
        assertEquals(Triple(null, null, null), source.getLoginData())
        assertNull(source.getUserDataCache())
        assertEquals(0, source.getCachedUserGroup())
        assertTrue(source.viewingHistory.getSessions().isEmpty())
        assertTrue(source.achievements.getAllUnlocked().isEmpty())
    }

    @Test
    fun savedDeviceTypeWinsOverLeanbackDetection() {
        // With no saved type and no leanback feature, the type is UNDEFINED, and with leanback it
        // is TV. A saved PHONE or TV wins, and after saving UNDEFINED the type reads PHONE even
        // though leanback is still set.
        assertEquals(DeviceType.UNDEFINED, source.getDeviceType())
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(DeviceType.TV, source.getDeviceType())
        source.setDeviceType(DeviceType.PHONE)
        assertEquals(DeviceType.PHONE, source.getDeviceType())
        source.setDeviceType(DeviceType.TV)
        assertEquals(DeviceType.TV, source.getDeviceType())
        source.setDeviceType(DeviceType.UNDEFINED)
        assertEquals(DeviceType.PHONE, source.getDeviceType())
    }

    @Test
    fun watchProgressKeepsEachLayoutAndSerialsWinInTheFullList() {
        // The position -5 for "other" reads back as 0. The serial progress for "show" is still
        // intact after a film progress is stored under the same token, and a token saved only as a
        // film gives null as a serial.
        source.setWatchProgressFilm("film", 125_000L, 0, 5_400_000L)
        source.setWatchProgressFilm("other", -5L, 3)
        source.setWatchProgressSerial("show", 2, 7, 60_000L)
        source.setWatchProgressFilm("show", 1_000L)
        assertEquals(WatchProgress(0, 0, 125_000L, 0, 5_400_000L), source.getWatchProgressFilm("film"))
        assertEquals(WatchProgress(0, 0, 0L, 3, 0L), source.getWatchProgressFilm("other"))
        assertEquals(WatchProgress(2, 7, 60_000L), source.getWatchProgressSerial("show"))
        assertNull(source.getWatchProgressSerial("film"))

        // In the merged map, the serial entry is kept for "show". The film entry equals
        // WatchProgress(0, 0, 125_000L), without the 0 and 5,400,000 ms given when it was saved.
        val all = source.getAllWatchProgressLocal()
        assertEquals(WatchProgress(2, 7, 60_000L), all["show"])
        assertEquals(WatchProgress(0, 0, 125_000L), all["film"])

        // The cache reads back equal to what was stored, and its group 1 becomes the cached group.
        val cache = UserDataCache(5L, 1, listOf("1", "2"), emptyList(), mapOf("t" to WatchProgress(1, 2, 300L, 4)))
        source.setUserDataCache(cache)
        assertEquals(cache, source.getUserDataCache())
        assertEquals(1, source.getCachedUserGroup())
    }

    @Test
    fun streakGrowsOnConsecutiveDaysAndRestartsAfterAGap() {
        // daysAgo formats the local date n days back as yyyy-MM-dd. The streak is seeded as 3 with
        // yesterday active, so today makes 4, and a second call the same day leaves it at 4.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        fun daysAgo(n: Int) = fmt.format(Date(System.currentTimeMillis() - n * 86_400_000L))
        val prefs = context.getSharedPreferences("watch_streak", Context.MODE_PRIVATE)
        prefs.edit().putString("last_active_date", daysAgo(1)).putInt("current_streak", 3).putInt("longest_streak", 3).apply()

        source.streak.recordActivityToday()
        source.streak.recordActivityToday()
        assertEquals(4, source.streak.getCurrentStreak())
        assertEquals(4, source.streak.getLongestStreak())

        // A last active date three days back breaks the streak: the check sets it to 0, the next
        // activity starts it at 1, and the longest stays 4.
        prefs.edit().putString("last_active_date", daysAgo(3)).apply()
        source.streak.checkAndResetIfBroken()
        assertEquals(0, source.streak.getCurrentStreak())
        source.streak.recordActivityToday()
        assertEquals(1, source.streak.getCurrentStreak())
        assertEquals(4, source.streak.getLongestStreak())
    }

    @Test
    fun achievementUnlocksOnceAndCountersAccumulate() {
        val achievements = source.achievements
        // unlock returns true only the first time; the second call returns false and leaves the
        // unlock time unchanged.
        assertTrue(achievements.unlock(AchievementId.NIGHT_OWL))
        val at = achievements.getUnlockedAt(AchievementId.NIGHT_OWL)
        assertFalse(achievements.unlock(AchievementId.NIGHT_OWL))
        assertEquals(at, achievements.getUnlockedAt(AchievementId.NIGHT_OWL))
        assertEquals(listOf(AchievementId.NIGHT_OWL), achievements.getAllUnlocked())

        // incrementCompletedMovies returns the new count, so the second call gives 2. " Spain"
        // counts as Spain, leaving two countries, and the reset sets the episode run back to 0.
        achievements.incrementCompletedMovies()
        assertEquals(2, achievements.incrementCompletedMovies())
        achievements.addCountry("Spain")
        achievements.addCountry(" Spain")
        achievements.addCountry("Italy")
        assertEquals(setOf("Spain", "Italy"), achievements.getCountriesSet())
        achievements.incrementConsecutiveEpisodes()
        achievements.resetConsecutiveEpisodes()
        assertEquals(0, achievements.getConsecutiveEpisodes())
    }
}

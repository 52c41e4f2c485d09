/*
 * Checks account and per-user calls of ApiRepository against the test server. It covers log in and
 * out, registration, behaviour with an unreachable server, favourites, the "you watch" list with
 * watch progress, and the viewing statistics and achievements a viewing records. Login state
 * carries over between calls within a test, so checkLogin and getUserInfo reflect the latest
 * loginUser, registerUser or LogoutUserUseCase. Users get names from uniqueName so they do not
 * clash with other tests.
 */
package com.example.data.repository

import com.example.data.ApiRoutes
import com.example.data.DataTestBase
import com.example.domain.model.AchievementType
import com.example.domain.model.ResultModel.Status
import com.example.domain.usecase.LogoutUserUseCase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Log in, register, user info, log out; favourites; "you watch"; what a viewing leaves on the device. */
class ApiRepositoryUserTest : DataTestBase() {

    @Test
    fun logInGivesUserInfoAndLogOutForgetsIt() {
        val name = uniqueName("anna")
        val id = server.createUser(name, "secret")
        // Before any login, checkLogin reports false rather than failing.
        assertEquals(false, api.checkLogin().settled().data)

        val user = api.loginUser(name, "secret").settled()
        assertSuccess(user)
        assertEquals(id, user.data!!.userId)
        assertEquals(name, api.getUserInfo().settled().data!!.name)
        assertEquals(true, api.checkLogin().settled().data)

        // Logging out through the use case must clear what checkLogin and getUserInfo rely on;
        // getUserInfo then gives FAILURE.
        koin.get<LogoutUserUseCase>()()
        assertEquals(false, api.checkLogin().settled().data)
        assertEquals(Status.FAILURE, api.getUserInfo().settled().status)
    }

    @Test
    fun wrongPasswordIsRefusedAndNothingIsStored() {
        val name = uniqueName("boris")
        server.createUser(name, "right")
        val result = api.loginUser(name, "wrong").settled()
        assertEquals(Status.FAILURE, result.status)
        // The failure carries the server's message for a wrong password, and checkLogin stays
        // false, so the failed attempt kept nothing.
        assertEquals("Неверный пароль", result.message)
        assertEquals(false, api.checkLogin().settled().data)
    }

    @Test
    fun registerLogsInAndATakenNameIsRefused() {
        val name = uniqueName("vera")
        // Registration also logs the new user in, as getUserInfo then returns its id. Registering
        // the same name again fails even with another e-mail.
        val user = api.registerUser(name, "pw", "$name@example.com").settled()
        assertSuccess(user)
        assertEquals(user.data!!.userId, api.getUserInfo().settled().data!!.userId)
        assertEquals(Status.FAILURE, api.registerUser(name, "pw", "other@example.com").settled().status)
    }

    @Test
    fun unreachableServerGivesFailures() {
        // Points the base URL at port 1 on localhost, where the connection fails. Each call shape
        // must turn that into FAILURE or an empty list instead of throwing. The finally puts the
        // server's URL back so later tests reach it again.
        System.setProperty(ApiRoutes.BASE_URL_PROPERTY, "http://127.0.0.1:1")
        try {
            assertEquals(Status.FAILURE, api.loginUser("x", "y").settled().status)
            assertEquals(Status.FAILURE, api.getMovieDetailsById("101").settled().status)
            assertEquals(Status.FAILURE, runBlocking { reklama.getReklamaForPlayer("phone", 0) }.status)
            assertTrue(runBlocking { api.getChatMessages(0, 10) }.isEmpty())
        } finally {
            System.setProperty(ApiRoutes.BASE_URL_PROPERTY, server.url)
        }
    }

    @Test
    fun favouritesAddCheckListRemoveAndClear() {
        logIn("fav")
        assertSuccess(api.addMovieToFavorite("101").settled())
        assertSuccess(api.addMovieToFavorite("102").settled())
        // The newest favourite comes first: 102, added after 101, leads the list.
        assertEquals(listOf("102", "101"), api.getFavoritesMoviesIdsList().settled().data)
        assertEquals(true, api.checkMovieInFavorite("101").settled().data)
        // The paged favourites come back in the order of the ids passed, 102 then 101.
        val (movies, _) = loadAll(api.getFavoritesMovieList(10, listOf("102", "101")))
        assertEquals(listOf("Star Harbor", "Северный ветер"), movies.map { it.title })

        assertSuccess(api.deleteFromFavorite("101").settled())
        assertEquals(false, api.checkMovieInFavorite("101").settled().data)
        assertSuccess(api.clearAllFavorites().settled())
        assertEquals(emptyList<String>(), api.getFavoritesMoviesIdsList().settled().data)
    }

    @Test
    fun youWatchKeepsProgressAndSortsByLastPlayed() {
        logIn("yw")
        api.addMovieToYouWatch("106").settled()
        api.addMovieToYouWatch("101").settled()
        // forceRefresh reads the list anew, with the most recently added id first.
        val ids = api.getYouWatchMoviesIdsList(forceRefresh = true).settled().data!!
        assertEquals(listOf("101", "106"), ids)

        val (movies, _) = loadAll(api.getYouWatchMovieList(10, ids))
        val token = movies.first { it.id == 106L }.xFields["iframe_url"]!!.substringAfter("token_movie=").substringBefore('&')
        // Saving progress at season 1, episode 2 and 5,000 ms for 106 makes it the most recently
        // played, so sorting puts it ahead of 101.
        runBlocking { api.saveWatchProgress(token, 1, 2, 5_000L, isSerial = true) }
        assertEquals(2, api.getWatchProgress(token)!!.episode)
        assertEquals(listOf("106", "101"), runBlocking { api.sortYouWatchMovieIdsByLastPlayed(ids) })

        assertSuccess(api.removeFromYouWatch("106").settled())
        // Even without forceRefresh, the list already lacks 106 after its removal.
        assertEquals(listOf("101"), api.getYouWatchMoviesIdsList().settled().data)
        assertSuccess(api.clearYouWatch().settled())
        assertEquals(emptyList<String>(), api.getYouWatchMoviesIdsList(forceRefresh = true).settled().data)
    }

    @Test
    fun favouritesNeedALogIn() {
        // This test has no logIn, and adding a favourite then gives FAILURE.
        assertEquals(Status.FAILURE, api.addMovieToFavorite("101").settled().status)
    }

    @Test
    fun viewingsFillStatsStreakAndUnlockNightOwlOnTheThird() {
        // Each call records a 5,400,000 ms viewing of a 6,000,000 ms film, that is 90 percent,
        // with drama and Russia. Calls for 101 and 102 unlock no NIGHT_OWL, and the third, for
        // 104, returns exactly that one achievement.
        val night = { id: Long -> api.checkAndUnlockAchievements(id, "Film", listOf("драма"), listOf("Россия"), false, 5_400_000L, 6_000_000L, 2) }
        assertTrue(night(101).none { it.type == AchievementType.NIGHT_OWL })
        night(102)
        assertEquals(listOf(AchievementType.NIGHT_OWL), night(104).map { it.type })

        // All three sessions count as completed movies, drama leads the genres with 3, and
        // viewings on one day make a streak of 1.
        val stats = api.getWatchStats()
        assertEquals(3, stats.sessionsCount)
        assertEquals(3, stats.completedMovies)
        assertEquals("драма" to 3, stats.topGenres.first())
        assertEquals(1, api.getWatchStreak().currentDays)
        val owl = api.getAchievements().first { it.type == AchievementType.NIGHT_OWL }
        assertTrue(owl.isUnlocked)
        // CINEPHILE has no unlock time yet, but its progress has already moved off 0.
        assertNull(api.getAchievements().first { it.type == AchievementType.CINEPHILE }.unlockedAtMs)
        assertFalse(api.getAchievements().first { it.type == AchievementType.CINEPHILE }.progressCurrent == 0)
    }
}

package com.example.phonepresentation

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.domain.model.DeviceType
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository
import com.example.domain.usecase.CheckAndUnlockAchievementsUseCase
import com.example.domain.usecase.DeleteReklamaCampaignUseCase
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase
import com.example.domain.usecase.LoginUserUseCase
import com.example.testing.AppRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Phone: a movie's card, its player and a watch-together room, as MainActivity shows them. */
@RunWith(AndroidJUnit4::class)
class PhoneMovieTest {

    @get:Rule val app = AppRule(DeviceType.PHONE)
    private val compose get() = app.compose

    // Movie 101 of the stand-in's movies.json: a film from one country, with its player token.
    private val title = "Северный ветер"
    private val token = "8ab7b324ce1c6ed162abde89d26d9b97"

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun has(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets time pass (compose clock, main looper, real network) until [what] holds. */
    private fun waitFor(seconds: Int = 20, what: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    private fun click(text: String) {
        waitFor { has(text) }
        compose.onAllNodesWithText(text, substring = true).onFirst().performClick()
    }

    private fun login(name: String): Long {
        val id = app.backend.createUser(name, "secret1")
        runBlocking { koin<LoginUserUseCase>()(name, "secret1").first { it.status != ResultModel.Status.LOADING } }
        return id
    }

    /** Opens the movie from the home tab of the main screen. */
    private fun openMovie() {
        click(title)
        waitFor { has("Трейлер") }
    }

    private inline fun <reified T : View> findView(): T? {
        fun walk(v: View): T? = v as? T ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) }
        }
        return walk(compose.activity.window.decorView)
    }

    private fun webView(): WebView {
        waitFor { findView<WebView>() != null }
        return findView<WebView>()!!
    }

    @Test
    fun opensMovieFromHomeTab() {
        openMovie()
        assertTrue(has(title) && has("Смотреть") && has("Смотреть вместе"))
    }

    @Test
    fun addsAndRemovesFavourite() {
        login("fav_user")
        openMovie()
        fun favourites() = runBlocking {
            koin<GetFavoritesMoviesIdsListUseCase>()().first { it.status == ResultModel.Status.SUCCESS }.data.orEmpty()
        }
        click("В избранное")
        waitFor { "101" in favourites() }
        click("В избранном")
        waitFor { "101" !in favourites() }
        assertTrue(has("В избранное"))
    }

    @Test
    fun ratesWithShortReviewAndSeesIt() {
        login("critic")
        openMovie()
        click("Оценить")
        click("8")
        compose.onNode(hasSetTextAction()).performTextInput("Тихо и красиво")
        click("Сохранить")
        waitFor { has("Ваша оценка: 8") && has("Тихо и красиво") }
        assertTrue(has("critic · 8/10"))
    }

    @Test
    fun readsComments() {
        val other = app.backend.createUser("reader", "secret1")
        runBlocking { koin<ApiRepository>().postMovieRating(101L, other, 9, "Лучший фильм зимы") }
        openMovie()
        waitFor { has("Лучший фильм зимы") }
        assertTrue(has("reader · 9/10") && has("Отзывы (1)"))
    }

    @Test
    fun playsFilmFromSavedPositionAndTrailer() {
        runBlocking { koin<ApiRepository>().saveWatchProgress(token, 1, 1, 95_000L, false, 0, 0L) }
        openMovie()
        click("Продолжить")
        waitFor { webView().let { shadowOf(it).lastLoadedUrl != null } }
        val url = shadowOf(webView()).lastLoadedUrl
        assertTrue(url, url.startsWith("${app.backend.url}/media/$token/") && url.endsWith("/film/" + url.substringAfterLast("/film/")))
        assertTrue(url, url.endsWith("#t=95"))
        click("Назад")
        click("Трейлер")
        waitFor { findView<PlayerView>()?.player?.currentMediaItem != null }
        val trailer = findView<PlayerView>()!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(trailer, trailer.contains("/media/$token/") && trailer.contains("/trailer/"))
    }

    @Test
    fun adCampaignPlaysBeforeFilmAndSendsItsStats() {
        val campaign = app.backend.createCampaign("Зимняя акция", "video", "${app.backend.url}/media/ad.mp4")
        try {
            openMovie()
            click("Смотреть")
            waitFor { has("Реклама 1/1") }
            assertTrue(findView<WebView>() == null)
            // The ad loader reports the break as ended; the slot is held 3 s, then the film starts.
            waitFor { findView<WebView>() != null }
            waitFor { app.backend.adStats.any { it.params["campaign_id"] == campaign.toString() } }
            assertEquals("view", app.backend.adStats.last { it.params["campaign_id"] == campaign.toString() }.params["event"])
        } finally {
            runBlocking { koin<DeleteReklamaCampaignUseCase>()(campaign) }
        }
    }

    @Test
    fun savesProgressWhilePlaying() {
        openMovie()
        click("Смотреть")
        val web = webView()
        // The page answers the position script; under Robolectric the test gives its answer.
        waitFor { shadowOf(web).lastEvaluatedJavascriptCallback != null }
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("[1234.5,6720]")
        waitFor { koin<ApiRepository>().getWatchProgress(token)?.positionMs == 1_234_500L }
        click("Назад")
        waitFor { has("Продолжить") }
    }

    @Test
    fun afterReturnShowsAchievementThenRecommendations() {
        // Four countries seen before; this film's is the fifth, which unlocks the explorer badge.
        koin<CheckAndUnlockAchievementsUseCase>()(1L, "x", emptyList(), listOf("Франция", "Италия", "Япония", "США"), false, 0L, 0L, 12)
        openMovie()
        click("Смотреть")
        webView()
        click("Назад")
        waitFor { has("Achievement Unlocked!") }
        click("Nice!")
        waitFor { has("Похожее") }
    }

    private fun roomCode(): String {
        val code = Regex("[A-Z2-9]{6}")
        waitFor { has("Код комнаты") }
        return compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("room code") { node ->
            node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().any { code.matches(it.text) }
        }, useUnmergedTree = true).fetchSemanticsNodes().first()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first { code.matches(it.text) }.text
    }

    private fun roomStatus(code: String, userId: Long) =
        runBlocking { koin<ApiRepository>().getWatchRoomStatus(code, userId, 0) }!!

    @Test
    fun hostsRoomSeesWhoJoinsSendsReactionsAndStartsCountdown() {
        login("host")
        openMovie()
        click("Смотреть вместе")
        val code = roomCode()
        val friend = app.backend.createUser("friend", "secret1")
        runBlocking { koin<ApiRepository>().joinWatchRoom(code, friend, "Друг") }
        waitFor { has("В комнате (2):") && has("Друг") }
        click("🔥")
        waitFor { roomStatus(code, friend).newReactions.any { it.emoji == "🔥" } }
        click("Начать")
        waitFor { has("Запуск через") }
    }

    @Test
    fun playAndPauseGoToEveryoneInTheRoom() {
        val host = login("host2")
        openMovie()
        click("Смотреть вместе")
        val code = roomCode()
        val friend = app.backend.createUser("friend2", "secret1")
        runBlocking { koin<ApiRepository>().joinWatchRoom(code, friend, "Друг") }
        // The friend presses play: the room is watching, and the host goes on to the movie in the room.
        runBlocking { koin<ApiRepository>().sendPlaybackToggle(code, friend, "play") }
        waitFor { has("Комната $code") }
        click("Смотреть")
        webView()
        waitFor { compose.onAllNodesWithContentDescription("Pause (синхронно)").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Pause (синхронно)").onFirst().performClick()
        waitFor { roomStatus(code, friend).let { it.playbackAction == "pause" && it.playbackUserId == host } }
        compose.onAllNodesWithContentDescription("Play (синхронно)").onFirst().performClick()
        waitFor { roomStatus(code, friend).let { it.playbackAction == "play" && it.playbackUserId == host } }
    }
}

package com.example.phonepresentation

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.source.local.LocalStorageSource
import com.example.domain.model.DeviceType
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository
import com.example.domain.usecase.AddMovieToFavoriteUseCase
import com.example.domain.usecase.AddMovieToYouWatchUseCase
import com.example.domain.usecase.CheckAndUnlockAchievementsUseCase
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase
import com.example.domain.usecase.LoginUserUseCase
import com.example.hdspintv.MainActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Year
import java.util.concurrent.TimeUnit

/**
 * The phone movie card, player and watch together, each job from the phone main screen as MainActivity
 * shows it, against the backend stand-in.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneMovieScreensTest {

    /** The signed-in user; the main screen's tabs read the account when they are built. */
    private var me = 0L

    @get:Rule val app = AppRule(DeviceType.PHONE) { backend ->
        me = backend.createUser("viewer", "secret1")
        runBlocking {
            koin<LoginUserUseCase>()("viewer", "secret1").first { it.status != ResultModel.Status.LOADING }
            koin<AddMovieToFavoriteUseCase>()("104").first { it.status != ResultModel.Status.LOADING }
            koin<AddMovieToYouWatchUseCase>()("105").first { it.status != ResultModel.Status.LOADING }
        }
    }
    private val compose get() = app.compose
    private val backend get() = app.backend

    // Movie 101 of the stand-in's movies.json: a film from one country, with its player token.
    private val title = "Северный ветер"
    private val token = "8ab7b324ce1c6ed162abde89d26d9b97"

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Lets time pass (compose clock, main looper, real network) until [what] holds. */
    private fun waitFor(seconds: Int = 20, what: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!what()) {
            if (System.currentTimeMillis() > end) {
                println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE))
                error("timed out")
            }
            compose.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    private fun click(text: String) {
        waitFor { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The main screen past its first-launch dialog (the first test of a run also warms the JVM up). */
    private fun start() {
        waitFor(60) { has("Понятно") }
        click("Понятно")
    }

    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Waits for the card of [movie] (the main screen's tabs gone). */
    private fun detailsOf(movie: String) = waitFor { has("Трейлер") && has(movie) && !has("Каталог") }

    /** Opens the card that [card] finds (one node, on the tab shown, so a real tap reaches it). */
    private fun open(card: SemanticsMatcher, movie: String) {
        waitFor { compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(card).performClick()
        detailsOf(movie)
    }

    /** A card on the list of the tab that shows [marker] (all tabs stay composed, one is shown). */
    private fun cardOnList(movie: String, marker: String) =
        hasText(movie) and hasClickAction() and hasAnyAncestor(hasScrollAction() and hasAnyDescendant(hasText(marker)))

    /** Opens [movie] (of [year]) from the catalog tab, whose cards alone show the year. */
    private fun openFromCatalog(movie: String = title, year: String = "${Year.now().value - 1}") {
        click("Каталог")
        open(hasText(movie) and hasText(year) and hasClickAction(), movie)
    }

    private fun <T : View> findView(type: Class<T>, v: View = compose.activity.window.decorView): T? =
        if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findView(type, g.getChildAt(it)) } }

    private fun webView(): WebView {
        waitFor { findView(WebView::class.java) != null }
        return findView(WebView::class.java)!!
    }

    /**
     * Back from the player to the card over a slow network: the stand-in holds its answers while the return
     * animation plays as the test waits, until the card shows its movie again; [then] runs before the answers come.
     */
    private fun backToCardOnSlowNetwork(then: () -> Unit = {}) = backend.holding {
        compose.mainClock.autoAdvance = false
        click("Назад")
        waitFor { has("Трейлер") && !has("Назад") }
        then()
        compose.mainClock.autoAdvance = true
    }

    /** Opens the entry [entry] of the profile tab. */
    private fun openFromProfile(entry: String) {
        click("Профиль")
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Профиль"))).performScrollToNode(hasText(entry))
        click(entry)
    }

    private fun roomStatus(code: String, userId: Long) =
        runBlocking { koin<ApiRepository>().getWatchRoomStatus(code, userId, 0) }!!

    @Test
    fun opensMovieFromEachTab() {
        start()
        // The home tab's first film, once its hero has loaded.
        waitFor { compose.onAllNodes(hasText("Смотреть") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Смотреть") and hasClickAction()).performClick()
        waitFor { has("Трейлер") && !has("Каталог") }
        back()
        openFromCatalog("Last Train Home", "2022")
        back()
        click("Избранное")
        open(cardOnList("Тихая гавань", "Избранное"), "Тихая гавань")
        back()
        click("Профиль")
        open(cardOnList("Paper Moon Circus", "Смотрю"), "Paper Moon Circus")
    }

    @Test
    fun addsAndRemovesFavourite() {
        start()
        // Already a favourite: the label shows once the card's one favourite check has come back.
        runBlocking { koin<AddMovieToFavoriteUseCase>()("101").first { it.status == ResultModel.Status.SUCCESS } }
        openFromCatalog()
        fun favourites() = runBlocking {
            koin<GetFavoritesMoviesIdsListUseCase>()().first { it.status == ResultModel.Status.SUCCESS }.data.orEmpty()
        }
        click("В избранном")
        waitFor { "101" !in favourites() }
        // A user's pause before the next tap: the removal's answer has reached the card.
        val next = System.currentTimeMillis() + 1_000
        waitFor { System.currentTimeMillis() > next }
        click("В избранное")
        waitFor { "101" in favourites() && has("В избранном") }
    }

    @Test
    fun refusedFavouriteAddRollsBack() {
        // A session whose user the backend no longer has: the card offers the heart, the backend refuses the add.
        koin<LocalStorageSource>().setLoginData("viewer", "secret1", 99L)
        start()
        openFromCatalog()
        click("В избранное")
        waitFor { has("В избранное") }
    }

    @Test
    fun ratesWithShortReviewAndSeesIt() {
        start()
        openFromCatalog()
        click("Оценить")
        click("8")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Тихо и красиво")
        click("Сохранить")
        waitFor { has("Ваша оценка: 8") && has("Тихо и красиво") && has("viewer · 8/10") }
    }

    @Test
    fun readsComments() {
        val other = backend.createUser("reader", "secret1")
        runBlocking { koin<ApiRepository>().postMovieRating(101L, other, 9, "Лучший фильм зимы") }
        start()
        openFromCatalog()
        waitFor { has("Лучший фильм зимы") && has("reader · 9/10") }
    }

    @Test
    fun playsFilmFromSavedPositionAndTrailer() {
        runBlocking { koin<ApiRepository>().saveWatchProgress(token, 1, 1, 95_000L, false, 0, 0L) }
        start()
        openFromCatalog()
        click("Продолжить")
        waitFor { shadowOf(webView()).lastLoadedUrl != null }
        val url = shadowOf(webView()).lastLoadedUrl
        assertTrue(url, url.startsWith("${backend.url}/media/$token/") && url.contains("/film/") && url.endsWith("#t=95"))

        click("Назад")
        click("Трейлер")
        waitFor { findView(PlayerView::class.java)?.player?.currentMediaItem != null }
        val trailer = findView(PlayerView::class.java)!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(trailer, trailer.contains("/media/$token/") && trailer.contains("/trailer/"))
    }

    @Test
    fun resumedFilmKeepsItsBarInYouWatch() {
        runBlocking { koin<ApiRepository>().saveWatchProgress(token, 1, 1, 1_800_000L, false, 0, 5_400_000L) }
        start()
        openFromCatalog()
        click("Продолжить")
        val web = webView()
        // The page tells the position before it knows the film's length.
        waitFor { shadowOf(web).lastEvaluatedJavascriptCallback != null }
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("[1800,0]")
        click("Назад")
        detailsOf(title)
        back()
        openFromProfile("История просмотров")
        // A third of the film watched, as before.
        waitFor { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f / 3, 0f..1f))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun continueWatchingRowShowsFilmJustWatched() {
        // The home tab's continue-watching row: its cards alone are keyed by the bare movie id (Paper Moon Circus is on it).
        val row = SemanticsMatcher("continue-watching row") { it.config.getOrNull(SemanticsProperties.IndexForKey)?.invoke(105L)?.let { i -> i >= 0 } == true }
        start()
        waitFor { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        openFromCatalog()
        click("Смотреть")
        webView()
        click("Назад")
        detailsOf(title)
        back()
        click("Главная")
        waitFor { compose.onAllNodes(hasText(title) and hasAnyAncestor(row)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun adCampaignPlaysBeforeFilmAndSendsItsStats() {
        val campaign = backend.createCampaign("Зимняя акция", "video", "${backend.url}/media/ad.mp4")
        start()
        openFromCatalog()
        click("Смотреть")
        waitFor { has("Реклама 1/1") }
        assertTrue(findView(WebView::class.java) == null)
        // The ad loader reports the break as ended; the slot is held 3 s, then the film starts.
        webView()
        waitFor { backend.adStats.any { it.params["campaign_id"] == campaign.toString() } }
        assertEquals("view", backend.adStats.last { it.params["campaign_id"] == campaign.toString() }.params["event"])
    }

    @Test
    fun savesProgressWhilePlayingAndResumesThereAfterReturn() {
        start()
        openFromCatalog()
        waitFor { has("Похожие") }
        click("Смотреть")
        val web = webView()
        // The page answers the position script; under Robolectric the test gives its answer.
        waitFor { shadowOf(web).lastEvaluatedJavascriptCallback != null }
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("[1234.5,6720]")
        waitFor { koin<ApiRepository>().getWatchProgress(token)?.positionMs == 1_234_500L }
        // Back on the card, it offers to continue from there.
        click("Назад")
        waitFor { has("Трейлер") && !has("Назад") }
        click("Продолжить")
        waitFor { findView(WebView::class.java)?.let { shadowOf(it).lastLoadedUrl } != null }
        val url = shadowOf(webView()).lastLoadedUrl
        assertTrue(url, url.endsWith("#t=1234"))
    }

    @Test
    fun afterReturnShowsAchievementThenRecommendations() {
        // Four countries seen before; this film's is the fifth, which unlocks the explorer badge.
        koin<CheckAndUnlockAchievementsUseCase>()(1L, "x", emptyList(), listOf("Франция", "Италия", "Япония", "США"), false, 0L, 0L, 12)
        start()
        openFromCatalog()
        // The card settled (its similar titles loaded, each with its category's name) before play, so its return
        // is the only resume that counts.
        waitFor { compose.onAllNodes(hasText("Город в огнях") and hasText("Сериалы")).fetchSemanticsNodes().isNotEmpty() }
        click("Смотреть")
        // Back once the player has taken the card's place (the card then resumes again).
        webView()
        waitFor { !has("Трейлер") }
        backToCardOnSlowNetwork()
        waitFor { has("Achievement Unlocked!") }
        click("Nice!")
        waitFor { has("Похожее") }
        // Its cards name their category, as the similar row does, not by its id.
        assertTrue(listOf("26", "29").none { has(it) })
    }

    @Test
    fun viewingIsKeptWhenLeavingRightAfterReturn() {
        koin<CheckAndUnlockAchievementsUseCase>()(1L, "x", emptyList(), listOf("Франция", "Италия", "Япония", "США"), false, 0L, 0L, 12)
        start()
        openFromCatalog()
        waitFor { has("Похожие") }
        click("Смотреть")
        webView()
        waitFor { !has("Трейлер") }
        // Off the card again, on to the profile tab, before the card's recommendations have come.
        backToCardOnSlowNetwork {
            back()
            waitFor { has("Каталог") && !has("Трейлер") }
            click("Профиль")
        }
        // The viewing counted: its fifth country unlocked the explorer badge.
        openFromProfile("Достижения")
        waitFor { has("✓ Получено") }
    }

    @Test
    fun hostsRoomSeesWhoJoinsReactsCountsDownAndPlaysAndPausesForEveryone() {
        start()
        openFromCatalog()
        click("Смотреть вместе")
        waitFor { has("Код комнаты") }
        val code = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
            .first { Regex("[A-Z2-9]{6}").matches(it) }
        val friend = backend.createUser("friend", "secret1")
        runBlocking { koin<ApiRepository>().joinWatchRoom(code, friend, "Друг") }
        waitFor { has("В комнате (2):") && has("Друг") }
        click("🔥")
        waitFor { roomStatus(code, friend).newReactions.any { it.emoji == "🔥" } }
        click("Начать")
        waitFor { has("Запуск через") }
        // When the countdown ends the host goes on to the movie, in the room.
        waitFor { has("Комната $code") }
        click("Смотреть")
        webView()
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Pause (синхронно)").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Pause (синхронно)").onFirst().performClick()
        waitFor { roomStatus(code, friend).let { it.playbackAction == "pause" && it.playbackUserId == me } }
        compose.onAllNodesWithContentDescription("Play (синхронно)").onFirst().performClick()
        waitFor { roomStatus(code, friend).let { it.playbackAction == "play" && it.playbackUserId == me } }
        assertEquals(2, roomStatus(code, friend).members.size)
    }

    @Test
    fun nextStartOpensTheWatchTogetherScreenItWasLeftOn() {
        start()
        openFromCatalog()
        click("Смотреть вместе")
        waitFor { has("Код комнаты") }
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { waitFor { has("Код комнаты") && has(title) } }
    }
}

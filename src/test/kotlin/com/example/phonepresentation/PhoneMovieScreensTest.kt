package com.example.phonepresentation

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.repository.LocalStorageRepositoryImpl
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository
import com.example.domain.usecase.CheckAndUnlockAchievementsUseCase
import com.example.domain.usecase.DeleteReklamaCampaignUseCase
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase
import com.example.domain.usecase.LoginUserUseCase
import com.example.hdspintv.di.appModule
import com.example.hdspintv.di.dataModule
import com.example.hdspintv.di.domainModule
import com.example.phonepresentation.screen.movie_details.MovieDetailsScreen
import com.example.phonepresentation.screen.movie_details.MovieDetailsScreenViewModel
import com.example.phonepresentation.screen.player.PlayerScreen
import com.example.phonepresentation.screen.watch_together.WatchTogetherHostScreen
import com.example.phonepresentation.screen.watch_together.WatchTogetherViewModel
import com.example.testing.TestBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The phone movie card, player and watch-together host screen against the backend stand-in.
 * App and the phone Koin module are not in the build yet, so the screens are set as content
 * directly and Koin is started here with the app's modules and the two view models as the phone
 * module defines them.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class PhoneMovieScreensTest {

    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend.server
    private lateinit var activity: ActivityController<ComponentActivity>

    // Movie 101 of the stand-in's movies.json: a film from one country, with its player token.
    private val title = "Северный ветер"
    private val token = "8ab7b324ce1c6ed162abde89d26d9b97"

    @Before
    fun startApp() {
        val app = RuntimeEnvironment.getApplication()
        startKoin {
            androidContext(app)
            modules(appModule, domainModule, dataModule, module {
                viewModel {
                    MovieDetailsScreenViewModel(
                        get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
                        get(), get(), get(), localStorageRepository = get<LocalStorageRepositoryImpl>(),
                        appScope = get<CoroutineScope>(qualifier = named("AppScope")),
                    )
                }
                viewModel { WatchTogetherViewModel(get(), get(), get(), get(), get(), get(), get<LocalStorageRepositoryImpl>()) }
            })
        }
    }

    @After
    fun stopApp() = stopKoin()

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun show(content: @Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.get().setContent { content() }
    }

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
        val id = backend.createUser(name, "secret1")
        runBlocking { koin<LoginUserUseCase>()(name, "secret1").first { it.status != ResultModel.Status.LOADING } }
        return id
    }

    private fun <T : View> findView(type: Class<T>, v: View = activity.get().window.decorView): T? =
        if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findView(type, g.getChildAt(it)) } }

    private fun webView(): WebView {
        waitFor { findView(WebView::class.java) != null }
        return findView(WebView::class.java)!!
    }

    private fun details(onPlay: (String, Long, Boolean) -> Unit = { _, _, _ -> }, roomCode: String? = null) = show {
        MovieDetailsScreen("101", onPlay, {}, {}, { _, _, _ -> }, roomCode)
    }

    private fun roomStatus(code: String, userId: Long) =
        runBlocking { koin<ApiRepository>().getWatchRoomStatus(code, userId, 0) }!!

    @Test
    fun addsAndRemovesFavourite() {
        login("fav_user")
        details()
        fun favourites() = runBlocking {
            koin<GetFavoritesMoviesIdsListUseCase>()().first { it.status == ResultModel.Status.SUCCESS }.data.orEmpty()
        }
        click("В избранное")
        waitFor { "101" in favourites() }
        click("В избранном")
        waitFor { "101" !in favourites() && has("В избранное") }
    }

    @Test
    fun ratesWithShortReviewAndSeesIt() {
        login("critic")
        details()
        click("Оценить")
        click("8")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Тихо и красиво")
        click("Сохранить")
        waitFor { has("Ваша оценка: 8") && has("Тихо и красиво") && has("critic · 8/10") }
    }

    @Test
    fun readsComments() {
        val other = backend.createUser("reader", "secret1")
        runBlocking { koin<ApiRepository>().postMovieRating(101L, other, 9, "Лучший фильм зимы") }
        details()
        waitFor { has("Лучший фильм зимы") && has("reader · 9/10") && has(title) }
    }

    @Test
    fun playsFilmFromSavedPositionAndTrailer() {
        runBlocking { koin<ApiRepository>().saveWatchProgress(token, 1, 1, 95_000L, false, 0, 0L) }
        var played: Triple<String, Long, Boolean>? = null
        details(onPlay = { t, p, trailer -> played = Triple(t, p, trailer) })
        click("Продолжить")
        assertEquals(Triple(token, 95_000L, false), played)
        click("Трейлер")
        assertEquals(Triple(token, 0L, true), played)

        show { PlayerScreen(token, 95_000L, false, null) {} }
        waitFor { shadowOf(webView()).lastLoadedUrl != null }
        val url = shadowOf(webView()).lastLoadedUrl
        assertTrue(url, url.startsWith("${backend.url}/media/$token/") && url.contains("/film/") && url.endsWith("#t=95"))

        show { PlayerScreen(token, 0L, true, null) {} }
        waitFor { findView(PlayerView::class.java)?.player?.currentMediaItem != null }
        val trailer = findView(PlayerView::class.java)!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(trailer, trailer.contains("/media/$token/") && trailer.contains("/trailer/"))
    }

    @Test
    fun adCampaignPlaysBeforeFilmAndSendsItsStats() {
        val campaign = backend.createCampaign("Зимняя акция", "video", "${backend.url}/media/ad.mp4")
        try {
            show { PlayerScreen(token, 0L, false, null) {} }
            waitFor { has("Реклама 1/1") }
            assertTrue(findView(WebView::class.java) == null)
            // The ad loader reports the break as ended; the slot is held 3 s, then the film starts.
            webView()
            waitFor { backend.adStats.any { it.params["campaign_id"] == campaign.toString() } }
            assertEquals("view", backend.adStats.last { it.params["campaign_id"] == campaign.toString() }.params["event"])
        } finally {
            runBlocking { koin<DeleteReklamaCampaignUseCase>()(campaign) }
        }
    }

    @Test
    fun savesProgressWhilePlaying() {
        show { PlayerScreen(token, 0L, false, null) {} }
        val web = webView()
        // The page answers the position script; under Robolectric the test gives its answer.
        waitFor { shadowOf(web).lastEvaluatedJavascriptCallback != null }
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("[1234.5,6720]")
        waitFor { koin<ApiRepository>().getWatchProgress(token)?.positionMs == 1_234_500L }
    }

    @Test
    fun afterReturnShowsAchievementThenRecommendations() {
        // Four countries seen before; this film's is the fifth, which unlocks the explorer badge.
        koin<CheckAndUnlockAchievementsUseCase>()(1L, "x", emptyList(), listOf("Франция", "Италия", "Япония", "США"), false, 0L, 0L, 12)
        details()
        click("Смотреть")
        activity.pause().stop().start().resume()
        waitFor { has("Achievement Unlocked!") }
        click("Nice!")
        waitFor { has("Похожее") }
    }

    @Test
    fun hostsRoomSeesWhoJoinsReactsStartsCountdownAndGoesToTheMovie() {
        login("host")
        var opened: Pair<Long, String>? = null
        show { WatchTogetherHostScreen(101L, title, "", { id, code -> opened = id to code }, {}) }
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
        // Watching begins: the host goes on to the movie with the room code, still in the room.
        runBlocking { koin<ApiRepository>().sendPlaybackToggle(code, friend, "play") }
        waitFor { opened != null }
        assertEquals(101L to code, opened)
        assertTrue(roomStatus(code, friend).members.size == 2)
    }

    @Test
    fun playAndPauseGoToEveryoneInTheRoom() {
        val host = login("host2")
        val repo = koin<ApiRepository>()
        val code = runBlocking { repo.createWatchRoom(101L, title, "", host, "host2") }!!.roomCode
        val friend = backend.createUser("friend2", "secret1")
        runBlocking { repo.joinWatchRoom(code, friend, "Друг") }
        show { PlayerScreen(token, 0L, false, code) {} }
        webView()
        waitFor { compose.onAllNodesWithContentDescription("Pause (синхронно)").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Pause (синхронно)").onFirst().performClick()
        waitFor { roomStatus(code, friend).let { it.playbackAction == "pause" && it.playbackUserId == host } }
        compose.onAllNodesWithContentDescription("Play (синхронно)").onFirst().performClick()
        waitFor { roomStatus(code, friend).let { it.playbackAction == "play" && it.playbackUserId == host } }
    }
}

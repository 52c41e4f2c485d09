package com.example.phonepresentation

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.source.remote.ApiRemoteSource
import com.example.domain.model.DeviceType
import com.example.domain.model.ResultModel
import com.example.domain.model.SeriesSnapshot
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.AddMovieToFavoriteUseCase
import com.example.domain.usecase.AddMovieToYouWatchUseCase
import com.example.domain.usecase.GetChatMessagesUseCase
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase
import com.example.domain.usecase.LoginUserUseCase
import com.example.domain.usecase.SaveWatchProgressUseCase
import com.example.domain.usecase.SendChatMessageUseCase
import com.example.stubs.backend.BackendStandIn
import com.example.testing.AppRule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The five tabs of the phone main screen (home, catalog, favourites, chat, profile) as MainActivity
 * shows them, against the backend stand-in. All five pages stay composed, so each lookup is held to
 * its page's list (by a key only that list has) or to a text only that page shows.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneTabsTest {

    @get:Rule(order = 0) val test = TestName()

    @get:Rule(order = 1) val app = AppRule(DeviceType.PHONE) { prepare(it) }

    private val compose get() = app.compose

    // Stand-in movies (movies.json): 106 a series, 101 and 102 films, 108 an anime, 110 a cartoon series.
    private val deepSignalToken = "e50c60ab75032f6b4495012a7452ef85"

    private var userId = 0L

    /** Each test's data on the fresh stand-in, before the launch; the what's-new note counts as seen. */
    private fun prepare(b: BackendStandIn) {
        koin<LocalStorageRepository>().setLastSeenChangelogVersion(Int.MAX_VALUE)
        when (test.methodName) {
            "home_rowsWidgetAndQuickLook" -> {
                logIn(b, "viewer")
                done(koin<AddMovieToYouWatchUseCase>()("106"))
                runBlocking { koin<SaveWatchProgressUseCase>()(deepSignalToken, 1, 2, 60_000, isSerial = true) }
                // Seen when the series had one season; the stand-in now has two.
                koin<LocalStorageRepository>().setSeriesSnapshot(deepSignalToken, SeriesSnapshot(1, mapOf(1 to 8)))
            }
            "favourites_searchSortRemoveClearAndForYou" -> {
                logIn(b, "fan")
                listOf("101", "106", "108").forEach { done(koin<AddMovieToFavoriteUseCase>()(it)) }
            }
            "chat_readReplyAttachAndSend" -> {
                val anna = b.createUser("anna", "secret1")
                runBlocking { koin<SendChatMessageUseCase>()(anna, "anna", 4, "Привет всем") }
                logIn(b, "chatter")
            }
            "profile_userWatchingLogoutThenGuestEntries" -> {
                logIn(b, "viewer")
                done(koin<AddMovieToYouWatchUseCase>()("101"))
            }
            "profile_adminBlock" -> {
                logIn(b, "admin", group = 1)
                runBlocking { koin<ApiRemoteSource>().submitContentRequest(userId.toInt(), "movie", "Дюна", "2021", null) }
            }
        }
    }

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun <T> done(flow: Flow<ResultModel<T>>) = runBlocking { flow.first { it.status != ResultModel.Status.LOADING } }

    private fun logIn(b: BackendStandIn, name: String, group: Int = 0) {
        userId = b.createUser(name, "secret1", group)
        assertEquals(ResultModel.Status.SUCCESS, done(koin<LoginUserUseCase>()(name, "secret1")).status)
    }

    /** Lets the main looper's clock run on, so the view models' debounce delays pass. */
    private fun idle(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun exists(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /**
     * Under Robolectric the wait's clock is the looper's, which runs far ahead of the real network: each
     * check that fails gives the stand-in's answers a little real time.
     */
    private fun shownOrPause(shown: Boolean) = shown || false.also { Thread.sleep(20) }

    private fun waitFor(m: SemanticsMatcher, ms: Long = 15_000) = compose.waitUntil(ms) { shownOrPause(exists(m)) }

    private fun waitGone(m: SemanticsMatcher) = compose.waitUntil(15_000) { shownOrPause(!exists(m)) }

    /** Waits until [list] shows [shown] and not [hidden] (a list that is still loading shows neither). */
    private fun waitShows(list: SemanticsMatcher, shown: String, hidden: String) = compose.waitUntil(15_000) {
        shownOrPause(exists(hasText(shown) and hasAnyAncestor(list)) && !exists(hasText(hidden) and hasAnyAncestor(list)))
    }

    private fun click(m: SemanticsMatcher) {
        waitFor(m)
        compose.onAllNodes(m).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun tab(label: String) = click(hasText(label) and hasClickAction() and hasContentDescription(label))

    /** The lazy list that has an item with [key] (the keys tell the pages' lists apart). */
    private fun listWithKey(key: String) = SemanticsMatcher("list with item key $key") { node ->
        node.config.getOrNull(SemanticsProperties.IndexForKey)?.invoke(key)?.let { it >= 0 } == true
    }

    private fun scrollTo(list: SemanticsMatcher, key: String) {
        waitFor(listWithKey(key))
        compose.onNode(list).performScrollToKey(key)
    }

    private fun input(m: SemanticsMatcher, text: String) {
        waitFor(m)
        compose.onNode(m).performTextInput(text)
    }

    @Test
    fun home_rowsWidgetAndQuickLook() {
        val home = listWithKey("hero")
        waitFor(hasText("ФИЛЬМ") and hasAnyAncestor(home))
        waitFor(hasText("Продолжить просмотр"))
        waitFor(hasText("Вышли новые серии"))
        scrollTo(home, "new_header")
        waitFor(hasText("Новинки") and hasAnyAncestor(home))
        scrollTo(home, "tmdb_header")
        waitFor(hasText("Популярные новинки") and hasAnyAncestor(home))
        scrollTo(home, "popular_header")
        waitFor(hasText("Популярное") and hasAnyAncestor(home))
        // Long-press a card of the popular row: its quick look adds the movie to the favourites.
        val card = hasText("Little Foxes") and hasClickAction() and hasAnyAncestor(home)
        waitFor(card)
        compose.onAllNodes(card).onFirst().performTouchInput { longClick() }
        click(hasContentDescription("Избранное") and hasAnyAncestor(isDialog()))
        compose.waitUntil(15_000) { "110" in done(koin<GetFavoritesMoviesIdsListUseCase>()()).data.orEmpty() }
    }

    @Test
    fun catalog_chipsSuggestionsHistoryCategoriesFilterAndGrid() {
        tab("Каталог")
        val grid = listWithKey("row_0")
        waitFor(hasText("Iron Garden") and hasAnyAncestor(grid))
        // Categories narrow the grid.
        click(hasText("Сериалы") and hasClickAction())
        waitShows(grid, "Deep Signal", "Iron Garden")
        click(hasText("Все") and hasClickAction())
        // Search by actor: the stand-in suggests the actor's full name.
        click(hasText("По актёрам"))
        input(hasSetTextAction() and hasText("Имя актёра..."), "Emma")
        compose.waitUntil(15_000) { idle(); exists(hasText("Emma Cole")) }
        click(hasText("Emma Cole"))
        waitShows(grid, "Star Harbor: Return", "Deep Signal")
        // A title search is kept in the search history.
        click(hasText("По названию"))
        input(hasSetTextAction() and hasText("Название..."), "Garden")
        compose.waitUntil(15_000) { idle(); "Garden" in koin<LocalStorageRepository>().getSearchHistory() }
        waitShows(grid, "Iron Garden", "Star Harbor")
        compose.onNode(hasSetTextAction() and hasText("Garden")).performTextReplacement("")
        idle()
        // The filter sheet: one genre.
        click(hasContentDescription("Фильтры"))
        click(hasText("Любой"))
        click(hasText("Фэнтези"))
        click(hasText("Применить (1)"))
        waitShows(grid, "Iron Garden", "Deep Signal")
    }

    @Test
    fun favourites_searchSortRemoveClearAndForYou() {
        tab("Избранное")
        val favourites = listWithKey("section_Фильмы")
        waitFor(hasText("Северный ветер") and hasAnyAncestor(favourites))
        waitFor(hasText("(3)"))
        // Recommendations from the favourites' genres and directors, without the favourites.
        scrollTo(favourites, "for_you_footer")
        waitFor(hasText("Рекомендуем для вас"))
        compose.onNode(favourites).performScrollToIndex(0)
        input(hasSetTextAction() and hasText("Поиск по избранному"), "Deep")
        waitGone(hasText("Северный ветер") and hasAnyAncestor(favourites))
        compose.onNode(hasSetTextAction() and hasText("Deep")).performTextReplacement("")
        waitFor(hasText("Северный ветер") and hasAnyAncestor(favourites))
        click(hasText("Сначала новые ▼"))
        waitFor(hasText("Сначала старые ▲"))
        waitFor(hasText("Северный ветер") and hasAnyAncestor(favourites))
        // Swipe a card away: it leaves the favourites on the backend.
        compose.onNode(hasText("Северный ветер") and hasClickAction() and hasAnyAncestor(favourites)).performTouchInput { swipeLeft() }
        compose.waitUntil(15_000) { idle(300); "101" !in done(koin<GetFavoritesMoviesIdsListUseCase>()()).data.orEmpty() }
        click(hasText("Очистить всё"))
        click(hasText("Подтвердить"))
        compose.waitUntil(15_000) { done(koin<GetFavoritesMoviesIdsListUseCase>()()).data.orEmpty().isEmpty() }
        waitFor(hasText("В избранном пока ничего нет"))
    }

    // Without a set screen size: with one, a text field in a dialog never lets Robolectric idle
    // (robolectric/robolectric#8460).
    @Test
    @Config(qualifiers = "port")
    fun chat_readReplyAttachAndSend() {
        tab("Чат")
        waitFor(hasText("Привет всем"))
        click(hasContentDescription("Ответить"))
        waitFor(hasText("Ответ: anna"))
        click(hasContentDescription("Прикрепить фильм"))
        input(hasSetTextAction() and hasAnyAncestor(isDialog()), "Harbor")
        compose.waitUntil(15_000) { idle(); exists(hasText("Star Harbor: Return") and hasAnyAncestor(isDialog())) }
        click(hasText("Star Harbor") and hasClickAction() and hasAnyAncestor(isDialog()))
        waitFor(hasText("Фильм"))
        input(hasSetTextAction() and hasText("Написать в чат..."), "Смотрим вечером?")
        click(hasContentDescription("Отправить"))
        val sent = { runBlocking { koin<GetChatMessagesUseCase>()(1) }.firstOrNull() }
        compose.waitUntil(15_000) { sent() != null }
        val message = sent()!!
        assertEquals(listOf(userId, "chatter", "Смотрим вечером?", 102L, 1),
            listOf(message.userId, message.displayName, message.message, message.movieId, message.replyToId))
    }

    @Test
    @Config(qualifiers = "port")
    fun chat_aRefusedMessageComesBackToTheInput() {
        tab("Чат")
        input(hasSetTextAction() and hasText("Написать в чат..."), "Всем привет")
        click(hasContentDescription("Отправить"))
        compose.waitForIdle()
        // The stand-in refuses a guest's message: it goes back to the field, to be sent again.
        waitFor(hasSetTextAction() and hasText("Всем привет"))
    }

    @Test
    fun profile_userWatchingLogoutThenGuestEntries() {
        tab("Профиль")
        val profile = listWithKey("entries")
        waitFor(hasText("viewer") and hasAnyAncestor(profile))
        waitFor(hasText("🔥 Серия:", substring = true))
        waitFor(hasText("Северный ветер") and hasAnyAncestor(profile))
        scrollTo(profile, "logout")
        click(hasText("Выйти"))
        // The main screen is built anew, as at a fresh start: home no longer shows the old user's row and
        // the favourites tab asks the guest to log in.
        waitGone(hasText("Продолжить просмотр"))
        tab("Избранное")
        waitFor(hasText("Войдите в аккаунт"))
        tab("Профиль")
        scrollTo(profile, "guest")
        waitFor(hasText("Зарегистрироваться"))
        click(hasText("Войти") and hasClickAction() and hasAnyAncestor(profile))
        waitFor(hasText("Нет аккаунта? Зарегистрируйтесь."))
    }

    @Test
    fun profile_adminBlock() {
        tab("Профиль")
        val profile = listWithKey("entries")
        scrollTo(profile, "admin")
        waitFor(hasText("Администрирование"))
        waitFor(hasText("Регистрации: 1"))
        click(hasText("Неделя"))
        waitFor(hasText("Регистрации: 1"))
        // Content-request moderation.
        scrollTo(profile, "request_1")
        waitFor(hasText("Дюна · 2021"))
        click(hasText("Отклонить"))
        waitFor(hasText("movie · rejected · ×1"))
        // The show-ads-for-admin/VIP switch is stored.
        scrollTo(profile, "admin")
        val shown = koin<LocalStorageRepository>().getShowAdsForAdminVip()
        click(isToggleable())
        compose.waitUntil(5_000) { koin<LocalStorageRepository>().getShowAdsForAdminVip() != shown }
    }
}

/*
 * A profile screen built as one `LazyColumn` of keyed items, chosen from two derived flags:
 * `signedIn`, from the auth state, and `isAdmin`, from the cached user group. Two effects drive
 * loading. One checks auth once; the other, keyed on both flags, loads the user's data and, for
 * admins, the stats and content requests. Every other value is read from `ProfilePageViewModel`
 * flows, so the page only redraws what the view model publishes. User actions go back as callbacks
 * or view-model calls. `AdminBlock` is stateless, receiving the selected period, the stats and the
 * ads switch with their callbacks.
 */
package com.example.phonepresentation.obsidian.screen.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MovieFilter
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.collectAsLazyPagingItems
import com.example.domain.model.AdminStats
import com.example.domain.model.ResultModel
import com.example.domain.repository.LocalStorageRepository
import com.example.phonepresentation.obsidian.components.HorizontalMovieCard
import com.example.phonepresentation.obsidian.palette.palette
import com.example.phonepresentation.screen.main.pages.profile.ProfilePageViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/** Admin stats periods: label → period sent to the server (null is all time). */
private val STATS_PERIODS = listOf("Всё время" to null, "День" to "day", "Неделя" to "week", "Месяц" to "month")

/**
 * The profile tab. A guest sees log in and register; a signed-in user his name, streak, what he is
 * watching and log out; everyone the entries to settings, history, statistics, achievements, a
 * content request and joining a watch-together room. Group-1 users (admins) get the admin block:
 * usage stats by period, moderation of content requests and the show-ads-for-admin/VIP switch.
 * The clear-history, support and rate-app callbacks are taken as NewMainScreen passes them; no
 * caller gives them anything to do, so the page offers no entry for them.
 */
@Composable
fun NewProfilePage(
    navigateToLoginScreen: () -> Unit,
    navigateToRegisterScreen: () -> Unit,
    navigateToSettingsScreen: () -> Unit,
    navigateToYouWatchScreen: () -> Unit,
    onClearHistory: () -> Unit,
    onLogout: () -> Unit,
    onSupport: (String) -> Unit,
    navigateToMovieDetailsScreen: (String) -> Unit,
    onRateApp: () -> Unit,
    onStatisticsClick: () -> Unit = {},
    onAchievementsClick: () -> Unit = {},
    onContentRequest: (String) -> Unit = {},
    onWatchTogetherJoinClick: () -> Unit = {},
    vm: ProfilePageViewModel = koinViewModel(),
    localStorage: LocalStorageRepository = koinInject(),
) {
    val authState by vm.authState.collectAsState()
    val userInfo by vm.userInfo.collectAsState()
    val streak by vm.streak.collectAsState()
    val adminStats by vm.adminStats.collectAsState()
    val statsPeriod by vm.statsPeriod.collectAsState()
    val showAds by vm.showAdsForAdminVip.collectAsState()
    val contentRequests by vm.contentRequests.collectAsState()
    // Paged items: only the pages read through `watching[index]` below are requested.
    val watching = vm.listMovies.collectAsLazyPagingItems()

    // Anything but a loaded `true`, including null data while the check runs, counts as a guest.
    // The guest block therefore shows until auth resolves.
    val signedIn = authState.data == true
    // The group comes from the cached user data; only group 1 is admin.
    val isAdmin = signedIn && vm.isAdmin(localStorage.getCachedUserGroup())

    // Runs once each time the page enters composition.
    LaunchedEffect(Unit) { vm.checkAuthState() }
    // Re-runs whenever either flag changes. Signing in loads the user's data; gaining admin status
    // adds stats and requests. The current `statsPeriod` is read when the effect runs but is not a
    // key, so changing it does not re-run this effect.
    LaunchedEffect(signedIn, isAdmin) {
        if (signedIn) {
            vm.loadUserInfo()
            vm.loadStreak()
            vm.loadListMovies()
            if (isAdmin) {
                vm.loadAdminStats(statsPeriod)
                vm.loadContentRequests()
            }
        }
    }

    // Each item has a stable key, so items appearing or disappearing with the flags do not disturb
    // the others.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(palette.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "header") {
            Text("Профиль", color = palette.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        if (!signedIn) {
            item(key = "guest") {
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(palette.surface).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        "Войдите, чтобы синхронизировать избранное, историю и писать в чат.",
                        color = palette.textSecondary,
                        fontSize = 14.sp,
                    )
                    Button(
                        onClick = navigateToLoginScreen,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = Color.Black),
                        content = ComposableSingletonsNewProfilePage.loginButtonContent,
                    )
                    OutlinedButton(
                        onClick = navigateToRegisterScreen,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.textPrimary),
                        content = ComposableSingletonsNewProfilePage.registerButtonContent,
                    )
                }
            }
        } else {
            item(key = "user") {
                val user = userInfo.data
                // Until the user info loads, `data` is null and the name is empty.
                val name = user?.name.orEmpty()
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(palette.surface).padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(52.dp).clip(CircleShape).background(palette.accent),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The avatar shows the first letter in upper case. With an empty name it
                        // is an empty accent circle.
                        Text(name.take(1).uppercase(), color = Color.Black, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                    Column(modifier = Modifier.padding(start = 14.dp).weight(1f)) {
                        Text(name, color = palette.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        user?.email?.takeIf { it.isNotBlank() }?.let {
                            Text(it, color = palette.textSecondary, fontSize = 13.sp)
                        }
                        // The streak line appears only once a streak is available.
                        streak?.let {
                            Text(
                                "🔥 Серия: ${it.currentDays} дн. · рекорд ${it.longestDays} дн.",
                                color = palette.ratingGold,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                }
            }
            // The section shows only when the paged list reports items. While the first page is
            // loading the count is 0, so the section appears later.
            if (watching.itemCount > 0) {
                item(key = "watching") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Смотрю",
                                modifier = Modifier.weight(1f),
                                color = palette.textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            TextButton(onClick = navigateToYouWatchScreen) { Text("Все", color = palette.accent) }
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Reading `watching[index]` is what triggers further page loads. Null
                            // placeholders are skipped, so not-yet-loaded slots stay empty.
                            items(watching.itemCount) { index ->
                                watching[index]?.let { movie ->
                                    HorizontalMovieCard(movie, onCardClick = { navigateToMovieDetailsScreen(movie.id.toString()) })
                                }
                            }
                        }
                    }
                }
            }
        }

        item(key = "entries") {
            Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(palette.surface)) {
                ProfileEntry(Icons.Filled.Settings, "Настройки", navigateToSettingsScreen)
                // The history entry leads to the same screen as the watching section's "Все"
                // button.
                ProfileEntry(Icons.Filled.History, "История просмотров", navigateToYouWatchScreen)
                ProfileEntry(Icons.Filled.BarChart, "Моя статистика", onStatisticsClick)
                ProfileEntry(Icons.Filled.EmojiEvents, "Достижения", onAchievementsClick)
                // This entry passes an empty string to `onContentRequest`.
                ProfileEntry(Icons.Filled.MovieFilter, "Заказать фильм", { onContentRequest("") })
                ProfileEntry(Icons.Filled.Groups, "Смотреть вместе", onWatchTogetherJoinClick)
            }
        }

        if (isAdmin) {
            item(key = "admin") {
                AdminBlock(
                    stats = adminStats,
                    period = statsPeriod,
                    onPeriod = { vm.setStatsPeriod(it) },
                    showAds = showAds,
                    onShowAds = { vm.setShowAdsForAdminVip(it) },
                )
            }
            item(key = "requests_header") {
                Text("Заявки на контент", color = palette.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // `contentRequests` may be null before the first load. Both null and null data give an
            // empty list here.
            val requests = contentRequests?.data.orEmpty()
            // "Заявок нет" appears only after a successful empty load. While loading or after a
            // failure, only the header shows.
            if (contentRequests?.status == ResultModel.Status.SUCCESS && requests.isEmpty()) {
                item(key = "requests_empty") { Text("Заявок нет", color = palette.textSecondary, fontSize = 13.sp) }
            }
            // Each request becomes its own lazy item keyed by its id, so ids must be unique within
            // the list.
            requests.forEach { request ->
                item(key = "request_${request.id}") {
                    Column(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.surface).padding(12.dp),
                    ) {
                        Text(
                            listOfNotNull(request.title, request.year).joinToString(" · "),
                            color = palette.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "${request.contentType} · ${request.status} · ×${request.requestCount}",
                            color = palette.textSecondary,
                            fontSize = 12.sp,
                        )
                        request.comment?.takeIf { it.isNotBlank() }?.let {
                            Text(it, color = palette.textSecondary, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        }
                        // Moderation buttons appear only for requests whose status is exactly
                        // "new". The trailing `{}` passes an empty completion callback, so any
                        // list refresh afterwards is up to the view model.
                        if (request.status == "new") {
                            Row {
                                TextButton(onClick = { vm.setContentRequestStatus(request.id, "done") {} }) {
                                    Text("Добавлено", color = palette.accent)
                                }
                                TextButton(onClick = { vm.setContentRequestStatus(request.id, "rejected") {} }) {
                                    Text("Отклонить", color = Color(0xFFFF6B6B))
                                }
                            }
                        }
                    }
                }
            }
        }

        if (signedIn) {
            item(key = "logout") {
                // The view model logs out first, then the caller's `onLogout` runs.
                OutlinedButton(
                    onClick = {
                        vm.logout()
                        onLogout()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFF6B6B)),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.size(8.dp))
                    Text("Выйти")
                }
            }
        }
        // The spacer keeps 24 dp of room after the last item, on top of the list's content
        // padding.
        item(key = "bottom") { Spacer(Modifier.height(24.dp)) }
    }
}

@Composable
private fun ProfileEntry(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The whole row is clickable; the chevron is decoration only.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = palette.accent, modifier = Modifier.size(22.dp))
        Text(label, modifier = Modifier.padding(start = 14.dp).weight(1f), color = palette.textPrimary, fontSize = 15.sp)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = palette.textSecondary)
    }
}

@Composable
private fun AdminBlock(
    stats: ResultModel<AdminStats>?,
    period: String?,
    onPeriod: (String?) -> Unit,
    showAds: Boolean,
    onShowAds: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(palette.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Администрирование", color = palette.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            STATS_PERIODS.forEach { (label, value) ->
                FilterChip(
                    selected = period == value,
                    onClick = { onPeriod(value) },
                    label = { Text(label, fontSize = 12.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        labelColor = palette.textSecondary,
                        selectedContainerColor = palette.accent,
                        selectedLabelColor = Color.Black,
                    ),
                )
            }
        }
        // A null `stats`, meaning nothing loaded yet, falls to `else` and shows nothing. A success
        // with null data also draws nothing.
        when (stats?.status) {
            ResultModel.Status.SUCCESS -> stats.data?.let { s ->
                StatLine("Запуски приложения", s.appOpensRegistered, s.appOpensGuest)
                StatLine("Просмотры карточек", s.cardViewsRegistered, s.cardViewsGuest)
                StatLine("Запуски плеера", s.playerStartsRegistered, s.playerStartsGuest)
                Text("Регистрации: ${s.registrations}", color = palette.textPrimary, fontSize = 13.sp)
            }
            ResultModel.Status.LOADING -> Text("Загрузка...", color = palette.textSecondary, fontSize = 13.sp)
            // The server's message is shown when there is one; otherwise a generic error text.
            ResultModel.Status.FAILURE, ResultModel.Status.ERROR ->
                Text(stats.message ?: "Ошибка загрузки", color = Color(0xFFFF6B6B), fontSize = 13.sp)
            else -> {}
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Показывать рекламу админам и VIP",
                modifier = Modifier.weight(1f),
                color = palette.textPrimary,
                fontSize = 14.sp,
            )
            // The switch is controlled: it shows `showAds` from the view model and only flips once
            // that value changes after `onShowAds`.
            Switch(
                checked = showAds,
                onCheckedChange = onShowAds,
                colors = SwitchDefaults.colors(checkedTrackColor = palette.accent),
            )
        }
    }
}

@Composable
private fun StatLine(label: String, registered: Long, guests: Long) {
    // Renders, for example, "Просмотры карточек: 120 / гости 45": registered users' count first,
    // guests' second.
    Text("$label: $registered / гости $guests", color = palette.textPrimary, fontSize = 13.sp)
}

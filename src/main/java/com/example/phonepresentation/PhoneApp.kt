/*
 * Sets up the phone app's navigation: a NavHost inside a dark Material theme maps each route to
 * its screen and turns each screen's callbacks into navigate or popBackStack calls.
 * buildRouteWithArgs turns a destination's route template and arguments back into a concrete
 * route. PhoneApp uses that route in two ways: to skip restoring a saved route the user is already
 * on, and to report every destination change through onRouteChanged. Screens pass data through
 * back-stack saved state handles: sub-screens of the profile tab leave RESTORE_TAB_KEY on the
 * entry below before popping, and a watch room code travels from the watch-together screens
 * through movie details into the player. LockScreenOrientation separately pins the activity
 * orientation while it stays in composition.
 */
package com.example.phonepresentation

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.phonepresentation.obsidian.screen.main.NewMainScreen
import com.example.phonepresentation.screen.Screens
import com.example.phonepresentation.screen.achievements.AchievementsScreen
import com.example.phonepresentation.screen.auth.AuthScreen
import com.example.phonepresentation.screen.content_request.ContentRequestScreen
import com.example.phonepresentation.screen.content_request.encodeContentRequestPrefillForRoute
import com.example.phonepresentation.screen.movie_details.MovieDetailsScreen
import com.example.phonepresentation.screen.player.PlayerScreen
import com.example.phonepresentation.screen.settings.SettingsScreen
import com.example.phonepresentation.screen.statistics.StatisticsScreen
import com.example.phonepresentation.screen.watch_together.WatchTogetherHostScreen
import com.example.phonepresentation.screen.watch_together.WatchTogetherJoinScreen
import com.example.phonepresentation.screen.you_watch.YouWatchScreen
import java.net.URLDecoder

/**
 * Highest tab index accepted from the main route's "tab" argument, and the tab index that
 * sub-screens hand back when they are closed.
 */
private const val PROFILE_TAB = 4
/**
 * Saved-state key, shared by the screens below, under which a closing screen leaves a tab index on
 * the previous back-stack entry.
 */
private const val RESTORE_TAB_KEY = "restore_tab"

/**
 * Dark scheme built from palette colors; primary and secondary both use the chip accent with black
 * content, and only error uses a fixed literal color.
 */
private val phoneColorScheme = darkColorScheme(
    primary = palette.chipAccent,
    onPrimary = Color.Black,
    secondary = palette.chipAccent,
    onSecondary = Color.Black,
    background = palette.background,
    onBackground = palette.textPrimary,
    surface = palette.backgroundCard,
    onSurface = palette.textPrimary,
    surfaceVariant = palette.chipBg,
    onSurfaceVariant = palette.textSecondary,
    error = Color(0xFFFF6B6B),
    outline = palette.chipBorder
)

/**
 * Построить полный маршрут с подставленными аргументами.
 */
private fun buildRouteWithArgs(routeTemplate: String, arguments: Bundle?): String {
    // With no arguments the template comes back unchanged, placeholders included.
    if (arguments == null) return routeTemplate
    // Matches each "{name}" placeholder and captures the name without braces.
    val argPattern = Regex("\\{([^}]+)\\}")
    var result = routeTemplate
    argPattern.findAll(routeTemplate).forEach { match ->
        val argName = match.groupValues[1]
        // A placeholder whose argument is missing, or not stored as a String, is left as it is in
        // the result. For example, template "details/{movieId}" with movieId "a b" gives
        // "details/a%20b".
        val argValue = arguments.getString(argName) ?: return@forEach
        // Each value is Uri-encoded, so slashes or spaces in a value cannot split the route into
        // extra segments.
        result = result.replace(match.value, Uri.encode(argValue))
    }
    return result
}

@Composable
fun PhoneApp(
    navController: NavHostController,
    savedRouteToRestore: String? = null,
    onRouteChanged: (String) -> Unit = {}
) {
    // Восстановление сессии: переход на сохранённый маршрут, если он отличается от текущего
    LaunchedEffect(savedRouteToRestore) {
        // A null or blank saved route means there is nothing to restore.
        val saved = savedRouteToRestore?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        val entry = navController.currentBackStackEntry
        // Rebuilds the current concrete route, so the check only finds a match when the saved
        // route was written in the same encoded form that buildRouteWithArgs produces.
        val current = entry?.destination?.route?.let { buildRouteWithArgs(it, entry.arguments) }
        if (current != saved) {
            navController.navigate(saved) {
                // Keeps the default main entry under the restored screen, so back from the
                // restored screen lands on the main screen.
                popUpTo(Screens.Main.withArgs(0)) { inclusive = false }
            }
        }
    }

    // Reports every destination change as a concrete route; the listener is removed when this
    // leaves composition or when navController changes, so a replaced controller is never left
    // with a stale listener.
    DisposableEffect(navController) {
        val listener = NavController.OnDestinationChangedListener { _, destination, arguments ->
            val template = destination.route ?: return@OnDestinationChangedListener
            onRouteChanged(buildRouteWithArgs(template, arguments))
        }
        navController.addOnDestinationChangedListener(listener)
        onDispose { navController.removeOnDestinationChangedListener(listener) }
    }

    MaterialTheme(colorScheme = phoneColorScheme) {
        NavHost(
            navController = navController,
            startDestination = Screens.Main.withArgs(0)
        ) {
            composable(
                Screens.Main(),
                arguments = listOf(navArgument("tab") { type = NavType.StringType; defaultValue = "0" })
            ) { entry ->
                // Значение таба хранится в URL — переживёт Config Change (поворот)
                val tabIndex = entry.arguments?.getString("tab")?.toIntOrNull()?.coerceIn(0, PROFILE_TAB) ?: 0
                NewMainScreen(
                    initialTab = tabIndex,
                    entry = entry,
                    navigateToMovieDetailsScreen = { movieId ->
                        navController.navigate(Screens.MovieDetails.withArgs(movieId))
                    },
                    navigateToLoginScreen = { navController.navigate(Screens.Auth()) },
                    navigateToRegisterScreen = { navController.navigate(Screens.Auth() + "/register") },
                    navigateToSettingsScreen = { navController.navigate(Screens.Settings()) },
                    navigateToYouWatchScreen = { navController.navigate(Screens.YouWatch()) },
                    // As after log in, the main screen is built anew: its tabs check the sign-in again.
                    onLogout = { navController.navigate(Screens.Main.withArgs(0)) { popUpTo(0) } },
                    onStatisticsClick = { navController.navigate(Screens.Statistics()) },
                    onAchievementsClick = { navController.navigate(Screens.Achievements()) },
                    onContentRequest = { prefill ->
                        navController.navigate(
                            Screens.ContentRequest.withArgs(encodeContentRequestPrefillForRoute(prefill))
                        )
                    },
                    onWatchTogetherJoinClick = { navController.navigate(Screens.WatchTogetherJoin()) }
                )
            }

            composable(
                Screens.ContentRequest(),
                arguments = listOf(navArgument("prefillEnc") { type = NavType.StringType })
            ) { entry ->
                val prefillEnc = entry.arguments?.getString("prefillEnc") ?: "_"
                ContentRequestScreen(
                    prefill = prefillEnc,
                    onBack = {
                        navController.previousBackStackEntry?.savedStateHandle?.set(RESTORE_TAB_KEY, PROFILE_TAB)
                        navController.popBackStack()
                    }
                )
            }

            composable(Screens.Settings()) {
                // SettingsScreen takes no back callback, so the system back press is intercepted
                // here to leave the profile tab index before popping.
                BackHandler {
                    navController.previousBackStackEntry?.savedStateHandle?.set(RESTORE_TAB_KEY, PROFILE_TAB)
                    navController.popBackStack()
                }
                SettingsScreen()
            }

            composable(Screens.YouWatch()) { entry ->
                YouWatchScreen(
                    navigateToMovieDetailsScreen = { movieId ->
                        navController.navigate(Screens.MovieDetails.withArgs(movieId))
                    },
                    onBack = {
                        navController.previousBackStackEntry?.savedStateHandle?.set(RESTORE_TAB_KEY, PROFILE_TAB)
                        navController.popBackStack()
                    }
                )
            }
            composable(Screens.Statistics()) {
                StatisticsScreen(onBack = {
                    navController.previousBackStackEntry?.savedStateHandle?.set(RESTORE_TAB_KEY, PROFILE_TAB)
                    navController.popBackStack()
                })
            }
            composable(Screens.Achievements()) {
                AchievementsScreen(onBack = {
                    navController.previousBackStackEntry?.savedStateHandle?.set(RESTORE_TAB_KEY, PROFILE_TAB)
                    navController.popBackStack()
                })
            }

            composable(Screens.Auth()) {
                AuthScreen(
                    initialRegister = false,
                    onSuccessAuth = { 
                        navController.navigate(Screens.Main.withArgs(0)) {
                            // popUpTo(0) clears the whole back stack, so back from the fresh main
                            // screen cannot return to the auth screen.
                            popUpTo(0)
                        }
                    }
                )
            }

            composable(Screens.Auth() + "/register") {
                AuthScreen(
                    initialRegister = true,
                    onSuccessAuth = { 
                        navController.navigate(Screens.Main.withArgs(0)) {
                            // Same as sign-in: registering also replaces the whole stack with a
                            // fresh main screen.
                            popUpTo(0)
                        }
                    }
                )
            }

            composable(
                Screens.MovieDetails(),
                arguments = listOf(
                    navArgument("movieId") { type = NavType.StringType }
                )
            ) { entry ->
                val roomCode = remember(entry) {
                    // The room code is read once per entry; a watch-together screen puts it here
                    // right after navigating to this entry.
                    entry.savedStateHandle.get<String>("watch_room_code")
                }
                MovieDetailsScreen(
                    movieId = entry.arguments?.getString("movieId"),
                    onPlay = { playerToken, savedPositionMs, isTrailer ->
                        navController.navigate(
                            Screens.VideoPlayer.withArgs(
                                playerToken,
                                savedPositionMs.toString(),
                                if (isTrailer) "true" else "false"
                            )
                        )
                        // Прокидываем код комнаты в плеер (только не для трейлера)
                        if (!isTrailer && roomCode != null) {
                            // navigate has already pushed the player, so currentBackStackEntry is
                            // now the player entry and receives the code. Removing the code from
                            // this entry means a later fresh read finds none, while the remembered
                            // value in this composition stays unchanged.
                            navController.currentBackStackEntry?.savedStateHandle?.set("watch_room_code", roomCode)
                            entry.savedStateHandle.remove<String>("watch_room_code")
                        }
                    },
                    onBack = { navController.popBackStack() },
                    onMovieClick = { movieId ->
                        navController.navigate(Screens.MovieDetails.withArgs(movieId))
                    },
                    onWatchTogether = { movieId, title, poster ->
                        navController.navigate(Screens.WatchTogether.withArgs(
                            movieId,
                            Uri.encode(title),
                            Uri.encode(poster)
                        ))
                    },
                    roomCode = roomCode
                )
            }

            composable(
                Screens.VideoPlayer(),
                arguments = listOf(
                    navArgument("playerToken") { type = NavType.StringType },
                    navArgument("savedPositionMs") { type = NavType.StringType; defaultValue = "0" },
                    navArgument("isTrailer") { type = NavType.StringType; defaultValue = "false" }
                )
            ) { entry ->
                val playerToken = entry.arguments?.getString("playerToken")?.takeIf { it.isNotBlank() }?.let { enc ->
                    try {
                        // A decoding failure falls back to the raw string. Note that URLDecoder
                        // also turns "+" into a space, so "a%2Bb" becomes "a+b" but "a+b" becomes
                        // "a b".
                        URLDecoder.decode(enc, "UTF-8")
                    } catch (_: Exception) {
                        enc
                    }
                }
                // Negative or non-numeric positions become 0, so "-500" and "abc" both start
                // playback at 0.
                val positionMs = entry.arguments?.getString("savedPositionMs")?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                // Only the exact string "true" marks a trailer; any other value counts as a full
                // video.
                val isTrailer = entry.arguments?.getString("isTrailer") == "true"
                // Holds the room code that movie details put on this entry just after navigating
                // here; it is null for trailers or when no code was passed.
                val roomCode = remember(entry) {
                    entry.savedStateHandle.get<String>("watch_room_code")
                }
                PlayerScreen(
                    playerToken = playerToken,
                    savedPositionMs = positionMs,
                    isTrailer = isTrailer,
                    roomCode = roomCode,
                    onBack = { navController.popBackStack() }
                )
            }

            composable(
                Screens.WatchTogether(),
                arguments = listOf(
                    navArgument("movieId") { type = NavType.StringType },
                    navArgument("movieTitle") { type = NavType.StringType },
                    navArgument("moviePoster") { type = NavType.StringType }
                )
            ) { entry ->
                val movieIdLong = entry.arguments?.getString("movieId")?.toLongOrNull() ?: 0L
                // Missing title or poster arguments become empty strings.
                val movieTitle = entry.arguments?.getString("movieTitle") ?: ""
                val moviePoster = entry.arguments?.getString("moviePoster") ?: ""
                WatchTogetherHostScreen(
                    movieId = movieIdLong,
                    movieTitle = movieTitle,
                    moviePoster = moviePoster,
                    onNavigateToMovie = { movieId, roomCode ->
                        navController.navigate(Screens.MovieDetails.withArgs(movieId)) {
                            // Removes the host screen with the navigation, so back from movie
                            // details skips the host screen. The room code is set after navigate,
                            // on what is by then the new details entry, which reads it when first
                            // composed.
                            popUpTo(Screens.WatchTogether()) { inclusive = true }
                        }
                        navController.currentBackStackEntry?.savedStateHandle?.set("watch_room_code", roomCode)
                    },
                    onBack = { navController.popBackStack() }
                )
            }

            composable(Screens.WatchTogetherJoin()) { entry ->
                WatchTogetherJoinScreen(
                    onNavigateToMovie = { movieId, roomCode ->
                        navController.navigate(Screens.MovieDetails.withArgs(movieId)) {
                            // Same hand-off as the host screen: the join screen is popped and the
                            // code goes to the new details entry.
                            popUpTo(Screens.WatchTogetherJoin()) { inclusive = true }
                        }
                        navController.currentBackStackEntry?.savedStateHandle?.set("watch_room_code", roomCode)
                    },
                    onBack = {
                        navController.previousBackStackEntry?.savedStateHandle?.set(RESTORE_TAB_KEY, PROFILE_TAB)
                        navController.popBackStack()
                    }
                )
            }
        }
    }
}

/**
 * Applies the given requested-orientation value while this composable is in composition, and
 * restores the previous value when it leaves.
 */
@Composable
fun LockScreenOrientation(orientation: Int) {
    val context = LocalContext.current
    // When the context is not an Activity, activity is null and nothing is changed or restored.
    val activity = context as? Activity
    DisposableEffect(Unit) {
        // Captured before the change, so onDispose can put back exactly what was there.
        val originalOrientation = activity?.requestedOrientation
        activity?.requestedOrientation = orientation
        onDispose {
            // Restores only if there was an activity and a value was captured.
            if (activity != null && originalOrientation != null) {
                activity.requestedOrientation = originalOrientation
            }
        }
    }
}

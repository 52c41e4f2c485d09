/*
 * Hosts the TV app's navigation graph: a main screen, an auth screen, a movie-details screen and a
 * video player, with each destination's callbacks driving moves between them. A saved route can be
 * restored on entry, and every destination change is reported back as a concrete route string;
 * both go through buildRouteWithArgs, so the two sides use the same format. Player arguments
 * travel as strings and are parsed back with defaults that match the declared ones.
 */
package com.example.tvpresentation

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import com.example.tvpresentation.screen.Screens
import com.example.tvpresentation.screen.auth.AuthScreen
import com.example.tvpresentation.screen.auth.AuthScreenViewModel
import com.example.tvpresentation.screen.main.MainScreen
import com.example.tvpresentation.screen.movie_details.MovieDetailsScreen
import com.example.tvpresentation.screen.player.PlayerScreen
import org.koin.androidx.compose.koinViewModel
import java.net.URLDecoder

// Fills the {name} placeholders of a route pattern with the string values from the arguments.
private fun buildRouteWithArgs(routeTemplate: String, arguments: Bundle?): String {
    // With no bundle, placeholders stay in the returned string unfilled.
    if (arguments == null) return routeTemplate
    var route = routeTemplate
    // Matches are taken from the unchanged template, so braces inside a substituted value are
    // never re-matched. For example, "details/{movieId}" with movieId "42" becomes "details/42". A
    // key with no string value in the bundle leaves its placeholder as is.
    Regex("\\{([^}]+)\\}").findAll(routeTemplate).forEach { match ->
        val key = match.groupValues[1]
        val value = arguments.getString(key) ?: return@forEach
        route = route.replace(match.value, value)
    }
    return route
}

@Composable
fun TVApp(
    navController: NavHostController,
    savedRouteToRestore: String? = null,
    onRouteChanged: (String) -> Unit = {}
) {
    // Keyed on savedRouteToRestore, so this reruns only when that value changes; a null or blank
    // value does nothing.
    LaunchedEffect(savedRouteToRestore) {
        val route = savedRouteToRestore
        if (!route.isNullOrBlank()) {
            val entry = navController.currentBackStackEntry
            // The current route is rebuilt in the same way the listener reports it, so it can be
            // compared with the saved string.
            val current = entry?.destination?.route?.let { pattern ->
                buildRouteWithArgs(pattern, entry.arguments)
            }

            // Skipping the navigation when the routes are equal avoids stacking a duplicate entry.
            // Popping to main without removing it leaves main as the entry beneath the restored
            // screen.
            if (current != route) {
                navController.navigate(route) {
                    popUpTo(Screens.Main()) { inclusive = false }
                }
            }
        }
    }

    // The listener is tied to this controller and removed on dispose, so a replaced controller
    // stops reporting. Destinations without a route pattern are not reported.
    DisposableEffect(navController) {
        val listener = NavController.OnDestinationChangedListener {
                _, destination, arguments ->
            val pattern = destination.route ?: return@OnDestinationChangedListener
            val full = buildRouteWithArgs(pattern, arguments)
            onRouteChanged(full)
        }

        navController.addOnDestinationChangedListener(listener)
        onDispose {
            navController.removeOnDestinationChangedListener(listener)
        }
    }

    // Reading the back stack as state recomposes this on every navigation, so the handler's
    // enabled flag follows the current destination.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    // On other screens the handler is disabled, and back falls through to the NavHost's normal
    // popping.
    BackHandler(enabled = currentRoute == Screens.Main()) {
        // Back presses on the main screen are consumed without action
    }

    NavHost(
        navController = navController,
        startDestination = Screens.Main(),
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
    ) {
        composable(route = Screens.Main()) { navBackStackEntry ->
            MainScreen(
                navigateToMovieDetailsScreen = { movieId ->
                    navController.navigate(Screens.MovieDetails.withArgs(movieId))
                },
                navigateToLoginScreen = {
                    navController.navigate(Screens.Auth())
                }
            )
        }

        composable(route = Screens.Auth()) { navBackStackEntry ->
            val viewModel = koinViewModel<AuthScreenViewModel>()
            // After a successful login, navigation to main is issued with popUpTo(0) applied.
            AuthScreen(model = viewModel, onSuccessAuth = {
                navController.navigate(Screens.Main()) {
                    popUpTo(0)
                }
            })
        }

        composable(
            route = Screens.MovieDetails(),
            arguments = listOf(
                navArgument("movieId") { type = NavType.StringType }
            )
        ) { navBackStackEntry ->
            val movieId = navBackStackEntry.arguments?.getString("movieId")
            // Booleans and numbers are turned into strings because every player argument is
            // declared as StringType; the player destination parses them back.
            MovieDetailsScreen(
                movieId = movieId,
                onPlayClick = { playerToken, currentPos, isTrailer, isSerial, maxEpisode, maxSeasons ->
                    navController.navigate(
                        Screens.VideoPlayer.withArgs(
                            playerToken,
                            currentPos.toString(),
                            if (isTrailer) "true" else "false",
                            if (isSerial) "true" else "false",
                            maxEpisode.toString(),
                            maxSeasons.toString()
                        )
                    )
                },
                onSimilarMovieClick = { newMovieId ->
                    navController.navigate(Screens.MovieDetails.withArgs(newMovieId))
                },
                onBackClick = {
                    navController.navigateUp()
                }
            )
        }

        composable(
            route = Screens.VideoPlayer(),
            arguments = listOf(
                navArgument("playerToken") { type = NavType.StringType },
                navArgument("savedPositionMs") {
                    // These defaults apply when the route omits an argument; the fallbacks in the
                    // parsing below repeat them for values that are missing or unparseable.
                    type = NavType.StringType
                    defaultValue = "0"
                },
                navArgument("isTrailer") {
                    type = NavType.StringType
                    defaultValue = "false"
                },
                navArgument("isSerial") {
                    type = NavType.StringType
                    defaultValue = "true"
                },
                navArgument("maxEpisode") {
                    type = NavType.StringType
                    defaultValue = "999"
                },
                navArgument("maxSeasons") {
                    type = NavType.StringType
                    defaultValue = "30"
                }
            )
        ) { navBackStackEntry ->
            val playerTokenEncoded = navBackStackEntry.arguments?.getString("playerToken")
            // A blank token becomes null. If URL decoding throws, for example on a malformed
            // escape, the raw encoded value is used instead.
            val playerToken = try {
                if (!playerTokenEncoded.isNullOrBlank()) {
                    URLDecoder.decode(playerTokenEncoded, "UTF-8")
                } else null
            } catch (e: Exception) { playerTokenEncoded }

            val savedPositionMs = navBackStackEntry.arguments?.getString("savedPositionMs") ?: "0"
            // Non-numeric or negative positions become 0; for example, "-500" and "abc" both give
            // 0.
            val savedPositionValue = savedPositionMs.toLongOrNull()?.coerceAtLeast(0L) ?: 0L

            // Only the exact text "true" counts as true; "TRUE" gives false.
            val isTrailer = (navBackStackEntry.arguments?.getString("isTrailer") ?: "false") == "true"
            val isSerial = (navBackStackEntry.arguments?.getString("isSerial") ?: "true") == "true"
            // maxEpisode is not clamped, so "0" stays 0. maxSeasons is kept at 1 or more: "0"
            // becomes 1, and "x" falls back to 30.
            val maxEpisode = navBackStackEntry.arguments?.getString("maxEpisode")?.toIntOrNull() ?: 999
            val maxSeasons = navBackStackEntry.arguments?.getString("maxSeasons")?.toIntOrNull()?.coerceAtLeast(1) ?: 30

            PlayerScreen(
                playerToken = playerToken,
                savedPositionMs = savedPositionValue,
                isTrailer = isTrailer,
                isSerial = isSerial,
                maxEpisode = maxEpisode,
                maxSeasons = maxSeasons,
                onBack = {
                    navController.popBackStack()
                }
            )
        }
    }
}

@Composable
fun TVAppPreview() {

}

/*
 * Registers a Koin factory for each phone-screen ViewModel, building it from use cases,
 * repositories and sources defined in other modules. Koin runs a viewModel block when a screen
 * asks for that ViewModel, and each get() inside fills one constructor argument by looking up the
 * type of the parameter it is passed to. Nothing is resolved when the module loads, so a missing
 * or mismatched definition only shows up as a runtime error when that screen first creates its
 * ViewModel. Several ViewModels ask for the same use-case types, and whether they get shared
 * instances depends on how those types are declared elsewhere.
 */
package com.example.hdspintv.di

import com.example.data.repository.LocalStorageRepositoryImpl
import com.example.phonepresentation.screen.achievements.AchievementsScreenViewModel
import com.example.phonepresentation.screen.auth.AuthScreenViewModel
import com.example.phonepresentation.screen.content_request.ContentRequestViewModel
import com.example.phonepresentation.screen.main.MainScreenViewModel
import com.example.phonepresentation.screen.main.pages.chat.ChatViewModel
import com.example.phonepresentation.screen.main.pages.favorite.FavoritePageViewModel
import com.example.phonepresentation.screen.main.pages.home.HomePageViewModel
import com.example.phonepresentation.screen.main.pages.profile.ProfilePageViewModel
import com.example.phonepresentation.screen.movie_details.MovieDetailsScreenViewModel
import com.example.phonepresentation.screen.reklama.ReklamaCabinetViewModel
import com.example.phonepresentation.screen.reklama.ReklamaPreviewViewModel
import com.example.phonepresentation.screen.settings.SettingsScreenViewModel
import com.example.phonepresentation.screen.statistics.StatisticsScreenViewModel
import com.example.phonepresentation.screen.watch_together.WatchTogetherViewModel
import com.example.phonepresentation.screen.you_watch.YouWatchScreenViewModel
import kotlinx.coroutines.CoroutineScope
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Resolution only succeeds if this module is loaded into Koin together with the modules that
 * provide the use cases, remote source, Application and the named scope used below.
 */
val phonePresentationModule = module {

    viewModel {
        // Named arguments tie each get() to a parameter by name, so reordering the constructor's
        // parameters does not change which dependency goes where.
        AuthScreenViewModel(loginUserUseCase = get(), registerUserUseCase = get())
    }

    viewModel {
        // The local storage repository is requested by its concrete class
        // LocalStorageRepositoryImpl, so a definition bound only to an interface type would not
        // satisfy this get(); the same holds in every block below that asks for it.
        MainScreenViewModel(
            checkLoginUseCase = get(),
            sendStatsEventUseCase = get(),
            getAppConfigUseCase = get(),
            appVersionProvider = get(),
            localStorageRepository = get<LocalStorageRepositoryImpl>(),
            application = get()
        )
    }

    viewModel {
        // savedStateHandle is supplied by Koin's ViewModel support for the instance being created
        // rather than by another module, so it is tied to that ViewModel's owner.
        HomePageViewModel(
            getMovieListByParameters = get(),
            getYouWatchMoviesIdsListUseCase = get(),
            getYouWatchMovieListUseCase = get(),
            sortYouWatchIdsByRecencyUseCase = get(),
            getWatchProgressUseCase = get(),
            fetchMoviesForIdsUseCase = get(),
            getSeriesUpdatesUseCase = get(),
            getSearchSuggestionsUseCase = get(),
            localStorageRepository = get<LocalStorageRepositoryImpl>(),
            savedStateHandle = get(),
            getTmdbTrendingUseCase = get(),
            searchMoviesByTmdbIdsUseCase = get()
        )
    }

    viewModel {
        // appScope resolves only the CoroutineScope registered under the qualifier named AppScope.
        // An unqualified CoroutineScope definition would not match, and renaming the qualifier on
        // either side breaks this lookup at runtime.
        MovieDetailsScreenViewModel(
            getMovieDetailsUseCase = get(),
            checkLoginUseCase = get(),
            checkMovieInFavoriteUseCase = get(),
            addMovieToYouWatchUseCase = get(),
            addMovieToFavoriteUseCase = get(),
            deleteFromFavoriteUseCase = get(),
            getWatchProgressUseCase = get(),
            sendStatsEventUseCase = get(),
            getMovieRecommendationsUseCase = get(),
            checkAndUnlockAchievementsUseCase = get(),
            getMovieRatingUseCase = get(),
            postMovieRatingUseCase = get(),
            getMovieCommentsUseCase = get(),
            getWatchStatsUseCase = get(),
            getFavoritesMoviesIdsListUseCase = get(),
            fetchMoviesForIdsUseCase = get(),
            localStorageRepository = get<LocalStorageRepositoryImpl>(),
            appScope = get<CoroutineScope>(
                qualifier = named("AppScope")
            )
        )
    }

    viewModel {
        ProfilePageViewModel(
            getYouWatchMoviesIdsListUseCase = get(),
            getYouWatchMovieListUseCase = get(),
            getUserInfoUseCase = get(),
            checkLoginUseCase = get(),
            logoutUserUseCase = get(),
            getAdminStatsUseCase = get(),
            getShowAdsForAdminVipUseCase = get(),
            setShowAdsForAdminVipUseCase = get(),
            apiRemoteSource = get(),
            getWatchStreakUseCase = get()
        )
    }

    viewModel {
        ContentRequestViewModel(
            apiRemoteSource = get(),
            getUserInfoUseCase = get()
        )
    }

    viewModel {
        FavoritePageViewModel(
            getFavoritesMoviesIdsListUseCase = get(),
            getFavoritesMovieListUseCase = get(),
            deleteFromFavoriteUseCase = get(),
            clearAllFavoritesUseCase = get(),
            checkLoginUseCase = get(),
            fetchMoviesForIdsUseCase = get(),
            getMovieRecommendationsUseCase = get()
        )
    }

    viewModel {
        YouWatchScreenViewModel(
            getYouWatchMoviesIdsListUseCase = get(),
            getYouWatchMovieListUseCase = get(),
            getWatchProgressByIframeUrlUseCase = get(),
            removeFromYouWatchUseCase = get(),
            clearYouWatchUseCase = get()
        )
    }

    viewModel {
        SettingsScreenViewModel(
            getDeviceTypeUseCase = get(),
            setDeviceTypeUseCase = get(),
            checkLoginUseCase = get(),
            logoutUserUseCase = get(),
            localStorageRepository = get<LocalStorageRepositoryImpl>(),
            appVersionProvider = get()
        )
    }

    viewModel {
        StatisticsScreenViewModel(
            getWatchStatsUseCase = get(),
            getWatchStreakUseCase = get()
        )
    }

    viewModel {
        AchievementsScreenViewModel(
            getAchievementsUseCase = get()
        )
    }

    viewModel {
        WatchTogetherViewModel(
            createWatchRoomUseCase = get(),
            joinWatchRoomUseCase = get(),
            getWatchRoomStatusUseCase = get(),
            startWatchCountdownUseCase = get(),
            sendWatchReactionUseCase = get(),
            leaveWatchRoomUseCase = get(),
            localStorageRepository = get<LocalStorageRepositoryImpl>()
        )
    }

    viewModel {
        ChatViewModel(
            getChatMessagesUseCase = get(),
            sendChatMessageUseCase = get(),
            searchMoviesUseCase = get(),
            localStorageRepository = get<LocalStorageRepositoryImpl>()
        )
    }

    // These arguments are positional, and each get() infers its type from the constructor
    // parameter in the same position. Two parameters of the same type therefore receive the same
    // resolved definition, and any change to the constructor's parameter types or count needs this
    // list changed to match.
    viewModel { ReklamaCabinetViewModel(get(), get(), get(), get(), get(), get(), get(), get()) }
    // The single argument is resolved the same way, from the type of the constructor's first
    // parameter.
    viewModel { ReklamaPreviewViewModel(get()) }
}

/*
 * Registers every TV screen view model with Koin so that screens can obtain them by type. Each
 * entry is a factory, so each request builds a new view model, and its constructor arguments are
 * looked up by type in the Koin graph at that moment. Those dependencies are not defined here, so
 * the modules that provide them must be loaded together with this one. Arguments are passed by
 * position and must follow each constructor's parameter order.
 */
package com.example.hdspintv.di

import com.example.data.repository.LocalStorageRepositoryImpl
import com.example.domain.repository.ApiRepository
import com.example.domain.usecase.AddMovieToFavoriteUseCase
import com.example.domain.usecase.AddMovieToYouWatchUseCase
import com.example.domain.usecase.CheckAndUnlockAchievementsUseCase
import com.example.domain.usecase.CheckLoginUseCase
import com.example.domain.usecase.CheckMovieInFavoriteUseCase
import com.example.domain.usecase.ClearAllFavoritesUseCase
import com.example.domain.usecase.ClearYouWatchUseCase
import com.example.domain.usecase.DeleteFromFavoriteUseCase
import com.example.domain.usecase.FetchMoviesForIdsUseCase
import com.example.domain.usecase.FireTrackingUrlsUseCase
import com.example.domain.usecase.GetAchievementsUseCase
import com.example.domain.usecase.GetDeviceTypeUseCase
import com.example.domain.usecase.GetFavoritesMovieListUseCase
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase
import com.example.domain.usecase.GetMovieDetailsUseCase
import com.example.domain.usecase.GetMovieListByParameters
import com.example.domain.usecase.GetMovieRatingUseCase
import com.example.domain.usecase.GetMovieRecommendationsUseCase
import com.example.domain.usecase.GetPlayerMetaUseCase
import com.example.domain.usecase.GetPlayerStreamUseCase
import com.example.domain.usecase.GetReklamaForPlayerUseCase
import com.example.domain.usecase.GetSeriesUpdatesUseCase
import com.example.domain.usecase.GetTmdbTrendingUseCase
import com.example.domain.usecase.GetUserInfoUseCase
import com.example.domain.usecase.GetWatchProgressByIframeUrlUseCase
import com.example.domain.usecase.GetWatchProgressUseCase
import com.example.domain.usecase.GetWatchStatsUseCase
import com.example.domain.usecase.GetWatchStreakUseCase
import com.example.domain.usecase.GetYouWatchMovieListUseCase
import com.example.domain.usecase.GetYouWatchMoviesIdsListUseCase
import com.example.domain.usecase.LoginUserUseCase
import com.example.domain.usecase.LogoutUserUseCase
import com.example.domain.usecase.PostMovieRatingUseCase
import com.example.domain.usecase.RegisterUserUseCase
import com.example.domain.usecase.RemoveFromYouWatchUseCase
import com.example.domain.usecase.SaveWatchProgressUseCase
import com.example.domain.usecase.SearchMoviesByTmdbIdsUseCase
import com.example.domain.usecase.SendReklamaStatsUseCase
import com.example.domain.usecase.SetDeviceTypeUseCase
import com.example.domain.usecase.SortYouWatchIdsByRecencyUseCase
import com.example.phonepresentation.screen.achievements.AchievementsScreenViewModel
import com.example.tvpresentation.screen.auth.AuthScreenViewModel
import com.example.tvpresentation.screen.main.MainScreenViewModel
import com.example.tvpresentation.screen.main.pages.favorite.FavoritePageViewModel
import com.example.tvpresentation.screen.main.pages.home.HomePageViewModel
import com.example.tvpresentation.screen.main.pages.profile.ProfilePageViewModel
import com.example.tvpresentation.screen.main.pages.search.SearchPageViewModel
import com.example.tvpresentation.screen.main.pages.settings.SettingsPageViewModel
import com.example.tvpresentation.screen.main.pages.statistics.StatisticsPageViewModel
import com.example.tvpresentation.screen.main.pages.you_watch.YouWatchPageViewModel
import com.example.tvpresentation.screen.movie_details.MovieDetailsScreenViewModel
import com.example.tvpresentation.screen.player.NativePlayerViewModel
import com.example.tvpresentation.screen.player.TvPlayerViewModel
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin builds this module once, but the definitions take effect only after the module is loaded
 * into Koin. If any requested type has no definition, the failure appears only when that view
 * model is first requested, not at startup.
 */
val tvPresentationModule = module {
    // Swapping the two use cases would fail to compile only if their types differ, which they do
    // here. The parameter order still has to match the constructor.
    factory { AuthScreenViewModel(
        get<LoginUserUseCase>(),
        get<RegisterUserUseCase>()
    )}

    factory {
        // The concrete LocalStorageRepositoryImpl type is requested rather than an interface. A
        // binding that registers only an interface would not satisfy this lookup.
        SearchPageViewModel(
            get<GetMovieListByParameters>(),
            get<LocalStorageRepositoryImpl>()
        )
    }

    factory {
        // The constructor takes sixteen arguments in a fixed order. The last one is a
        // CoroutineScope looked up by the qualifier named("AppScope"). An unqualified
        // CoroutineScope definition does not satisfy it, and the qualifier string must match the
        // one used where the scope is declared.
        MovieDetailsScreenViewModel(
            get<GetMovieDetailsUseCase>(),
            get<CheckLoginUseCase>(),
            get<CheckMovieInFavoriteUseCase>(),
            get<AddMovieToYouWatchUseCase>(),
            get<AddMovieToFavoriteUseCase>(),
            get<DeleteFromFavoriteUseCase>(),
            get<GetWatchProgressUseCase>(),
            get<GetMovieRecommendationsUseCase>(),
            get<CheckAndUnlockAchievementsUseCase>(),
            get<GetWatchStatsUseCase>(),
            get<GetFavoritesMoviesIdsListUseCase>(),
            get<FetchMoviesForIdsUseCase>(),
            get<GetMovieRatingUseCase>(),
            get<PostMovieRatingUseCase>(),
            get<LocalStorageRepositoryImpl>(),
            get<CoroutineScope>(named("AppScope"))
        )
    }

    factory {
        // The main screen needs only the login-check and logout use cases. Settings requests the
        // same two types, so both screens receive whatever instances those definitions hand out.
        MainScreenViewModel(
            get<CheckLoginUseCase>(),
            get<LogoutUserUseCase>()
        )
    }

    factory {
        // Deleting a single favorite and clearing all favorites are supplied as separate use
        // cases. The login check is passed last.
        FavoritePageViewModel(
            get<GetFavoritesMoviesIdsListUseCase>(),
            get<GetFavoritesMovieListUseCase>(),
            get<DeleteFromFavoriteUseCase>(),
            get<ClearAllFavoritesUseCase>(),
            get<CheckLoginUseCase>()
        )
    }

    factory {
        // The movie list use case is resolved before the ids list use case
        val getYouWatchMovieListUseCase = get<GetYouWatchMovieListUseCase>()
        // Because the movie list use case was already resolved into a local value, it is passed
        // second here. This keeps it in the constructor's second slot even though it was looked up
        // first.
        YouWatchPageViewModel(
            get<GetYouWatchMoviesIdsListUseCase>(),
            getYouWatchMovieListUseCase,
            get<GetWatchProgressByIframeUrlUseCase>(),
            get<RemoveFromYouWatchUseCase>(),
            get<ClearYouWatchUseCase>()
        )
    }

    factory {
        // The home page receives both the ids and movie list use cases for the watch history, plus
        // a use case that sorts those ids by recency. All nine arguments must stay in this order.
        HomePageViewModel(
            get<GetMovieListByParameters>(),
            get<GetYouWatchMoviesIdsListUseCase>(),
            get<GetYouWatchMovieListUseCase>(),
            get<SortYouWatchIdsByRecencyUseCase>(),
            get<GetWatchProgressUseCase>(),
            get<FetchMoviesForIdsUseCase>(),
            get<GetSeriesUpdatesUseCase>(),
            get<GetTmdbTrendingUseCase>(),
            get<SearchMoviesByTmdbIdsUseCase>()
        )
    }

    factory {
        // The profile page reads favorites ids, watch history ids and movies, and the watch streak
        // through five positional arguments.
        ProfilePageViewModel(
            get<GetUserInfoUseCase>(),
            get<GetFavoritesMoviesIdsListUseCase>(),
            get<GetYouWatchMoviesIdsListUseCase>(),
            get<GetYouWatchMovieListUseCase>(),
            get<GetWatchStreakUseCase>()
        )
    }

    factory {
        SettingsPageViewModel(
            get<GetDeviceTypeUseCase>(),
            get<SetDeviceTypeUseCase>(),
            get<CheckLoginUseCase>(),
            get<LogoutUserUseCase>(),
            get<LocalStorageRepositoryImpl>()
        )
    }

    factory {
        // The statistics page combines watch stats with the streak, and the profile page also
        // requests the streak.
        StatisticsPageViewModel(
            get<GetWatchStatsUseCase>(),
            get<GetWatchStreakUseCase>()
        )
    }

    factory {
        // This view model is imported from the phonepresentation package, yet it is registered
        // here for the TV module.
        AchievementsScreenViewModel(
            get<GetAchievementsUseCase>()
        )
    }

    factory {
        // The TV player receives the ApiRepository interface directly rather than any use case, so
        // an ApiRepository binding must exist.
        TvPlayerViewModel(
            get<ApiRepository>()
        )
    }

    factory {
        // The native player takes seven use cases covering metadata, stream, saved progress, and
        // the ad and tracking calls, in this exact order.
        NativePlayerViewModel(
            get<GetPlayerMetaUseCase>(),
            get<GetPlayerStreamUseCase>(),
            get<GetWatchProgressUseCase>(),
            get<SaveWatchProgressUseCase>(),
            get<GetReklamaForPlayerUseCase>(),
            get<SendReklamaStatsUseCase>(),
            get<FireTrackingUrlsUseCase>()
        )
    }

}

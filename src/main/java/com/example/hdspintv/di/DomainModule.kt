/*
 * Registers the app's use cases with Koin so that screens and view models can obtain them by type.
 * Each entry is a factory, so every request builds a new use case object. The lambda pulls in the
 * collaborators it needs at that moment: the API repository, the local storage repository, the
 * Reklama repository, the TMDB remote source, or small providers. Nothing runs when the module is
 * declared. A missing collaborator only shows up as a resolution error when the use case that
 * needs it is first requested.
 */
package com.example.hdspintv.di

import com.example.data.repository.ApiRepositoryImpl
import com.example.data.repository.LocalStorageRepositoryImpl
import com.example.data.source.remote.TmdbRemoteSource
import com.example.domain.provider.AppVersionProvider
import com.example.domain.provider.OsVersionProvider
import com.example.domain.provider.ReklamaApiDeviceTypeResolver
import com.example.domain.provider.ViewedContentTracker
import com.example.domain.repository.ReklamaRepository
import com.example.domain.usecase.AddMovieToFavoriteUseCase
import com.example.domain.usecase.AddMovieToYouWatchUseCase
import com.example.domain.usecase.CheckAndUnlockAchievementsUseCase
import com.example.domain.usecase.CheckLoginUseCase
import com.example.domain.usecase.CheckMovieInFavoriteUseCase
import com.example.domain.usecase.ClearAllFavoritesUseCase
import com.example.domain.usecase.ClearYouWatchUseCase
import com.example.domain.usecase.CreateReklamaCampaignUseCase
import com.example.domain.usecase.CreateWatchRoomUseCase
import com.example.domain.usecase.DeleteFromFavoriteUseCase
import com.example.domain.usecase.DeleteReklamaCampaignUseCase
import com.example.domain.usecase.FetchMoviesForIdsUseCase
import com.example.domain.usecase.FireTrackingUrlsUseCase
import com.example.domain.usecase.GetAchievementsUseCase
import com.example.domain.usecase.GetAdminStatsUseCase
import com.example.domain.usecase.GetAppConfigUseCase
import com.example.domain.usecase.GetChatMessagesUseCase
import com.example.domain.usecase.GetDeviceTypeUseCase
import com.example.domain.usecase.GetFavoritesMovieListUseCase
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase
import com.example.domain.usecase.GetMovieCommentsUseCase
import com.example.domain.usecase.GetMovieDetailsUseCase
import com.example.domain.usecase.GetMovieListByParameters
import com.example.domain.usecase.GetMovieRatingUseCase
import com.example.domain.usecase.GetMovieRecommendationsUseCase
import com.example.domain.usecase.GetPlayerMetaUseCase
import com.example.domain.usecase.GetPlayerStreamUseCase
import com.example.domain.usecase.GetReklamaCampaignsUseCase
import com.example.domain.usecase.GetReklamaForPlayerUseCase
import com.example.domain.usecase.GetReklamaPreviewUseCase
import com.example.domain.usecase.GetReklamaStatsExportUrlUseCase
import com.example.domain.usecase.GetReklamaStatsUseCase
import com.example.domain.usecase.GetReklamaTimeSeriesUseCase
import com.example.domain.usecase.GetSearchSuggestionsUseCase
import com.example.domain.usecase.GetSeriesUpdatesUseCase
import com.example.domain.usecase.GetShowAdsForAdminVipUseCase
import com.example.domain.usecase.GetTmdbTrendingUseCase
import com.example.domain.usecase.GetUserInfoUseCase
import com.example.domain.usecase.GetWatchProgressByIframeUrlUseCase
import com.example.domain.usecase.GetWatchProgressUseCase
import com.example.domain.usecase.GetWatchRoomStatusUseCase
import com.example.domain.usecase.GetWatchStatsUseCase
import com.example.domain.usecase.GetWatchStreakUseCase
import com.example.domain.usecase.GetYouWatchMovieListUseCase
import com.example.domain.usecase.GetYouWatchMoviesIdsListUseCase
import com.example.domain.usecase.JoinWatchRoomUseCase
import com.example.domain.usecase.LeaveWatchRoomUseCase
import com.example.domain.usecase.LoginUserUseCase
import com.example.domain.usecase.LogoutUserUseCase
import com.example.domain.usecase.PostMovieRatingUseCase
import com.example.domain.usecase.RegisterFcmTokenUseCase
import com.example.domain.usecase.RegisterUserUseCase
import com.example.domain.usecase.RemoveFromYouWatchUseCase
import com.example.domain.usecase.SaveWatchProgressUseCase
import com.example.domain.usecase.SearchMoviesByTmdbIdsUseCase
import com.example.domain.usecase.SearchMoviesUseCase
import com.example.domain.usecase.SendAppLaunchUseCase
import com.example.domain.usecase.SendChatMessageUseCase
import com.example.domain.usecase.SendPlaybackToggleUseCase
import com.example.domain.usecase.SendReklamaStatsUseCase
import com.example.domain.usecase.SendStatsEventUseCase
import com.example.domain.usecase.SendWatchReactionUseCase
import com.example.domain.usecase.SetDeviceTypeUseCase
import com.example.domain.usecase.SetShowAdsForAdminVipUseCase
import com.example.domain.usecase.SortYouWatchIdsByRecencyUseCase
import com.example.domain.usecase.StartWatchCountdownUseCase
import com.example.domain.usecase.UnregisterFcmTokenUseCase
import com.example.domain.usecase.UpdateReklamaCampaignUseCase
import com.example.domain.usecase.UploadReklamaFileUseCase
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Definitions are resolved lazily when requested, so their order in this block does not matter.
 * Two definitions for the same use case type would clash, so each class should appear once.
 */
val domainModule: Module = module {
    // The factory lambda runs on every injection, so two view models asking for
    // RegisterUserUseCase get separate objects. Both objects share whatever scope the repository
    // itself was registered with. get<ApiRepositoryImpl>() looks up the concrete class, so a
    // definition must be reachable under ApiRepositoryImpl itself, not only under an interface it
    // implements.
    factory { RegisterUserUseCase(get<ApiRepositoryImpl>()) }
    // The device type getter and setter both resolve LocalStorageRepositoryImpl. If that
    // repository is a single, a value set through one is visible through the other.
    factory { GetDeviceTypeUseCase(get<LocalStorageRepositoryImpl>()) }
    factory { SetDeviceTypeUseCase(get<LocalStorageRepositoryImpl>()) }
    factory { LoginUserUseCase(get<ApiRepositoryImpl>()) }
    factory { CheckLoginUseCase(get<ApiRepositoryImpl>()) }
    factory { GetMovieListByParameters(get<ApiRepositoryImpl>()) }
    factory { GetMovieDetailsUseCase(get<ApiRepositoryImpl>()) }
    factory { AddMovieToFavoriteUseCase(get<ApiRepositoryImpl>()) }
    // getOrNull returns null instead of throwing when no ViewedContentTracker is registered. The
    // use case is therefore still created without a tracker, and its constructor must accept a
    // nullable argument.
    factory { AddMovieToYouWatchUseCase(get<ApiRepositoryImpl>(), getOrNull<ViewedContentTracker>()) }
    factory { CheckMovieInFavoriteUseCase(get<ApiRepositoryImpl>()) }
    factory { GetFavoritesMovieListUseCase(get<ApiRepositoryImpl>()) }
    factory { GetYouWatchMovieListUseCase(get<ApiRepositoryImpl>()) }
    factory { GetFavoritesMoviesIdsListUseCase(get<ApiRepositoryImpl>()) }
    factory { GetYouWatchMoviesIdsListUseCase(get<ApiRepositoryImpl>()) }
    factory { SortYouWatchIdsByRecencyUseCase(get<ApiRepositoryImpl>()) }
    factory { DeleteFromFavoriteUseCase(get<ApiRepositoryImpl>()) }
    factory { ClearAllFavoritesUseCase(get<ApiRepositoryImpl>()) }
    factory { RemoveFromYouWatchUseCase(get<ApiRepositoryImpl>()) }
    factory { ClearYouWatchUseCase(get<ApiRepositoryImpl>()) }
    factory { GetUserInfoUseCase(get<ApiRepositoryImpl>()) }
    // Logout resolves only the local storage repository. Whatever it clears is local, and no API
    // repository is handed to it.
    factory { LogoutUserUseCase(get<LocalStorageRepositoryImpl>()) }
    factory { GetPlayerMetaUseCase(get<ApiRepositoryImpl>()) }
    factory { GetPlayerStreamUseCase(get<ApiRepositoryImpl>()) }
    factory { GetWatchProgressUseCase(get<ApiRepositoryImpl>()) }
    factory { GetWatchProgressByIframeUrlUseCase(get<ApiRepositoryImpl>()) }
    // Saving progress receives both the API repository and local storage. Removing either argument
    // changes the constructor match and fails at compile time rather than at resolution.
    factory { SaveWatchProgressUseCase(get<ApiRepositoryImpl>(), get<LocalStorageRepositoryImpl>()) }
    factory { SendStatsEventUseCase(get<ApiRepositoryImpl>()) }
    factory { GetAdminStatsUseCase(get<ApiRepositoryImpl>()) }
    factory { GetAppConfigUseCase(get<ApiRepositoryImpl>()) }
    factory { GetShowAdsForAdminVipUseCase(get<LocalStorageRepositoryImpl>()) }
    factory { SetShowAdsForAdminVipUseCase(get<LocalStorageRepositoryImpl>()) }
    // Reklama use cases resolve ReklamaRepository by its declared type, unlike the API and storage
    // repositories, which are looked up by implementation class. Three collaborators must all
    // resolve here, and if any one is missing the player's use case cannot be built.
    factory { GetReklamaForPlayerUseCase(get<ReklamaRepository>(), get<LocalStorageRepositoryImpl>(), get<ReklamaApiDeviceTypeResolver>()) }
    factory { GetReklamaCampaignsUseCase(get<ReklamaRepository>()) }
    factory { GetReklamaStatsUseCase(get<ReklamaRepository>()) }
    factory { GetReklamaTimeSeriesUseCase(get<ReklamaRepository>()) }
    factory { GetReklamaStatsExportUrlUseCase(get<ReklamaRepository>()) }
    factory { GetReklamaPreviewUseCase(get<ReklamaRepository>()) }
    factory { CreateReklamaCampaignUseCase(get<ReklamaRepository>()) }
    factory { UpdateReklamaCampaignUseCase(get<ReklamaRepository>()) }
    factory { DeleteReklamaCampaignUseCase(get<ReklamaRepository>()) }
    factory { UploadReklamaFileUseCase(get<ReklamaRepository>()) }
    // Sending Reklama stats shares ReklamaApiDeviceTypeResolver with the player use case above.
    // Both therefore map device types the same way when the resolver is a single.
    factory { SendReklamaStatsUseCase(get<ReklamaRepository>(), get<ReklamaApiDeviceTypeResolver>()) }
    factory { FireTrackingUrlsUseCase(get<ReklamaRepository>()) }
    // This is the widest constructor in the module, with five lookups. Version information comes
    // from AppVersionProvider and OsVersionProvider, so each of those must also be registered for
    // this use case to be created.
    factory { SendAppLaunchUseCase(get<ReklamaRepository>(), get<LocalStorageRepositoryImpl>(), get<ReklamaApiDeviceTypeResolver>(), get<AppVersionProvider>(), get<OsVersionProvider>()) }
    factory { FetchMoviesForIdsUseCase(get<ApiRepositoryImpl>()) }
    // The bare get() takes its type from the constructor's second parameter. Changing that
    // parameter's type silently changes what Koin looks up, and a new type with no definition
    // fails only at runtime.
    factory { GetSeriesUpdatesUseCase(get<ApiRepositoryImpl>(), get(), get<LocalStorageRepositoryImpl>()) }
    factory { GetWatchStatsUseCase(get<ApiRepositoryImpl>()) }
    factory { GetWatchStreakUseCase(get<ApiRepositoryImpl>()) }
    factory { GetAchievementsUseCase(get<ApiRepositoryImpl>()) }
    factory { CheckAndUnlockAchievementsUseCase(get<ApiRepositoryImpl>()) }
    factory { GetMovieRecommendationsUseCase(get<ApiRepositoryImpl>()) }
    factory { GetMovieRatingUseCase(get<ApiRepositoryImpl>()) }
    factory { PostMovieRatingUseCase(get<ApiRepositoryImpl>()) }
    factory { GetMovieCommentsUseCase(get<ApiRepositoryImpl>()) }
    factory { GetSearchSuggestionsUseCase(get<ApiRepositoryImpl>()) }
    // FCM token registration and unregistration are separate factories over the same API
    // repository.
    factory { RegisterFcmTokenUseCase(get<ApiRepositoryImpl>()) }
    factory { UnregisterFcmTokenUseCase(get<ApiRepositoryImpl>()) }
    // The watch room use cases, from here through LeaveWatchRoomUseCase, each take only the API
    // repository. Room state lives in whatever that repository and the server keep, not in these
    // short-lived objects.
    factory { CreateWatchRoomUseCase(get<ApiRepositoryImpl>()) }
    factory { JoinWatchRoomUseCase(get<ApiRepositoryImpl>()) }
    factory { GetWatchRoomStatusUseCase(get<ApiRepositoryImpl>()) }
    factory { StartWatchCountdownUseCase(get<ApiRepositoryImpl>()) }
    factory { SendWatchReactionUseCase(get<ApiRepositoryImpl>()) }
    factory { LeaveWatchRoomUseCase(get<ApiRepositoryImpl>()) }
    factory { SendPlaybackToggleUseCase(get<ApiRepositoryImpl>()) }
    factory { GetChatMessagesUseCase(get<ApiRepositoryImpl>()) }
    factory { SendChatMessageUseCase(get<ApiRepositoryImpl>()) }
    factory { SearchMoviesUseCase(get<ApiRepositoryImpl>()) }
    // Trending is the only use case built directly on TmdbRemoteSource, bypassing the
    // repositories. TMDB-id search on the next line still goes through ApiRepositoryImpl.
    factory { GetTmdbTrendingUseCase(get<TmdbRemoteSource>()) }
    factory { SearchMoviesByTmdbIdsUseCase(get<ApiRepositoryImpl>()) }
}

package com.example.hdspintv.di

import android.content.Context
import com.example.data.repository.ApiRepositoryImpl
import com.example.data.repository.LocalStorageRepositoryImpl
import com.example.data.repository.ReklamaRepositoryImpl
import com.example.data.source.local.LocalStorageSource
import com.example.data.source.remote.ApiRemoteSource
import com.example.data.source.remote.TmdbRemoteSource
import com.example.domain.repository.ApiRepository
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.repository.ReklamaRepository
import org.koin.dsl.module

/**
 * LocalStorageSource needs a Context that another module must supply; otherwise Koin fails when it
 * resolves this.
 */
val dataModule = module {
    // Regjistro LocalStorageSource si një burim të vetëm (Singleton)
    single { LocalStorageSource(get<Context>()) }

    // Regjistro ApiRemoteSource
    single<ApiRemoteSource> { ApiRemoteSource() }

    // Regjistro TmdbRemoteSource jo si interface
    single { TmdbRemoteSource() }

    // Regjistro ApiRepositoryImpl dhe e ekspozo si ApiRepository përmes së njëjtës instancë
    single { ApiRepositoryImpl(get(), get()) }
    // Hands back the ApiRepositoryImpl singleton, so both types share one instance instead of
    // building a second.
    single<ApiRepository> { get<ApiRepositoryImpl>() }
    single<ReklamaRepository> { ReklamaRepositoryImpl(get(), get()) }

    // Regjistro LocalStorageRepositoryImpl me klasën e vet
    single { LocalStorageRepositoryImpl(get())  }
    // App.kt and view models ask for the interface: the same singleton.
    single<LocalStorageRepository> { get<LocalStorageRepositoryImpl>() }
}

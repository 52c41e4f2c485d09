/*
 * Koin module that registers the app's shared singletons: fixed version data, an OS version string
 * built from Build, a tracker that records viewed post IDs in AppLaunchSessionStore, the
 * device-type resolver built from the Android context and a resolved GetDeviceTypeUseCase, and an
 * IO coroutine scope. MainActivityViewModel receives three dependencies resolved by type.
 */
package com.example.hdspintv.di

import android.os.Build
import com.example.domain.provider.AppVersionProvider
import com.example.domain.provider.OsVersionProvider
import com.example.domain.provider.ReklamaApiDeviceTypeResolver
import com.example.domain.provider.ViewedContentTracker
import com.example.hdspintv.AppLaunchSessionStore
import com.example.hdspintv.MainActivityViewModel
import com.example.hdspintv.device.ReklamaApiDeviceTypeResolverImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appModule = module {
    single<AppVersionProvider> {
        object : AppVersionProvider {
            override fun getVersion() = "0.1.3"
            override fun getVersionCode() = 21
        }
    }
    single<OsVersionProvider> {
        object : OsVersionProvider {
            override fun getOsVersion() = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        }
    }
    single<ViewedContentTracker> {
        object : ViewedContentTracker {
            override fun addViewed(postId: String) {
                // Only numeric IDs are recorded: "42" adds 42, while "abc" makes toIntOrNull
                // return null and is silently ignored.
                postId.toIntOrNull()?.let { AppLaunchSessionStore.viewedPostIds.add(it) }
            }
        }
    }
    single<ReklamaApiDeviceTypeResolver> {
        ReklamaApiDeviceTypeResolverImpl(
            context = androidContext(),
            getDeviceTypeUseCase = get(),
        )
    }
    // CoroutineScope уровня приложения
    single(qualifier = named("AppScope")) {
        // SupervisorJob keeps a failing child coroutine from cancelling its siblings in this
        // shared scope.
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
    // Each get() is resolved by the constructor parameter's type, so a matching definition must be
    // loaded or creation fails.
    viewModel { MainActivityViewModel(get(), get(), get()) }
}

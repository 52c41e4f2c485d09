package com.example.hdspintv

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import com.example.data.source.remote.ApiRemoteSource
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.repository.ReklamaRepository
import com.example.domain.usecase.RegisterFcmTokenUseCase
import com.example.domain.usecase.SendAppLaunchUseCase
import com.example.hdspintv.di.appModule
import com.example.hdspintv.di.dataModule
import com.example.hdspintv.di.domainModule
import com.example.hdspintv.di.phonePresentationModule
import com.example.hdspintv.di.tvPresentationModule
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.dsl.binds
import org.koin.dsl.module

class App : Application() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope; IO suits
     * the network calls.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Time of the last move to background, used for sessions whose launch returned after it. */
    @Volatile private var lastStopMs = 0L

    /**
     * Stores the session of a launch sent at [startMs], on the main thread as onStop reads it, while
     * the app is in the foreground and holds no session. Otherwise the session is ended at once, its
     * duration running up to the last move to background.
     */
    private suspend fun openSession(sessionId: String?, startMs: Long, firstLaunch: Boolean) {
        val stored = withContext(Dispatchers.Main) {
            val open = ProcessLifecycleOwner.get().lifecycle.currentState
                .isAtLeast(Lifecycle.State.STARTED) && AppLaunchSessionStore.sessionId == null
            if (open) {
                // On failure sessionId stays null, so the next onStart tries again.
                AppLaunchSessionStore.sessionId   = sessionId
                AppLaunchSessionStore.startTimeMs = System.currentTimeMillis()
            }
            // Set only on success; until then, returns from background send no launch.
            if (firstLaunch) AppLaunchSessionStore.hasHadFirstLaunch = true
            open
        }
        if (!stored && sessionId != null) {
            val durationSec = ((lastStopMs - startMs) / 1000L).toInt().coerceAtLeast(0)
            GlobalContext.get().get<ReklamaRepository>()
                .sendAppLaunchSessionEnd(sessionId, durationSec, null)
        }
    }

    override fun onCreate() {
        super.onCreate()
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        startKoin {
            // Makes this App instance injectable as both Context and Application.
            module { single { this@App } binds arrayOf(Context::class, Application::class) }
            androidLogger(Level.INFO)
            modules(appModule, domainModule, dataModule, tvPresentationModule, phonePresentationModule)
            androidContext(applicationContext)
        }

        // InitializationProvider does this where the host runs the manifest's providers; where it
        // doesn't (Robolectric), this starts the manifest's initializers (ProcessLifecycleOwner).
        InitializationProvider().attachInfo(this, null)
        // Слушаем уход в фон / возврат из фона через ProcessLifecycleOwner
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {

            // ── Возврат из фона → новая сессия ──────────────────────────────
            override fun onStart(owner: LifecycleOwner) {
                // A session is already open, so another launch would duplicate it.
                if (AppLaunchSessionStore.sessionId != null) return
                if (!AppLaunchSessionStore.hasHadFirstLaunch) return // первый старт обрабатывается ниже
                appScope.launch {
                    try {
                        Log.i("ReklamaLaunch", "app returned from background, sending launch...")
                        val sendAppLaunch = GlobalContext.get().get<SendAppLaunchUseCase>()
                        val startMs = System.currentTimeMillis()
                        val sessionId = sendAppLaunch()
                        openSession(sessionId, startMs, firstLaunch = false)
                    } catch (e: Exception) {
                        Log.e("ReklamaLaunch", "sendAppLaunch (resume) error: ${e.message}", e)
                    }
                }
            }

            // ── Уход в фон → закрываем сессию с нужными данными ─────────────
            override fun onStop(owner: LifecycleOwner) {
                lastStopMs = System.currentTimeMillis()
                val sessionId = AppLaunchSessionStore.sessionId ?: return
                val startMs   = AppLaunchSessionStore.startTimeMs
                // Zero means no start time was recorded, so there is no duration to report.
                if (startMs <= 0) return
                // E.g. 65,400 ms elapsed → 65 s; a clock set backwards gives 0, never a negative
                // value.
                val durationSec  = ((System.currentTimeMillis() - startMs) / 1000L).toInt().coerceAtLeast(0)
                // Copied before the clear below; an empty set is sent as null.
                val postsViewed  = AppLaunchSessionStore.viewedPostIds.toList().takeIf { it.isNotEmpty() }
                // Reset synchronously, before the request runs, so an onStart arriving while it is
                // in flight opens a new session.
                AppLaunchSessionStore.sessionId = null
                AppLaunchSessionStore.startTimeMs = 0L
                AppLaunchSessionStore.viewedPostIds.clear()
                appScope.launch {
                    try {
                        GlobalContext.get().get<ReklamaRepository>()
                            .sendAppLaunchSessionEnd(sessionId, durationSec, postsViewed)
                    } catch (e: Exception) {
                        Log.e("ReklamaLaunch", "session-end error: ${e.message}")
                    }
                }
            }
        })

        appScope.launch {
            try {
                // Заранее создаём удалённый источник данных
                GlobalContext.get().get<ApiRemoteSource>()
                delay(500)
                Log.i("ReklamaLaunch", "sending app launch...")
                val sendAppLaunch: SendAppLaunchUseCase = GlobalContext.get().get()
                val startMs = System.currentTimeMillis()
                val sessionId = sendAppLaunch()
                openSession(sessionId, startMs, firstLaunch = true)
            } catch (e: Exception) {
                Log.e("ReklamaLaunch", "sendAppLaunch error: ${e.message}", e)
            }
        }

        // FirebaseInitProvider does this where the host runs the manifest's providers; where it
        // doesn't (Robolectric), this starts FirebaseApp from the options in the app's resources.
        FirebaseApp.initializeApp(this)
        // Регистрация FCM токена после его получения
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            // Получаем userId из LocalStorage (если авторизованы)
            val userId = try {
                // 0 is used when no user id is cached or the lookup throws.
                GlobalContext.get().get<LocalStorageRepository>().getCachedUserId() ?: 0L
            } catch (_: Exception) { 0L }

            // The token listener runs on the main thread; registration is moved to the IO scope.
            appScope.launch {
                try {
                    val registerFcmTokenUseCase: RegisterFcmTokenUseCase = GlobalContext.get().get()
                    registerFcmTokenUseCase(token, userId)
                    Log.i("FCM", "token зарегистрирован при старте приложения")
                } catch (e: Exception) {
                    Log.e("FCM", "ошибка регистрации token: ${e.message}")
                }
            }
        }
    }
}

package com.example.phonepresentation

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.domain.model.DeviceType
import com.example.domain.usecase.SetDeviceTypeUseCase
import com.example.hdspintv.MainActivity
import com.example.hdspintv.di.appModule
import com.example.hdspintv.di.dataModule
import com.example.hdspintv.di.domainModule
import com.example.phonepresentation.screen.achievements.AchievementsScreenViewModel
import com.example.phonepresentation.screen.auth.AuthScreenViewModel
import com.example.phonepresentation.screen.content_request.ContentRequestViewModel
import com.example.phonepresentation.screen.reklama.ReklamaCabinetViewModel
import com.example.phonepresentation.screen.reklama.ReklamaPreviewViewModel
import com.example.phonepresentation.screen.settings.SettingsScreenViewModel
import com.example.phonepresentation.screen.statistics.StatisticsScreenViewModel
import com.example.phonepresentation.screen.watch_together.WatchTogetherViewModel
import com.example.phonepresentation.screen.you_watch.YouWatchScreenViewModel
import com.example.testing.TestBackend
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment

/**
 * Until PhoneApp and App join the build, the phone screens are shown directly in MainActivity on a
 * phone ([compose] `setContent`), with Koin started from the app's modules plus the phone screens'
 * view model definitions as PhonePresentationModule has them. Tests using it run with
 * `@Config(application = Application::class)`, since App is still out of the build.
 */
class ScreenRule : TestRule {
    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()

    val backend get() = TestBackend.server

    /** Replaces what MainActivity shows with [content]. */
    fun show(content: @Composable () -> Unit) {
        compose.runOnUiThread { compose.activity.setContent(content = content) }
        compose.waitForIdle()
    }


    override fun apply(base: Statement, description: Description): Statement {
        val launched = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                TestBackend.server
                startKoin {
                    androidContext(RuntimeEnvironment.getApplication() as Application)
                    modules(appModule, dataModule, domainModule, phoneScreensModule)
                }
                GlobalContext.get().get<SetDeviceTypeUseCase>()(DeviceType.PHONE)
                try {
                    launched.evaluate()
                } finally {
                    stopKoin()
                }
            }
        }
    }
}

/** The phone screens' view model definitions, as PhonePresentationModule has them. */
val phoneScreensModule = module {
    viewModel { AuthScreenViewModel(loginUserUseCase = get(), registerUserUseCase = get()) }
    viewModel { ContentRequestViewModel(apiRemoteSource = get(), getUserInfoUseCase = get()) }
    viewModel { YouWatchScreenViewModel(get(), get(), get(), get(), get()) }
    viewModel { SettingsScreenViewModel(get(), get(), get(), get(), localStorageRepository = get(), appVersionProvider = get()) }
    viewModel { StatisticsScreenViewModel(getWatchStatsUseCase = get(), getWatchStreakUseCase = get()) }
    viewModel { AchievementsScreenViewModel(getAchievementsUseCase = get()) }
    viewModel { WatchTogetherViewModel(get(), get(), get(), get(), get(), get(), localStorageRepository = get()) }
    viewModel { ReklamaCabinetViewModel(get(), get(), get(), get(), get(), get(), get(), get()) }
    viewModel { ReklamaPreviewViewModel(get()) }
}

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
import com.example.hdspintv.di.phonePresentationModule
import com.example.hdspintv.di.tvPresentationModule
import com.example.testing.TestBackend
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment

/**
 * Shows a phone screen directly in MainActivity on a phone ([compose] `setContent`), with Koin
 * started from the app's modules as App starts them. Tests using it run with
 * `@Config(application = Application::class)`, so that this rule starts Koin.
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
                TestBackend.fresh()
                startKoin {
                    androidContext(RuntimeEnvironment.getApplication() as Application)
                    modules(appModule, domainModule, dataModule, tvPresentationModule, phonePresentationModule)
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

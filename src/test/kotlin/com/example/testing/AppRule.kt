package com.example.testing

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.domain.model.DeviceType
import com.example.domain.usecase.SetDeviceTypeUseCase
import com.example.hdspintv.MainActivity
import com.example.stubs.backend.BackendStandIn
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment

/**
 * The app as a test sees it: a fresh backend stand-in runs ([TestBackend], made fresh for each test by
 * [NewProcessPlugin]; [setUp] prepares it before the launch), the device type is stored
 * through the app's own use case, then [MainActivity] launches under compose ui-test ([compose]).
 * After the test Koin stops, because Robolectric makes a new App (which starts Koin) per test.
 *
 *     @get:Rule val app = AppRule(DeviceType.TV)
 *     app.compose.onNodeWithText("…").assertExists()
 */
class AppRule(
    private val deviceType: DeviceType,
    private val setUp: (BackendStandIn) -> Unit = {},
) : TestRule {

    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()

    /** The stand-in the app talks to, for setting up users and data. */
    val backend get() = TestBackend.server

    override fun apply(base: Statement, description: Description): Statement {
        val launched = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                setUp(TestBackend.server)
                // A TV device is a landscape TV screen; a phone keeps Robolectric's default screen.
                if (deviceType == DeviceType.TV) RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
                GlobalContext.get().get<SetDeviceTypeUseCase>()(deviceType)
                try {
                    launched.evaluate()
                } finally {
                    stopKoin()
                }
            }
        }
    }
}

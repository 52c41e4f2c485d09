package com.example.testing

import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import com.example.hdspintv.AppLaunchSessionStore
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric runs the tests in one JVM, one process that lives on, and makes each test's App before
 * the test's rules run. Named in META-INF/services, this makes each test start as a new process
 * would, before its App: a fresh backend stand-in (the App sends its launch at once), and none of
 * the last test's process-wide state (the launch session, androidx.startup's started initializers,
 * ProcessLifecycleOwner's counts and observers), so that the App starts ProcessLifecycleOwner on
 * itself and only its own observer hears this test's activities.
 */
class NewProcessPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        TestBackend.fresh()
        AppLaunchSessionStore.sessionId = null
        AppLaunchSessionStore.startTimeMs = 0L
        AppLaunchSessionStore.hasHadFirstLaunch = false
        AppLaunchSessionStore.viewedPostIds.clear()
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val owner = ProcessLifecycleOwner.get()
        for ((name, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true,
            "registry" to LifecycleRegistry(owner))) {
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
    }
}

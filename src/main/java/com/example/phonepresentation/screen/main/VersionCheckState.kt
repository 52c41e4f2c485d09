/*
 * A sealed hierarchy, so a `when` over these states must cover every case; the two update variants
 * carry identical fields and differ only in their type.
 */
package com.example.phonepresentation.screen.main

// Result of comparing the installed app version with the latest one.
sealed class VersionCheckState {
    data object None : VersionCheckState()
    data object Checking : VersionCheckState()
    /**
     * Empty-string defaults let callers omit any version text.
     */
    data class UpToDate(val currentVersion: String = "") : VersionCheckState()
    data class SoftUpdate(
        val updateUrl: String,
        val currentVersion: String = "",
        val latestVersion: String = "",
        val changelog: String = ""
    ) : VersionCheckState()
    data class ForceUpdate(
        val updateUrl: String,
        val currentVersion: String = "",
        val latestVersion: String = "",
        val changelog: String = ""
    ) : VersionCheckState()
}

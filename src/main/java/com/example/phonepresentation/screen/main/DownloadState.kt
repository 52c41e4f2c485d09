/*
 * Models the stages of downloading and installing a file as a sealed set of states, with progress,
 * failure and signing-conflict cases.
 */
package com.example.phonepresentation.screen.main

import java.io.File

sealed class DownloadState {
    data object Idle : DownloadState()
    data class Downloading(val progress: Int) : DownloadState()
    data class Downloaded(val file: File) : DownloadState()
    data object Installing : DownloadState()
    data class Error(val message: String) : DownloadState()
    data class SigningConflict(val updateUrl: String) : DownloadState()
}

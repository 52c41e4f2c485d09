/*
 * Backs the main screen: it tracks the selected page and whether to show the changelog, checks
 * login and sends a one-time app-open stat, and compares the installed version with the remote
 * config to pick a forced or optional update. It can then download an update APK and install it.
 * Screen state is exposed as StateFlows (auth, version check, download) and as Compose state
 * (showWhatsNew, selectedPage). In the update path, downloadAndInstallApk writes the APK into the
 * external "updates" directory and publishes progress. hasSigningConflict then compares signers:
 * on a match installApk launches the system installer, otherwise a SigningConflict state carries
 * the URL so openApkInBrowser or requestUninstall can be offered. checkVersion first calls
 * cleanupApk, which clears leftover files.
 */
package com.example.phonepresentation.screen.main

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.ResultModel
import com.example.domain.provider.AppVersionProvider
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.CheckLoginUseCase
import com.example.domain.usecase.GetAppConfigUseCase
import com.example.domain.usecase.SendStatsEventUseCase
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only an Application context is held, so every Activity this class starts needs
 * FLAG_ACTIVITY_NEW_TASK.
 */
class MainScreenViewModel(
    private val checkLoginUseCase: CheckLoginUseCase,
    private val sendStatsEventUseCase: SendStatsEventUseCase,
    private val getAppConfigUseCase: GetAppConfigUseCase,
    private val appVersionProvider: AppVersionProvider,
    private val localStorageRepository: LocalStorageRepository,
    private val application: Application,
) : ViewModel() {

    /**
     * Starts as ResultModel.none and is replaced by each emission that checkAuth collects.
     */
    private val _authState = MutableStateFlow(ResultModel.none<Boolean>())
    /**
     * None means no dialog; ForceUpdate and SoftUpdate carry the update URL, the current and
     * latest version, and the changelog.
     */
    private val _versionCheck = MutableStateFlow<VersionCheckState>(VersionCheckState.None)
    /**
     * Moves Idle, then Downloading(percent), then Downloaded, then Installing or SigningConflict,
     * with Error possible after any network or install failure.
     */
    private val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    /**
     * Keeps the app_open stat to at most one send per ViewModel instance, even if checkAuth runs
     * again or emits several successes.
     */
    private var appOpenEventSent = false
    /**
     * Set to true only in init and cleared only by dismissWhatsNew.
     */
    var showWhatsNew by mutableStateOf(false)
        private set

    fun dismissWhatsNew() {
        // Saving the current code makes init's lastSeen < current test false on later launches,
        // until the version code grows again.
        localStorageRepository.setLastSeenChangelogVersion(appVersionProvider.getVersionCode())
        showWhatsNew = false
    }
    /**
     * Page index starting at 0; updateSelectedPage stores any value without a range check.
     */
    var selectedPage by mutableIntStateOf(0)
        private set

    val versionCheck: StateFlow<VersionCheckState> = _versionCheck
    val downloadState: StateFlow<DownloadState> = _downloadState
    val authState: StateFlow<ResultModel<Boolean>> = _authState

    init {
        // Show What's New if version changed
        val currentVersionCode = appVersionProvider.getVersionCode()
        val lastSeen = localStorageRepository.getLastSeenChangelogVersion()
        // For example, lastSeen 41 with current 42 shows the dialog; 42 or higher does not.
        if (lastSeen < currentVersionCode) {
            showWhatsNew = true
        }
    }

    fun updateSelectedPage(newSelectedPage: Int) {
        selectedPage = newSelectedPage
    }

    fun checkAuth() {
        viewModelScope.launch {
            // The upstream runs on IO via flowOn, while collect runs in viewModelScope.
            checkLoginUseCase.invoke()
                .flowOn(Dispatchers.IO)
                .catch {
                    // Any upstream exception becomes a failure state, and collection then ends, so
                    // no further emissions arrive.
                    _authState.value = ResultModel.failure("Непредвиденная ошибка.")
                }
                .collect { model ->
                    _authState.value = model
                    // Only a SUCCESS emission triggers the stat; a null or false data value is
                    // sent as false.
                    if (!appOpenEventSent && model.status == ResultModel.Status.SUCCESS) {
                        appOpenEventSent = true
                        // A separate coroutine keeps the stats call from delaying the collection.
                        viewModelScope.launch(Dispatchers.IO) {
                            sendStatsEventUseCase.invoke("app_open", model.data == true)
                        }
                    }
                }
        }
    }

    fun checkVersion() {
        // Runs in its own coroutine, concurrently with the config fetch below, and resets the
        // download state to Idle.
        cleanupApk()
        viewModelScope.launch {
            val model = withContext(Dispatchers.IO) { getAppConfigUseCase.invoke() }
            Log.d("VersionCheck", "status=${model.status} data=${model.data} msg=${model.message}")

            if (model.status == ResultModel.Status.SUCCESS && model.data != null) {
                val config = model.data!!
                val currentVersion = appVersionProvider.getVersion()

                Log.d("VersionCheck", "current=$currentVersion min=${config.minVersion} latest=${config.latestVersion} forceUpdate=${config.forceUpdate} url=${config.updateUrl}")

                // True when the current version is at least minVersion. For example, current "1.4"
                // against min "1.5" compares to -1, so this is false and ForceUpdate is chosen.
                val belowMin = compareVersions(currentVersion, config.minVersion) >= 0
                val isLatest = compareVersions(currentVersion, config.latestVersion) >= 0

                Log.d("VersionCheck", "minOk=$belowMin latestOk=$isLatest")

                // The minimum check comes first, so a version below the minimum always forces an
                // update even though it is also below latest.
                when {
                    !belowMin -> {
                        _versionCheck.value = VersionCheckState.ForceUpdate(
                            config.updateUrl, currentVersion, config.latestVersion,
                            config.changelog
                        )
                    }
                    !isLatest -> {
                        _versionCheck.value = VersionCheckState.SoftUpdate(
                            config.updateUrl, currentVersion, config.latestVersion,
                            config.changelog
                        )
                    }
                    else -> {
                        _versionCheck.value = VersionCheckState.None
                    }
                }
            } else {
                // On failure, versionCheck keeps whatever value it had before.
                Log.w("VersionCheck", "Failed to load config: ${model.message}")
            }
        }
    }

    fun dismissVersionDialog() {
        _versionCheck.value = VersionCheckState.None
    }

    fun downloadAndInstallApk(url: String) {
        // Ignores repeat calls only while downloading; any other state, including Downloaded or
        // Error, allows a fresh download.
        if (_downloadState.value is DownloadState.Downloading) return

        viewModelScope.launch {
            _downloadState.value = DownloadState.Downloading(0)
            try {
                val file = withContext(Dispatchers.IO) {
                    val outputDir = File(application.getExternalFilesDir(null), "updates")
                    outputDir.mkdirs()
                    // Emptying the directory before writing leaves only the newly downloaded APK
                    // under its fixed name.
                    outputDir.listFiles()?.forEach { it.delete() }
                    val outputFile = File(outputDir, "HDSpinTV.apk")

                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
                        connection.connectTimeout = 15000
                        connection.readTimeout = 30000
                        connection.connect()

                        // contentLength is -1 when the server sends no length; progress then stays
                        // at the initial 0.
                        val totalSize = connection.contentLength
                        connection.inputStream.use { input ->
                            FileOutputStream(outputFile).use { output ->
                                val buffer = ByteArray(8192)
                                var downloaded = 0L
                                while (true) {
                                    val bytesRead = input.read(buffer)
                                    if (bytesRead == -1) break
                                    output.write(buffer, 0, bytesRead)
                                    downloaded += bytesRead
                                    if (totalSize > 0) {
                                        // Long arithmetic keeps downloaded * 100 from overflowing;
                                        // for example, 5,000,000 of 20,000,000 bytes gives 25.
                                        val progress = ((downloaded * 100) / totalSize).toInt()
                                        _downloadState.value = DownloadState.Downloading(progress)
                                    }
                                }
                            }
                        }
                    } finally {
                        // Runs on success and on failure; any exception still reaches the outer
                        // catch and becomes an Error state.
                        connection.disconnect()
                    }
                    outputFile
                }

                // Downloaded holds only until the signature check below replaces it.
                _downloadState.value = DownloadState.Downloaded(file)

                // Check signing key before installing
                val hasConflict = hasSigningConflict(file)
                if (hasConflict) {
                    // The URL is kept so the UI can offer a browser download instead of installing
                    // in place.
                    _downloadState.value = DownloadState.SigningConflict(url)
                } else {
                    installApk(file)
                }
            } catch (e: Exception) {
                Log.e("AppUpdate", "Download failed: ${e.message}", e)
                _downloadState.value = DownloadState.Error("Ошибка загрузки: ${e.message}")
            }
        }
    }

    /**
     * Compares only the first signer certificate of the installed package and of the archive. It
     * returns true whenever either certificate cannot be read.
     */
    private fun hasSigningConflict(apkFile: File): Boolean {
        return try {
            val pm = application.packageManager
            val sdk = Build.VERSION.SDK_INT

            // From API 28, signingInfo.apkContentsSigners is read; older releases fall back to the
            // deprecated signatures field.
            val installedSigningBytes: ByteArray? = if (sdk >= 28) {
                val pkgInfo = pm.getPackageInfo(application.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                pkgInfo?.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val pkgInfo = pm.getPackageInfo(application.packageName, PackageManager.GET_SIGNATURES)
                pkgInfo?.signatures?.firstOrNull()?.toByteArray()
            }

            val apkSigningBytes: ByteArray? = if (sdk >= 28) {
                // getPackageArchiveInfo parses the APK file on disk without installing it.
                val pkgInfo = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                pkgInfo?.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val pkgInfo = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                pkgInfo?.signatures?.firstOrNull()?.toByteArray()
            }

            Log.d("AppUpdate", "installedSig=${installedSigningBytes?.size} apkSig=${apkSigningBytes?.size}")

            if (installedSigningBytes == null || apkSigningBytes == null) {
                Log.w("AppUpdate", "Could not read signatures — assuming conflict")
                true
            } else {
                // Byte-wise equality of the two encoded certificates; any difference counts as a
                // conflict.
                val conflict = !installedSigningBytes.contentEquals(apkSigningBytes)
                Log.d("AppUpdate", "Signing conflict: $conflict")
                conflict
            }
        } catch (e: Exception) {
            Log.w("AppUpdate", "Signing check error: ${e.message}")
            true // assume conflict on error
        }
    }

    private fun installApk(file: File) {
        try {
            // The authority must match a FileProvider registered under the package name plus
            // ".fileprovider", or this throws and is reported as an install Error.
            val uri = FileProvider.getUriForFile(
                application,
                "${application.packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Lets the installer read the content URI, which it could not open otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            application.startActivity(intent)
            // Only means the installer activity was started, not that installation finished.
            _downloadState.value = DownloadState.Installing
        } catch (e: Exception) {
            Log.e("AppUpdate", "Install failed: ${e.message}", e)
            _downloadState.value = DownloadState.Error("Ошибка установки: ${e.message}")
        }
    }

    fun openApkInBrowser(url: String) {
        // Hands the URL to whatever app handles ACTION_VIEW for it; a failure to start is not
        // caught here.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        application.startActivity(intent)
    }

    fun requestUninstall() {
        // The "package:" URI with this app's own name asks the system to uninstall this app.
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:${application.packageName}")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        application.startActivity(intent)
    }

    fun cleanupApk() {
        // File deletion runs on IO, and Idle is set only after the files are removed.
        viewModelScope.launch(Dispatchers.IO) {
            val downloadsDir = File(application.getExternalFilesDir(null), "updates")
            downloadsDir.listFiles()?.forEach { it.delete() }
            _downloadState.value = DownloadState.Idle
        }
    }

    fun resetDownloadState() {
        // Unlike cleanupApk, leaves any downloaded files on disk.
        _downloadState.value = DownloadState.Idle
    }

    private fun compareVersions(a: String, b: String): Int {
        // Non-numeric segments count as 0, so "1.2.beta" becomes [1, 2, 0].
        val partsA = a.split(".").map { it.toIntOrNull() ?: 0 }
        val partsB = b.split(".").map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros, so "1.2" equals "1.2.0", and "1.10" beats "1.9"
        // because 10 > 9.
        val size = maxOf(partsA.size, partsB.size)
        for (i in 0 until size) {
            val va = partsA.getOrElse(i) { 0 }
            val vb = partsB.getOrElse(i) { 0 }
            if (va != vb) return va.compareTo(vb)
        }
        return 0
    }
}

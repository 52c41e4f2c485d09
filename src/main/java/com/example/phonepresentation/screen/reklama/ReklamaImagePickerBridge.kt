/*
 * Keeps one pending banner-image pick in object state. launchBannerPicker stores the campaign id,
 * file type and callback, then opens the system image document picker under REQUEST_PICK_BANNER.
 * The activity must forward its onActivityResult here, which checks the code and URI and calls the
 * stored callback once. A new launch overwrites any earlier pending pick.
 */
package com.example.phonepresentation.screen.reklama

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity

/**
 * Ручной пикер баннера через [ComponentActivity.startActivityForResult].
 *
 * Результат передаётся сюда из [android.app.Activity.onActivityResult].
 */
object ReklamaImagePickerBridge {

    /**
     * The request code that onActivityResult uses to tell this picker's result from others.
     */
    const val REQUEST_PICK_BANNER = 1001

    private var pendingCallback: ((Uri, Int, String) -> Unit)? = null
    private var pendingCampaignId = 0
    private var pendingFileType = "banner"

    fun attach(activity: ComponentActivity) {
        // Пусто: пикер запускается через [ComponentActivity.startActivityForResult].
    }

    fun launchBannerPicker(
        activity: ComponentActivity,
        campaignId: Int,
        fileType: String,
        onPicked: (Uri, Int, String) -> Unit
    ) {
        pendingCampaignId = campaignId
        pendingFileType = fileType
        pendingCallback = onPicked
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        @Suppress("DEPRECATION")
        activity.startActivityForResult(i, REQUEST_PICK_BANNER)
    }

    /**
     * @return true если событие обработано (callback вызван).
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for another request's result, or when no pick is pending.
        if (requestCode != REQUEST_PICK_BANNER || pendingCallback == null) return false
        // This is null when the user cancelled (result not OK) or no data came back, and then the
        // callback stays pending.
        val uri = data?.data.takeIf { resultCode == Activity.RESULT_OK }
        if (uri == null) {
            return false
        }
        if (!uri.toString().startsWith("content://")) {
            return false
        }
        val cb = pendingCallback!!
        val cid = pendingCampaignId
        val ft = pendingFileType
        // The callback is cleared before it is invoked, so a repeated result for the same pick
        // returns false at the first check.
        pendingCallback = null
        cb(uri, cid, ft)
        return true
    }
}

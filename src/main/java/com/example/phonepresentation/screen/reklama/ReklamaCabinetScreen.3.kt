package com.example.phonepresentation.screen.reklama

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.sp
import com.example.domain.model.ReklamaCampaign
import com.example.phonepresentation.palette

private fun ignoreIndex(@Suppress("UNUSED_PARAMETER") index: Int) {}

private fun getFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getQuery(state: MutableState<String>): String = state.value

private fun getMediaType(state: MutableState<String>): String = state.value

private fun getSearch(state: MutableState<String>): String = state.value

private fun getPage(state: MutableState<String>): String = state.value

private fun getPeriod(state: MutableState<String>): String = state.value

private fun getFilterA(state: MutableState<String>): String = state.value

private fun getFilterB(state: MutableState<String>): String = state.value

private fun getSelectedId(state: MutableState<Int?>): Int? = state.value

private fun onUploadPicked(
    model: ReklamaCabinetViewModel,
    context: Context,
    uri: Uri?
) {
    // The pending upload is taken and cleared before the null-URI check, so a cancelled pick still
    // discards it and a later pick cannot reuse a stale campaign id.
    val pending = model.getAndClearPendingUpload() ?: return
    val (campaignId, fileType) = pending
    // A null URI means nothing was picked; the upload is dropped without any message.
    if (uri == null) return
    try {
        val stream = context.contentResolver.openInputStream(uri)
        if (stream == null) {
            Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
            return
        }
        stream.use { input ->
            val bytes = input.readBytes()
            val type = context.contentResolver.getType(uri)
            // Only webm and HLS playlist types get their own extension; any other or null MIME
            // type is sent as "video.mp4", e.g. "video/quicktime".
            val extension = when (type) {
                "video/webm" -> "webm"
                "application/vnd.apple.mpegurl" -> "m3u8"
                else -> "mp4"
            }
            model.uploadFile(campaignId, fileType, bytes, "video.$extension")
        }
    } catch (e: Exception) {
        // Any failure, including reading the stream, ends here as a long toast; a null message
        // prints as "Ошибка: null".
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

@Composable
private fun RowScope.buttonLabel(text: String, active: Boolean) {
    val c = palette
    Text(text, color = if (active) c.chipAccent else c.textSecondary, fontSize = 12.sp)
}

private fun onFilterQueryChanged(
    model: ReklamaCabinetViewModel,
    isArchived: Boolean
) {
    model.setShowArchived(isArchived)
}

@Composable
private fun RowScope.buttonLabelStats(text: String, active: Boolean) {
    val c = palette
    Text(text, color = if (active) c.chipAccent else c.textSecondary, fontSize = 12.sp)
}

private fun onStatsPeriodSelected(
    model: ReklamaCabinetViewModel,
    period: String
) {
    model.loadStats(period)
}

private fun onExportStats(
    uriHandler: UriHandler,
    model: ReklamaCabinetViewModel,
    queryPeriod: State<String>
) {
    uriHandler.openUri(model.loadStatsExportUrl(queryPeriod.value))
}

private fun onSortBySelected(
    model: ReklamaCabinetViewModel,
    sortBy: String
) {
    model.setSortBy(sortBy)
}

@Composable
private fun RowScope.sortChipLabel(text: String, active: Boolean) {
    val c = palette
    Text(text, color = if (active) c.chipAccent else c.textSecondary, fontSize = 11.sp)
}

private fun onToggleCampaignActive(
    model: ReklamaCabinetViewModel,
    campaign: ReklamaCampaign
) {
    // Only an active value of 1 turns into 0; every other value, including unexpected ones,
    // becomes 1.
    model.updateCampaign(campaign.id, active = if (campaign.active == 1) 0 else 1)
}

private fun onArchiveCampaign(
    model: ReklamaCabinetViewModel,
    campaign: ReklamaCampaign
) {
    model.archiveCampaign(campaign.id)
}

private fun onUnarchiveCampaign(
    model: ReklamaCabinetViewModel,
    campaign: ReklamaCampaign
) {
    model.unarchiveCampaign(campaign.id)
}

private fun selectCampaignId(
    campaign: ReklamaCampaign,
    setSelectedId: (Int?) -> Unit
) {
    setSelectedId(campaign.id)
}

private fun onCampaignPicked(
    setSelectedId: (Int) -> Unit,
    campaign: ReklamaCampaign
) {
    setSelectedId(campaign.id)
}

private fun onPickVideo(
    model: ReklamaCabinetViewModel,
    campaign: ReklamaCampaign,
    videoLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    // The pending upload must be stored before launching, because the result callback gets only
    // the URI and reads the campaign id and type back from the model.
    model.setPendingUpload(campaign.id, "video")
    videoLauncher.launch("video/*")
}

private fun onLandscapeBannerClick(
    activity: ComponentActivity?,
    context: Context,
    campaign: ReklamaCampaign,
    scope: ColumnScope,
    model: ReklamaCabinetViewModel
) {
    // Without an activity no picker is launched and the user only sees a toast.
    if (activity != null) {
        ReklamaImagePickerBridge.launchBannerPicker(activity, campaign.id, "banner_landscape") { uri, id, type ->
            onLandscapeBannerPicked(context, scope, model, uri, id, type)
        }
    } else {
        Toast.makeText(context, "Ошибка: Activity недоступна", Toast.LENGTH_SHORT).show()
    }
}

private fun onLandscapeBannerPicked(
    context: Context,
    scope: ColumnScope,
    model: ReklamaCabinetViewModel,
    uri: Uri,
    campaignId: Int,
    fileType: String
) {
    try {
        // The cast throws if the context is not a ComponentActivity; that exception is caught
        // below and shown as a toast.
        val stream = (context as ComponentActivity).contentResolver.openInputStream(uri)
        if (stream == null) {
            Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
            return
        }
        stream.use { input ->
            val bytes = input.readBytes()
            // PNG and WebP keep their extension; any other or null MIME type is named ".jpg".
            val extension = when (context.contentResolver.getType(uri)) {
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> "jpg"
            }
            model.uploadFile(campaignId, fileType, bytes, "banner_landscape.$extension")
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

private fun onPortraitBannerClick(
    activity: ComponentActivity?,
    context: Context,
    campaign: ReklamaCampaign,
    scope: ColumnScope,
    model: ReklamaCabinetViewModel
) {
    if (activity != null) {
        ReklamaImagePickerBridge.launchBannerPicker(activity, campaign.id, "banner_portrait") { uri, id, type ->
            onPortraitBannerPicked(context, scope, model, uri, id, type)
        }
    } else {
        Toast.makeText(context, "Ошибка: Activity недоступна", Toast.LENGTH_SHORT).show()
    }
}

private fun onPortraitBannerPicked(
    context: Context,
    scope: ColumnScope,
    model: ReklamaCabinetViewModel,
    uri: Uri,
    campaignId: Int,
    fileType: String
) {
    try {
        // The same cast and fallback rules as the landscape handler apply here.
        val stream = (context as ComponentActivity).contentResolver.openInputStream(uri)
        if (stream == null) {
            Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
            return
        }
        stream.use { input ->
            val bytes = input.readBytes()
            val extension = when (context.contentResolver.getType(uri)) {
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> "jpg"
            }
            model.uploadFile(campaignId, fileType, bytes, "banner_portrait.$extension")
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

private fun resetFilters(
    setQuery: (String) -> Unit,
    setMediaType: (String) -> Unit,
    setSearch: (String) -> Unit,
    setPage: (String) -> Unit,
    setPeriod: (String) -> Unit,
    setFilterA: (String) -> Unit,
    setFilterB: (String) -> Unit,
    setFilterAvailable: (Boolean) -> Unit
) {
    // These are the default filter values: video media type, first page, period "all", and empty
    // text filters.
    setQuery("")
    setMediaType("video")
    setSearch("")
    setPage("1")
    setPeriod("all")
    setFilterA("")
    setFilterB("")
    setFilterAvailable(true)
}

private fun clearSelectedId(setSelectedId: (Int?) -> Unit) {
    // Null means no campaign is selected.
    setSelectedId(null)
}

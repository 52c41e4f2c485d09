/*
 * Backs an ad campaign cabinet screen by exposing campaigns, per-campaign stats, a stats summary,
 * a time series and create and upload outcomes as read-only StateFlows. Each loader sets a loading
 * value, runs its use case on Dispatchers.IO, then publishes the result. Successful archive,
 * unarchive, delete, create and update calls reload campaigns with the stored archived filter and
 * reload stats for the stored period. loadStats always chains into loadTimeSeries, so the chart
 * follows the stats period. Sorting happens on demand in getSortedStats, and the card actions
 * build plain text and hand it to the system share chooser.
 */
package com.example.phonepresentation.screen.reklama

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.domain.model.ReklamaCampaign
import com.example.domain.model.ReklamaCampaignStats
import com.example.domain.model.ReklamaStatsSummary
import com.example.domain.model.ReklamaTimeSeriesPoint
import com.example.domain.model.ResultModel
import com.example.domain.usecase.CreateReklamaCampaignUseCase
import com.example.domain.usecase.DeleteReklamaCampaignUseCase
import com.example.domain.usecase.GetReklamaCampaignsUseCase
import com.example.domain.usecase.GetReklamaStatsExportUrlUseCase
import com.example.domain.usecase.GetReklamaStatsUseCase
import com.example.domain.usecase.GetReklamaTimeSeriesUseCase
import com.example.domain.usecase.UpdateReklamaCampaignUseCase
import com.example.domain.usecase.UploadReklamaFileUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every use case except the export URL one is invoked as a function inside
 * withContext(Dispatchers.IO).
 */
class ReklamaCabinetViewModel(
    private val getReklamaCampaignsUseCase: GetReklamaCampaignsUseCase,
    private val getReklamaStatsUseCase: GetReklamaStatsUseCase,
    private val getReklamaTimeSeriesUseCase: GetReklamaTimeSeriesUseCase,
    private val getReklamaStatsExportUrlUseCase: GetReklamaStatsExportUrlUseCase,
    private val createReklamaCampaignUseCase: CreateReklamaCampaignUseCase,
    private val updateReklamaCampaignUseCase: UpdateReklamaCampaignUseCase,
    private val deleteReklamaCampaignUseCase: DeleteReklamaCampaignUseCase,
    private val uploadReklamaFileUseCase: UploadReklamaFileUseCase
) : ViewModel() {

    /**
     * This is the archived filter that loadCampaigns uses when called without an argument, and
     * only setShowArchived changes it.
     */
    private val _showArchived = MutableStateFlow(false)
    val showArchived: StateFlow<Boolean> = _showArchived.asStateFlow()

    private val _campaigns = MutableStateFlow<ResultModel<List<ReklamaCampaign>>>(ResultModel.none())
    val campaigns: StateFlow<ResultModel<List<ReklamaCampaign>>> = _campaigns.asStateFlow()

    private val _stats = MutableStateFlow<ResultModel<List<ReklamaCampaignStats>>>(ResultModel.none())
    val stats: StateFlow<ResultModel<List<ReklamaCampaignStats>>> = _stats.asStateFlow()

    /**
     * This is null while stats load or after a failed load, and it is set only together with a
     * successful stats list.
     */
    private val _statsSummary = MutableStateFlow<ReklamaStatsSummary?>(null)
    val statsSummary: StateFlow<ReklamaStatsSummary?> = _statsSummary.asStateFlow()

    private val _timeSeries = MutableStateFlow<ResultModel<List<ReklamaTimeSeriesPoint>>>(ResultModel.none())
    val timeSeries: StateFlow<ResultModel<List<ReklamaTimeSeriesPoint>>> = _timeSeries.asStateFlow()

    /**
     * getSortedStats treats any key it does not recognise, including this "views" default, as a
     * sort by views.
     */
    private val _sortBy = MutableStateFlow("views")
    val sortBy: StateFlow<String> = _sortBy.asStateFlow()

    /**
     * Null means there is no pending outcome; the screen resets it with clearCreateResult.
     */
    private val _createResult = MutableStateFlow<ResultModel<Pair<Int, String>>?>(null)
    val createResult: StateFlow<ResultModel<Pair<Int, String>>?> = _createResult.asStateFlow()

    /**
     * A failure stays here until clearUploadResult, while a success is cleared automatically in
     * uploadFile.
     */
    private val _uploadResult = MutableStateFlow<ResultModel<Boolean>?>(null)
    val uploadResult: StateFlow<ResultModel<Boolean>?> = _uploadResult.asStateFlow()

    /**
     * This is the last period given to loadStats, and mutations reuse it for their reloads. A
     * plain loadStats() call resets it to null.
     */
    private val _statsPeriod = MutableStateFlow<String?>(null)
    val statsPeriod: StateFlow<String?> = _statsPeriod.asStateFlow()

    // Pending file upload: campaign id to file type.
    private val _pendingUpload = MutableStateFlow<Pair<Int, String>?>(null)
    fun setPendingUpload(campaignId: Int, fileType: String) { _pendingUpload.value = Pair(campaignId, fileType) }
    /**
     * Returns the stored pair and sets it to null, so a second call returns null until
     * setPendingUpload runs again.
     */
    fun getAndClearPendingUpload(): Pair<Int, String>? = _pendingUpload.value.also { _pendingUpload.value = null }

    // ---- Campaigns ----

    private var campaignsJob: Job? = null

    /**
     * A non-null argument only overrides the filter for this load and does not store it.
     */
    fun loadCampaigns(archived: Boolean? = null) {
        val showArch = archived ?: _showArchived.value
        // An earlier load is cancelled, so only the latest request sets the list.
        campaignsJob?.cancel()
        campaignsJob = viewModelScope.launch {
            _campaigns.value = ResultModel.loading()
            val result = withContext(Dispatchers.IO) { getReklamaCampaignsUseCase(showArch) }
            _campaigns.value = result
        }
    }

    /**
     * The flag is stored before loading, so later reloads without an argument keep the same
     * filter.
     */
    fun setShowArchived(archived: Boolean) {
        _showArchived.value = archived
        loadCampaigns(archived)
    }

    /**
     * On failure nothing is reloaded and no state records the error.
     */
    fun archiveCampaign(id: Int) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                updateReklamaCampaignUseCase(id, archived = 1)
            }
            if (result.status == ResultModel.Status.SUCCESS) {
                loadCampaigns(_showArchived.value)
                loadStats(_statsPeriod.value)
            }
        }
    }

    fun unarchiveCampaign(id: Int) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                updateReklamaCampaignUseCase(id, archived = 0)
            }
            if (result.status == ResultModel.Status.SUCCESS) {
                loadCampaigns(_showArchived.value)
                loadStats(_statsPeriod.value)
            }
        }
    }

    /**
     * As with archiving, only a successful delete triggers the reloads.
     */
    fun deleteCampaign(id: Int) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { deleteReklamaCampaignUseCase(id) }
            if (result.status == ResultModel.Status.SUCCESS) {
                loadCampaigns(_showArchived.value)
                loadStats(_statsPeriod.value)
            }
        }
    }

    // ---- Stats ----

    fun loadStats(period: String? = null) {
        // The period is stored before the coroutine starts, so a reload triggered by a mutation in
        // the meantime already sees it.
        _statsPeriod.value = period
        viewModelScope.launch {
            _stats.value = ResultModel.loading()
            // The old summary is cleared so it is not shown next to the loading list.
            _statsSummary.value = null
            val model = withContext(Dispatchers.IO) {
                getReklamaStatsUseCase(period = period)
            }
            when (model.status) {
                ResultModel.Status.SUCCESS -> {
                    // The success payload is a pair of the list and the summary, and a SUCCESS
                    // status is expected to carry data.
                    val (list, summary) = model.data!!
                    _stats.value = ResultModel.success(list)
                    _statsSummary.value = summary
                }
                else -> _stats.value = ResultModel.failure(model.message)
            }
            // The time series reloads after the stats request finishes, whether it succeeded or
            // failed.
            loadTimeSeries(period)
        }
    }

    fun loadTimeSeries(period: String? = null) {
        // A null argument falls back to the stored stats period.
        val p = period ?: _statsPeriod.value
        // Map all/null to week for the time series
        val s = if (p == "all" || p == null) "week" else p
        viewModelScope.launch {
            _timeSeries.value = ResultModel.loading()
            val result = withContext(Dispatchers.IO) {
                getReklamaTimeSeriesUseCase(period = s, granularity = "day")
            }
            _timeSeries.value = result
        }
    }

    fun setSortBy(sort: String) {
        _sortBy.value = sort
    }

    /**
     * Returns a new list in descending order and reads the sort key at call time. Because
     * sortedByDescending is stable, campaigns with equal values keep their input order.
     */
    fun getSortedStats(statsList: List<ReklamaCampaignStats>): List<ReklamaCampaignStats> {
        return when (_sortBy.value) {
            "clicks" -> statsList.sortedByDescending { it.clicks }
            "ctr" -> statsList.sortedByDescending { it.ctr }
            "completion_rate" -> statsList.sortedByDescending { it.completionRate }
            else -> statsList.sortedByDescending { it.views }
        }
    }

    // ---- Create / Update ----

    fun createCampaign(
        name: String,
        type: String = "video",
        skipAfterSec: Int = 15,
        videoUrl: String? = null,
        weight: Int = 1,
        targetType: String = "all",
        startDate: String? = null,
        endDate: String? = null
    ) {
        // createCampaign's result goes to createResult whether it succeeds or fails.
        viewModelScope.launch {
            _createResult.value = ResultModel.loading()
            val result = withContext(Dispatchers.IO) {
                createReklamaCampaignUseCase(
                    name = name,
                    type = type,
                    skipAfterSec = skipAfterSec,
                    videoUrl = videoUrl,
                    weight = weight,
                    targetType = targetType,
                    startDate = startDate,
                    endDate = endDate
                )
            }
            _createResult.value = result
            // On success, loadCampaigns() uses the stored archived filter and loadStats uses the
            // stored period.
            if (_createResult.value?.status == ResultModel.Status.SUCCESS) {
                loadCampaigns()
                loadStats(_statsPeriod.value)
            }
        }
    }

    fun updateCampaign(
        id: Int,
        name: String? = null,
        type: String? = null,
        skipAfterSec: Int? = null,
        active: Int? = null,
        archived: Int? = null
    ) {
        // The optional fields are passed to the update use case positionally, exactly as given,
        // including nulls.
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                updateReklamaCampaignUseCase(id, name, type, skipAfterSec, active, archived)
            }
            if (result.status == ResultModel.Status.SUCCESS) {
                loadCampaigns()
                loadStats(_statsPeriod.value)
            }
        }
    }

    fun uploadFile(campaignId: Int, fileType: String, fileBytes: ByteArray, fileName: String) {
        viewModelScope.launch {
            _uploadResult.value = ResultModel.loading()
            val result = withContext(Dispatchers.IO) {
                uploadReklamaFileUseCase(campaignId, fileType, fileBytes, fileName)
            }
            _uploadResult.value = result
            // loadCampaigns only launches a coroutine, so uploadResult is set back to null at once
            // rather than after the list refreshes.
            if (_uploadResult.value?.status == ResultModel.Status.SUCCESS) {
                loadCampaigns()
                _uploadResult.value = null
            }
        }
    }

    /**
     * This runs on the caller's thread and returns the use case's string directly, with no state
     * change.
     */
    fun loadStatsExportUrl(period: String? = null): String {
        return getReklamaStatsExportUrlUseCase(period)
    }

    // ---- Card actions ----

    /** Creates a new campaign with the same settings as the given one. */
    fun duplicateCampaign(campaign: ReklamaCampaign) {
        // The copy prefers externalVideoUrl over videoUrl and is created through createCampaign,
        // so its outcome appears in createResult like a manual create.
        createCampaign(
            name = campaign.name,
            type = campaign.type,
            skipAfterSec = campaign.skipAfterSec,
            videoUrl = campaign.externalVideoUrl ?: campaign.videoUrl,
            weight = campaign.weight,
            targetType = campaign.targetType,
            startDate = campaign.startDate,
            endDate = campaign.endDate
        )
    }

    /** Hands the campaign's name and media address to the system share sheet. */
    fun shareCampaign(context: Context, campaign: ReklamaCampaign) {
        // listOfNotNull drops a missing address, so a campaign with no video or banner URL shares
        // only its name.
        val text = listOfNotNull(campaign.name, campaign.externalVideoUrl ?: campaign.videoUrl ?: campaign.bannerUrl)
            .joinToString("\n")
        sendText(context, text)
    }

    /** Shares a short text report of the campaign's loaded stats for the current period. */
    fun exportCampaignReport(context: Context, campaign: ReklamaCampaign) {
        // The report only searches the stats already loaded, which cover the last loadStats
        // period. If stats are loading or failed, data is null and the "no stats" line is shared
        // instead.
        val s = _stats.value.data?.find { it.campaignId == campaign.id }
        val text = if (s == null) "${campaign.name}: нет статистики" else
            "${campaign.name}: просмотры ${s.views}, клики ${s.clicks}, CTR ${s.ctr}%, досмотры ${s.completed}, пропуски ${s.skipped}"
        sendText(context, text)
    }

    private fun sendText(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // createChooser gets a null title. FLAG_ACTIVITY_NEW_TASK allows startActivity from a
        // context that is not an Activity.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * The screen calls this after handling a create outcome so the same result is not handled
     * again.
     */
    fun clearCreateResult() {
        _createResult.value = null
    }

    fun clearUploadResult() {
        _uploadResult.value = null
    }
}

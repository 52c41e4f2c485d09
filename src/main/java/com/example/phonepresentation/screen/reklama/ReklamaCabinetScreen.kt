/*
 * Shows an advertising cabinet: a list of campaigns with their stats, filtered by active or
 * archive tab, stats period and sort key, with actions to create, toggle, duplicate, archive,
 * restore, share, export and upload a video for each campaign. ReklamaCabinetScreen collects the
 * view model's flows, calls its load and update methods from chip and card clicks, and turns
 * create and upload results into toasts before clearing them. A video upload takes two steps:
 * setPendingUpload records the campaign and file type, then the GetContent picker opens, and
 * onUploadPicked reads the picked file into bytes and passes them to uploadFile with a name
 * derived from the MIME type. The private composables below draw the campaign, summary and
 * time-series cards, and small handlers include banner pickers that go through
 * ReklamaImagePickerBridge. ReklamaCabinetFormContent is a stateless form whose fields write into
 * MutableState holders owned by its caller.
 */
package com.example.phonepresentation.screen.reklama

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.ReklamaCampaign
import com.example.domain.model.ReklamaCampaignStats
import com.example.domain.model.ReklamaStatsSummary
import com.example.domain.model.ReklamaTimeSeriesPoint
import com.example.domain.model.ResultModel
import com.example.phonepresentation.palette
import org.koin.androidx.compose.koinViewModel

/**
 * Composable lambdas are kept as values so the same slot content can be handed straight to icon
 * and text slots. Each one reads palette when it runs inside composition, so its colours follow
 * the current palette rather than being fixed when the value is created.
 */
internal val cabinetBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = palette.textPrimary)
}

internal val exportCsvIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Download, "Экспорт CSV", tint = palette.chipAccent)
}

internal val deleteConfirmTitle: @Composable () -> Unit =
    { Text("Удалить кампанию?", color = palette.textPrimary) }

internal val deleteConfirmBody: @Composable () -> Unit =
    { Text("Кампания и все файлы будут удалены безвозвратно.", color = palette.textSecondary) }

/**
 * The RowScope receiver matches the type of TextButton's content parameter, so these values can be
 * passed as content directly, as the campaign card does with the preview and video labels.
 */
internal val deleteButtonText: @Composable RowScope.() -> Unit =
    { Text("Удалить", color = palette.chipAccent) }

internal val cancelButtonText: @Composable RowScope.() -> Unit =
    { Text("Отмена", color = palette.textSecondary) }

internal val newCampaignTitle: @Composable () -> Unit =
    { Text("Новая кампания", color = palette.textPrimary) }

internal val nameLabel: @Composable () -> Unit = { Text("Название") }

internal val nameExample: @Composable () -> Unit = { Text("Например: кино") }

internal val urlPlaceholder: @Composable () -> Unit = { Text("https://...") }

internal val startLabel: @Composable () -> Unit = { Text("Начало") }

internal val startPlaceholder: @Composable () -> Unit = { Text("YYYY-MM-DD") }

internal val endLabel: @Composable () -> Unit = { Text("Конец") }

internal val endPlaceholder: @Composable () -> Unit = { Text("YYYY-MM-DD") }

internal val createButtonText: @Composable RowScope.() -> Unit =
    { Text("Создать", color = palette.chipAccent) }

internal val cancelCreateButtonText: @Composable RowScope.() -> Unit =
    { Text("Отмена", color = palette.textSecondary) }

/**
 * These 12sp labels are smaller than the dialog button labels above and are sized for compact
 * chip-style buttons.
 */
internal val previewButtonText: @Composable RowScope.() -> Unit =
    { Text("Предпросмотр", color = palette.chipAccent, fontSize = 12.sp) }

internal val videoButtonText: @Composable RowScope.() -> Unit =
    { Text("Видео", color = palette.chipAccent, fontSize = 12.sp) }

internal val banner169Text: @Composable RowScope.() -> Unit =
    { Text("Баннер 16:9", color = palette.chipAccent, fontSize = 12.sp) }

internal val banner916Text: @Composable RowScope.() -> Unit =
    { Text("Баннер 9:16", color = palette.chipAccent, fontSize = 12.sp) }

internal val deleteIcon: @Composable () -> Unit =
    { Icon(Icons.Filled.Delete, "Удалить", tint = palette.chipAccent) }

/**
 * One shape is shared by clip, background and border on the cards and the create row, so the
 * clipped area, the fill and the outline all follow the same 12dp corners.
 */
private val ReklamaChipShape = RoundedCornerShape(12.dp)

/**
 * This is the entry composable of the cabinet. onOpenCampaign receives a campaign id and does
 * nothing by default. The view model comes from Koin unless the caller passes one in.
 */
@Composable
fun ReklamaCabinetScreen(
    onBack: () -> Unit,
    onOpenCampaign: (Int) -> Unit = {},
    vm: ReklamaCabinetViewModel = koinViewModel()
) {
    // The context is used for toasts, for reading picked files, and as the fallback for share and
    // export.
    val context = LocalContext.current
    // Each flow is collected as Compose state, so any new value recomposes the screen. Campaigns
    // and stats are ResultModel wrappers, read here through status, data and message.
    val campaignsState by vm.campaigns.collectAsState()
    val statsState by vm.stats.collectAsState()
    val statsSummaryState by vm.statsSummary.collectAsState()
    val timeSeriesState by vm.timeSeries.collectAsState()
    // A null period stands for the whole range; it is the key of the chip labelled "Все". sortBy
    // holds one of the sort chip keys below.
    val statsPeriod by vm.statsPeriod.collectAsState()
    val sortBy by vm.sortBy.collectAsState()
    val createResult by vm.createResult.collectAsState()
    val uploadResult by vm.uploadResult.collectAsState()
    val showArchived by vm.showArchived.collectAsState()
    // The create-form fields live in remembered local state, not in the view model, so a draft is
    // lost when the screen leaves composition. Tapping the create row resets all of them to these
    // defaults: type "video", budget "1" and audience "all".
    var showCreateForm by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newType by remember { mutableStateOf("video") }
    var newUrl by remember { mutableStateOf("") }
    var newBudget by remember { mutableStateOf("1") }
    var newAudience by remember { mutableStateOf("all") }
    var creativeTitle by remember { mutableStateOf("") }
    var creativeDesc by remember { mutableStateOf("") }
    // Holds the id of the campaign whose archive confirmation is open; null means no dialog is
    // shown.
    var campaignIdToDelete by remember { mutableStateOf<Int?>(null) }

    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition. It loads campaigns for the tab that showArchived holds at that moment and
    // loads stats for the null (whole-range) period.
    LaunchedEffect(Unit) {
        vm.loadCampaigns(archived = showArchived)
        vm.loadStats(null)
    }

    // Keyed on createResult, this restarts on every new value. A success shows a short toast, and
    // a failure shows the server message or a fallback as a long toast. Any other status shows
    // nothing, but clearCreateResult still runs for every non-null value.
    LaunchedEffect(createResult) {
        createResult?.let { result ->
            when (result.status) {
                ResultModel.Status.SUCCESS -> {
                    android.widget.Toast.makeText(
                        context,
                        "Кампания создана",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
                ResultModel.Status.FAILURE -> {
                    android.widget.Toast.makeText(
                        context,
                        result.message ?: "Ошибка создания",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                }
                else -> Unit
            }
            // Clearing after the toast means a result is not shown again while createResult keeps
            // the same value.
            vm.clearCreateResult()
        }
    }

    // Works the same way as the create-result effect, but for uploadResult, with its own success
    // and fallback failure texts.
    LaunchedEffect(uploadResult) {
        uploadResult?.let { result ->
            when (result.status) {
                ResultModel.Status.SUCCESS -> {
                    android.widget.Toast.makeText(
                        context,
                        "Файл загружен",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
                ResultModel.Status.FAILURE -> {
                    android.widget.Toast.makeText(
                        context,
                        result.message ?: "Ошибка загрузки",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                }
                else -> Unit
            }
            vm.clearUploadResult()
        }
    }

    val pickMedia =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent(),
            onResult = { uri: Uri? ->
                if (uri != null) {
                    onUploadPicked(vm, context, uri)
                }
            }
        )

    // This is null when the context is not a ComponentActivity, for example a wrapped context.
    // Share and export then fall back to the plain context.
    val activity = context as? ComponentActivity

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(color = palette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween spreads out the back button, the title and the spacer. The 48dp spacer
        // roughly matches the icon button's touch size, which keeps the title centred.
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null)
            }
            Text(
                text = "Рекламный кабинет",
                color = palette.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.size(48.dp))
        }
        // The URI handler is read during composition, because openUri is called later from a click
        // callback, where CompositionLocals cannot be read.
        val uriHandler = LocalUriHandler.current
        // Only the content below the top bar scrolls; the top bar stays fixed. Chip rows, cards
        // and the create row all sit in this column.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // One sideways-scrolling row holds the active/archive tabs, the stats period chips and
            // the export button, so they stay reachable on narrow screens.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each tab chip carries its archive flag and is highlighted when that flag equals
                // showArchived. A tap only calls setShowArchived; this screen itself loads
                // campaigns only on first entry.
                listOf(
                    false to "Активные",
                    true to "Архив"
                ).forEach { (isArchived, label) ->
                    val isSelected = showArchived == isArchived
                    TextButton(
                        onClick = { vm.setShowArchived(isArchived) },
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    color = if (isSelected) palette.chipAccent.copy(alpha = 0.3f) else palette.chipBg,
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .border(
                                    width = 1.dp,
                                    color = if (isSelected) palette.chipAccent else palette.chipBorder,
                                    shape = RoundedCornerShape(8.dp)
                                )
                    ) {
                        Text(
                            text = label,
                            color = if (isSelected) palette.chipAccent else palette.textPrimary,
                            fontSize = 12.sp
                        )
                    }
                }
                // This wider gap separates the tab chips from the period chips in the same row.
                Spacer(modifier = Modifier.width((16f).dp))
                // Period keys are sent to loadStats, and null stands for the whole range.
                // Highlighting follows the statsPeriod flow, not the tap itself, so a chip lights
                // up only once the view model reports that period.
                listOf(
                    null to "Все",
                    "hour" to "Час",
                    "day" to "День",
                    "week" to "Неделя",
                    "month" to "Месяц"
                ).forEach { (value, label) ->
                    val isSelected = statsPeriod == value
                    TextButton(
                        onClick = { vm.loadStats(value) },
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    color = if (isSelected) palette.chipAccent.copy(alpha = 0.3f) else palette.chipBg,
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .border(
                                    width = 1.dp,
                                    color = if (isSelected) palette.chipAccent else palette.chipBorder,
                                    shape = RoundedCornerShape(8.dp)
                                )
                    ) {
                        Text(
                            text = label,
                            color = if (isSelected) palette.chipAccent else palette.textPrimary,
                            fontSize = 12.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.width((8f).dp))
                // Opens the export URL that the view model builds for the current statsPeriod
                // through the platform URI handler; the button shows the Add icon.
                IconButton(
                    onClick = {
                        uriHandler.openUri(vm.loadStatsExportUrl(statsPeriod))
                    }
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                }
            }
            Spacer(modifier = Modifier.height((16f).dp))
            // The summary card and its spacer appear only when the view model has a non-null
            // summary.
            statsSummaryState?.let { summary ->
                ReklamaSummaryCard(summary = summary)
                Spacer(modifier = Modifier.height((12f).dp))
            }
            // The time-series card shows only when its data is present and non-empty. A missing
            // series or an empty list hides the card together with its spacer.
            timeSeriesState.data
                ?.takeIf { it.isNotEmpty() }
                ?.let { points ->
                ReklamaTimeSeriesCard(list = points)
                Spacer(modifier = Modifier.height((12f).dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Сортировка:",
                    color = palette.textSecondary,
                    fontSize = 12.sp
                )
                // Sort keys are passed to setSortBy. The highlighted chip is the one whose key
                // equals the sortBy flow.
                listOf(
                    "views" to "Просмотры",
                    "clicks" to "Клики",
                    "ctr" to "CTR",
                    "completion_rate" to "Досмотр"
                ).forEach { (value, label) ->
                    val isSelected = sortBy == value
                    TextButton(
                        onClick = { vm.setSortBy(value) },
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    color = if (isSelected) palette.chipAccent.copy(alpha = 0.3f) else palette.chipBg,
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .border(
                                    width = 1.dp,
                                    color = if (isSelected) palette.chipAccent else palette.chipBorder,
                                    shape = RoundedCornerShape(8.dp)
                                )
                    ) {
                        Text(
                            text = label,
                            color = if (isSelected) palette.chipAccent else palette.textPrimary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height((12f).dp))
            // Only a SUCCESS with non-null data draws the list, the create row and both dialogs.
            // Any other status, or a SUCCESS with null data, falls to the empty branch and shows
            // nothing below the sort row.
            when {
                campaignsState.status == ResultModel.Status.LOADING -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = palette.chipAccent)
                    }
                }
                // A failure shows the message from the result, or "Ошибка" when the message is
                // null.
                campaignsState.status == ResultModel.Status.FAILURE -> {
                    Text(
                        text = campaignsState.message ?: "Ошибка",
                        modifier = Modifier.padding(16.dp),
                        color = palette.chipAccent
                    )
                }
                campaignsState.status == ResultModel.Status.SUCCESS && campaignsState.data != null -> {
                    // Delegated state reads are not smart-cast, so the data checked for null in
                    // the branch condition is taken again with !!.
                    val campaigns = campaignsState.data!!
                    // getSortedStats receives the loaded stats, or an empty list when there are
                    // none, so campaigns still show without stats. For example, campaigns 1, 2, 3
                    // with sorted stat ids 3, 1, 9 give 3 then 1; stat 9 has no campaign and is
                    // dropped, and campaign 2 is appended after them. A campaign with two stats
                    // entries would be listed twice.
                    val sortedStats = vm.getSortedStats(statsState.data ?: emptyList())
                    // Campaigns in the order of the sorted stats, then those without stats
                    val orderedCampaigns =
                        sortedStats
                            .map { stat -> campaigns.find { it.id == stat.campaignId } }
                            .filterNotNull() +
                            campaigns.filter { campaign -> sortedStats.none { it.campaignId == campaign.id } }
                    // This check uses the unfiltered campaign list. When that list is empty,
                    // orderedCampaigns is empty too, so only this message shows, plus the create
                    // row on the active tab.
                    if (campaigns.isEmpty()) {
                        Text(
                            text = if (showArchived) "Нет архивных кампаний." else "Нет кампаний. Создайте первую.",
                            modifier = Modifier.padding(16.dp),
                            color = palette.textSecondary
                        )
                    }
                    // Each card gets the first stats entry with the same campaign id from the
                    // unsorted stats, or null when there is none.
                    orderedCampaigns.forEach { campaign: ReklamaCampaign ->
                        val campaignStats = statsState.data?.find { stat: ReklamaCampaignStats -> stat.campaignId == campaign.id }
                        // The arguments are positional and must follow ReklamaCampaignCard's
                        // parameter order: toggle, duplicate, restore, delete, open, upload,
                        // share, export. Swapping two lambdas would still compile, because they
                        // all share one type.
                        ReklamaCampaignCard(
                            campaign,
                            campaignStats,
                            showArchived,
                            { onToggleCampaignActive(vm, campaign) },
                            { vm.duplicateCampaign(campaign) },
                            { onUnarchiveCampaign(vm, campaign) },
                            { campaignIdToDelete = campaign.id },
                            { onOpenCampaign(campaign.id) },
                            {
                                // The pending campaign and file type must be set before the picker
                                // opens. The picker callback reads them and returns without
                                // uploading if none are set.
                                vm.setPendingUpload(campaign.id, "video")
                                pickMedia.launch("video/*")
                            },
                            { vm.shareCampaign(activity ?: context, campaign) },
                            { vm.exportCampaignReport(activity ?: context, campaign) }
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                    // The create row appears only on the active tab.
                    if (!showArchived) {
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clip(ReklamaChipShape)
                                    .background(color = palette.chipBg, shape = ReklamaChipShape)
                                    .border(width = 1.dp, color = palette.chipBorder, shape = ReklamaChipShape)
                                    .clickable {
                                        // Opening the form resets every field to its default, so
                                        // an earlier draft that was cancelled does not carry over.
                                        newName = ""
                                        newType = "video"
                                        newUrl = ""
                                        newBudget = "1"
                                        newAudience = "all"
                                        creativeTitle = ""
                                        creativeDesc = ""
                                        showCreateForm = true
                                    }
                                    .padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                Icons.Filled.Add,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = palette.chipAccent
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            Text(
                                text = "Создать кампанию",
                                color = palette.chipAccent,
                                fontSize = 14.sp
                            )
                        }
                    }
                    // This dialog opens for the id set by a card's archive button. Confirming
                    // clears the id first and then calls archiveCampaign; the id was captured by
                    // let, so the call still receives it. Dismissing, by tapping outside or
                    // pressing the cancel button, only clears the id.
                    campaignIdToDelete?.let { id ->
                        AlertDialog(
                            onDismissRequest = { campaignIdToDelete = null },
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        campaignIdToDelete = null
                                        vm.archiveCampaign(id)
                                    }
                                ) {
                                    Text("Удалить")
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = { campaignIdToDelete = null }) {
                                    Text("Отмена")
                                }
                            },
                            title = {
                                Text("Архивировать кампанию?")
                            },
                            text = {
                                Text("Она переместится в архив.")
                            },
                            containerColor = palette.chipBg,
                            titleContentColor = palette.textPrimary
                        )
                    }
                    // The create dialog's fields write into the remembered form state declared at
                    // the top of the screen.
                    if (showCreateForm) {
                        // The colours are built only while the form is shown and are shared by
                        // every field in it.
                        val fieldColors =
                            OutlinedTextFieldDefaults.colors(
                                focusedTextColor = palette.textPrimary,
                                unfocusedTextColor = palette.textPrimary,
                                focusedContainerColor = palette.chipBg,
                                unfocusedContainerColor = palette.chipBg,
                                cursorColor = palette.chipAccent,
                                focusedBorderColor = palette.chipAccent,
                                unfocusedBorderColor = palette.chipBorder,
                                focusedLabelColor = palette.chipAccent,
                                unfocusedLabelColor = palette.textSecondary
                            )
                        // Confirming with a blank name (empty or whitespace only) keeps the dialog
                        // open and shows a toast. Otherwise the dialog closes first and
                        // createCampaign is called; its outcome arrives through createResult and
                        // the toast effect at the top of the screen.
                        AlertDialog(
                            onDismissRequest = { showCreateForm = false },
                            confirmButton = {
                                TextButton(onClick = {
                                    if (newName.isBlank()) {
                                        Toast.makeText(context, "Введите название", Toast.LENGTH_SHORT).show()
                                    } else {
                                        showCreateForm = false
                                        // A blank URL becomes null. The budget goes in as the
                                        // weight via toIntOrNull with a fallback of 1: "5" gives
                                        // 5, "-3" gives -3, and "abc", "" or " 5" give 1. The
                                        // audience text is passed unchanged as targetType.
                                        vm.createCampaign(
                                            name = newName,
                                            type = newType,
                                            videoUrl = newUrl.takeIf { it.isNotBlank() },
                                            weight = newBudget.toIntOrNull() ?: 1,
                                            targetType = newAudience
                                        )
                                    }
                                }) {
                                    Text("Создать")
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = { showCreateForm = false }) {
                                    Text("Отмена")
                                }
                            },
                            title = { Text("Новая кампания") },
                            text = {
                                Column {
                                    OutlinedTextField(
                                        value = newName,
                                        onValueChange = { newName = it },
                                        label = { Text("Название") },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        colors = fieldColors
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // The type is free text that defaults to "video"; this dialog
                                    // does not check it against known types.
                                    OutlinedTextField(
                                        value = newType,
                                        onValueChange = { newType = it },
                                        label = { Text("Тип") },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        colors = fieldColors
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    OutlinedTextField(
                                        value = newUrl,
                                        onValueChange = { newUrl = it },
                                        label = { Text("URL") },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        colors = fieldColors
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // The budget is edited as plain text; it is converted to a
                                    // number only on confirm.
                                    OutlinedTextField(
                                        value = newBudget,
                                        onValueChange = { newBudget = it },
                                        label = { Text("Бюджет") },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        colors = fieldColors
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // The audience text defaults to "all" and is sent as the
                                    // campaign's target type.
                                    OutlinedTextField(
                                        value = newAudience,
                                        onValueChange = { newAudience = it },
                                        label = { Text("Аудитория") },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        colors = fieldColors
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    OutlinedTextField(
                                        value = creativeTitle,
                                        onValueChange = { creativeTitle = it },
                                        label = { Text("Заголовок") },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        colors = fieldColors
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    OutlinedTextField(
                                        value = creativeDesc,
                                        onValueChange = { creativeDesc = it },
                                        label = { Text("Описание") },
                                        modifier = Modifier.fillMaxWidth(),
                                        minLines = 2,
                                        maxLines = 4,
                                        colors = fieldColors
                                    )
                                }
                            },
                            containerColor = palette.chipBg,
                            titleContentColor = palette.textPrimary
                        )
                    }
                }
                else -> {}
            }
        }
    }
}

/** Colours of the delete and cancel buttons. */
private val WarningRed = Color(0xFFFF6B6B)
/**
 * Green is used for the cancel button text; WarningRed is used for the delete button.
 */
private val PrimaryGreen = Color(0xFF26D0B0)

/**
 * One campaign: its name, type and state, its stats when there are any, and its actions. The
 * active tab offers the on/off switch, duplicate and archive; the archive tab offers restore.
 */
@Composable
private fun ReklamaCampaignCard(
    campaign: ReklamaCampaign,
    stats: ReklamaCampaignStats?,
    showArchived: Boolean,
    onToggleActive: () -> Unit,
    onDuplicate: () -> Unit,
    onRestore: () -> Unit,
    onDelete: () -> Unit,
    onOpen: () -> Unit,
    onUpload: () -> Unit,
    onShare: () -> Unit,
    onExport: () -> Unit,
) {
    // The card is clipped, filled and outlined with the shared chip shape, and its content is
    // padded inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ReklamaChipShape)
            .background(palette.chipBg, ReklamaChipShape)
            .border(1.dp, palette.chipBorder, ReklamaChipShape)
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the name block opens the campaign; the switch and the buttons outside it keep
            // their own click handlers.
            Column(modifier = Modifier.weight(1f).clickable { runAction(onOpen) }) {
                Text(campaign.name, color = palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The second line joins type, target type and weight, for example "video · all ·
                // вес 1".
                Text(
                    "${campaign.type} · ${campaign.targetType} · вес ${campaign.weight}",
                    color = palette.textSecondary,
                    fontSize = 12.sp
                )
            }
            // The switch is hidden for archived campaigns. It shows as on when active equals 1.
            // The new checked value is ignored, because onToggleActive works out the flip from the
            // campaign itself.
            if (!showArchived) {
                Switch(checked = campaign.active == 1, onCheckedChange = { onToggleActive() })
            }
        }
        // The stats line appears only when a stats entry exists. CTR is printed as given, with a
        // percent sign appended.
        stats?.let {
            Text(
                "${it.views} просмотров · ${it.clicks} кликов · CTR ${it.ctr}%",
                color = palette.chipAccent,
                fontSize = 12.sp
            )
        }
        // The action row scrolls sideways so every button stays reachable on narrow screens.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onOpen, content = previewButtonText)
            TextButton(onClick = onUpload, content = videoButtonText)
            IconButton(onClick = onShare) {
                Icon(Icons.Filled.Share, contentDescription = "Поделиться", tint = palette.textSecondary)
            }
            IconButton(onClick = onExport, content = exportCsvIcon)
            // Archived cards offer only restore, while active cards offer duplicate and archive.
            // Both use the archive icon, and its content description tells them apart.
            if (showArchived) {
                IconButton(onClick = onRestore) { ReklamaArchiveIcon(archived = true) }
            } else {
                IconButton(onClick = onDuplicate) {
                    Icon(Icons.Filled.ContentCopy, contentDescription = "Дублировать", tint = palette.textSecondary)
                }
                IconButton(onClick = onDelete) { ReklamaArchiveIcon(archived = false) }
            }
        }
    }
}

private fun ignoreIndex(@Suppress("UNUSED_PARAMETER") index: Int) {}

/**
 * These helpers read or write a state holder's value directly; nothing is cached, so a read
 * returns whatever was written last.
 */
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

/**
 * Called from the picker result. It turns the picked uri into bytes and a file name, then hands
 * them to uploadFile for the pending campaign and file type.
 */
private fun onUploadPicked(
    model: ReklamaCabinetViewModel,
    context: Context,
    uri: Uri?
) {
    // The pending campaign id and file type are fetched before anything else. When none are set,
    // the pick is dropped without a message.
    val pending = model.getAndClearPendingUpload() ?: return
    val (campaignId, fileType) = pending
    // A null uri returns here, after the pending value has already been fetched.
    if (uri == null) return
    try {
        // openInputStream can return null or throw for an unreadable uri. A null stream shows a
        // toast, and exceptions land in the catch below.
        val stream = context.contentResolver.openInputStream(uri)
        if (stream == null) {
            Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
            return
        }
        // use closes the stream even if reading or uploading throws. The whole file is read into
        // memory as one byte array before the upload starts.
        stream.use { input ->
            val bytes = input.readBytes()
            val type = context.contentResolver.getType(uri)
            // The file extension comes from the MIME type the resolver reports: "video/webm" gives
            // video.webm, the HLS playlist type gives video.m3u8, and anything else, including an
            // unknown (null) type, gives video.mp4.
            val extension = when (type) {
                "video/webm" -> "webm"
                "application/vnd.apple.mpegurl" -> "m3u8"
                else -> "mp4"
            }
            model.uploadFile(campaignId, fileType, bytes, "video.$extension")
        }
    } catch (e: Exception) {
        // Any Exception from opening, reading or uploading is shown as a long toast with its
        // message, which prints as "null" when the exception has none.
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/**
 * Uses the accent colour when active and the secondary text colour otherwise, at 12sp.
 */
@Composable
private fun RowScope.buttonLabel(text: String, active: Boolean) {
    val c = palette
    Text(text, color = if (active) c.chipAccent else c.textSecondary, fontSize = 12.sp)
}

/**
 * Forwards the chosen tab flag to the view model, the same call the tab chips make.
 */
private fun onFilterQueryChanged(
    model: ReklamaCabinetViewModel,
    isArchived: Boolean
) {
    model.setShowArchived(isArchived)
}

/**
 * Uses the same colours and size as buttonLabel.
 */
@Composable
private fun RowScope.buttonLabelStats(text: String, active: Boolean) {
    val c = palette
    Text(text, color = if (active) c.chipAccent else c.textSecondary, fontSize = 12.sp)
}

/**
 * This handler takes a non-null period, so unlike the chip row it cannot select the whole-range
 * null period.
 */
private fun onStatsPeriodSelected(
    model: ReklamaCabinetViewModel,
    period: String
) {
    model.loadStats(period)
}

/**
 * The period state is read when the handler runs, so the export URL uses the value current at the
 * moment of the tap.
 */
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

/**
 * Uses the same colour rule as the other labels, but at 11sp.
 */
@Composable
private fun RowScope.sortChipLabel(text: String, active: Boolean) {
    val c = palette
    Text(text, color = if (active) c.chipAccent else c.textSecondary, fontSize = 11.sp)
}

/**
 * The flip is computed from the campaign as drawn: active 1 sends 0, and any other value, such as
 * 0 or 2, sends 1.
 */
private fun onToggleCampaignActive(
    model: ReklamaCabinetViewModel,
    campaign: ReklamaCampaign
) {
    model.updateCampaign(campaign.id, active = if (campaign.active == 1) 0 else 1)
}

/**
 * Archives by id only, with no confirmation step.
 */
private fun onArchiveCampaign(
    model: ReklamaCabinetViewModel,
    campaign: ReklamaCampaign
) {
    model.archiveCampaign(campaign.id)
}

/**
 * Restores the campaign by id; the archive tab's card uses this for its restore button.
 */
private fun onUnarchiveCampaign(
    model: ReklamaCabinetViewModel,
    campaign: ReklamaCampaign
) {
    model.unarchiveCampaign(campaign.id)
}

/**
 * Passes only the campaign's id to the setter.
 */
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

/**
 * Keeps the same order as the inline upload action: the pending target is stored before the picker
 * opens.
 */
private fun onPickVideo(
    model: ReklamaCabinetViewModel,
    campaign: ReklamaCampaign,
    videoLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    model.setPendingUpload(campaign.id, "video")
    videoLauncher.launch("video/*")
}

/**
 * Banner picking goes through ReklamaImagePickerBridge, which needs a ComponentActivity; without
 * one, only a toast shows. The bridge gets the campaign id and the type "banner_landscape", and
 * its callback's uri, id and type are forwarded unchanged, so nothing pending is stored in the
 * view model.
 */
private fun onLandscapeBannerClick(
    activity: ComponentActivity?,
    context: Context,
    campaign: ReklamaCampaign,
    scope: ColumnScope,
    model: ReklamaCabinetViewModel
) {
    if (activity != null) {
        ReklamaImagePickerBridge.launchBannerPicker(activity, campaign.id, "banner_landscape") { uri, id, type ->
            onLandscapeBannerPicked(context, scope, model, uri, id, type)
        }
    } else {
        Toast.makeText(context, "Ошибка: Activity недоступна", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Reads the picked image and uploads it under the campaign id and file type that the bridge
 * callback delivered.
 */
private fun onLandscapeBannerPicked(
    context: Context,
    scope: ColumnScope,
    model: ReklamaCabinetViewModel,
    uri: Uri,
    campaignId: Int,
    fileType: String
) {
    try {
        // The context is cast to ComponentActivity. A non-activity context throws
        // ClassCastException, which the catch turns into an error toast.
        val stream = (context as ComponentActivity).contentResolver.openInputStream(uri)
        if (stream == null) {
            Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
            return
        }
        stream.use { input ->
            val bytes = input.readBytes()
            // The extension comes from the MIME type: png and webp keep their own, and any other
            // or unknown type becomes jpg, so the name sent is for example banner_landscape.png.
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

/**
 * Works like the landscape handler, but with the file type "banner_portrait".
 */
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

/**
 * Works like the landscape handler, with the same cast and catch; only the uploaded file name
 * differs.
 */
private fun onPortraitBannerPicked(
    context: Context,
    scope: ColumnScope,
    model: ReklamaCabinetViewModel,
    uri: Uri,
    campaignId: Int,
    fileType: String
) {
    try {
        val stream = (context as ComponentActivity).contentResolver.openInputStream(uri)
        if (stream == null) {
            Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
            return
        }
        stream.use { input ->
            val bytes = input.readBytes()
            // The same MIME-to-extension rule applies, giving banner_portrait.png,
            // banner_portrait.webp or banner_portrait.jpg.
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

/**
 * Sets each field through its setter, in this order, to these defaults: empty query, media type
 * "video", empty search, page "1" as text, period "all", both filters empty, and availability
 * true.
 */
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
    setQuery("")
    setMediaType("video")
    setSearch("")
    setPage("1")
    setPeriod("all")
    setFilterA("")
    setFilterB("")
    setFilterAvailable(true)
}

/**
 * Passes null to the setter, which clears the selection.
 */
private fun clearSelectedId(setSelectedId: (Int?) -> Unit) {
    setSelectedId(null)
}

// Delete and cancel buttons of the cabinet screen and the click handlers they use.
@Composable
private fun DeleteCampaignButton(
    viewModel: ReklamaCabinetViewModel,
    index: Int,
    selectedIndex: MutableState<Int?>,
) {
    // deleteCampaign receives the index parameter exactly as given, and only after that call is
    // the selection holder cleared.
    TextButton(
        onClick = {
            viewModel.deleteCampaign(index)
            dismissSelection(selectedIndex)
        },
    ) {
        Text(text = "Удалить", color = WarningRed, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun CancelButton(selectedIndex: MutableState<Int?>) {
    // Cancel only clears the selection holder; it makes no view model call.
    TextButton(
        onClick = { dismissSelection(selectedIndex) },
    ) {
        Text(text = "Отмена", color = PrimaryGreen, fontWeight = FontWeight.Bold)
    }
}

// Clears the selected campaign.
private fun dismissSelection(selectedIndex: MutableState<Int?>) {
    selectedIndex.value = null
}

private fun hideDialog(showDialog: MutableState<Boolean>) {
    // Writes false into the caller's holder, so whatever reads it stops showing the dialog.
    showDialog.value = false
}

/*
 * Lays out the form of the cabinet screen: title, type, link, weight,
 * device filter and schedule fields, with their chip rows.
 */
@Composable
fun ReklamaCabinetFormContent(
    colors: TextFieldColors,
    titleState: MutableState<String>,
    typeState: MutableState<String>,
    linkState: MutableState<String>,
    weightState: MutableState<String>,
    deviceState: MutableState<String>,
    leftState: MutableState<String>,
    rightState: MutableState<String>,
) {
    // Delegating to the caller's MutableState holders means every edit writes straight into state
    // the caller owns. The form keeps no state of its own, so the caller must remember these
    // holders across recompositions.
    var title by titleState
    var type by typeState
    var link by linkState
    var weight by weightState
    var deviceFilter by deviceState
    var startAt by leftState
    var endAt by rightState
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        OutlinedTextField(
            title,
            { title = it },
            label = { Text("Название") },
            placeholder = { Text("Например: Летняя акция") },
            modifier = Modifier.fillMaxWidth(),
            colors = colors,
            singleLine = true
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Тип", fontSize = 12.sp, color = palette.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There are three type keys. A tap stores the key in typeState, and the chip whose
                // key matches the current type gets the tinted background.
                listOf("video" to "Файл", "vast" to "VAST", "url" to "URL").forEach { (value, label) ->
                    val selected = type == value
                    TextButton(
                        onClick = { type = value },
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (selected) palette.chipAccent.copy(alpha = 0.3f) else palette.chipBg,
                                RoundedCornerShape(8.dp)
                            )
                    ) {
                        Text(
                            label,
                            color = if (selected) palette.textPrimary else palette.textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
        // The link field shows only for "vast" and "url". Switching back to "video" hides it but
        // leaves linkState's text as it was.
        if (type == "vast" || type == "url") {
            OutlinedTextField(
                link,
                { link = it },
                label = { Text(if (type == "vast") "Ссылка VAST" else "Ссылка URL") },
                placeholder = { Text("https://...") },
                modifier = Modifier.fillMaxWidth(),
                colors = colors,
                singleLine = true
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Вес", fontSize = 12.sp, color = palette.textSecondary)
            // The weight is free text in a field between 80 and 120dp wide; it is not parsed here.
            OutlinedTextField(
                value = weight,
                onValueChange = { weight = it },
                modifier = Modifier.widthIn(min = 80.dp, max = 120.dp),
                colors = colors,
                singleLine = true
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Устройства", fontSize = 12.sp, color = palette.textSecondary)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Device keys all, phone and tv are stored in deviceState, and the chip equal to
                // it is highlighted.
                listOf("all" to "Все", "phone" to "Телефон", "tv" to "ТВ").forEach { (value, label) ->
                    val selected = deviceFilter == value
                    TextButton(
                        onClick = { deviceFilter = value },
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (selected) palette.chipAccent.copy(alpha = 0.3f) else palette.chipBg,
                                RoundedCornerShape(8.dp)
                            )
                    ) {
                        Text(
                            label,
                            color = if (selected) palette.textPrimary else palette.textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Расписание", fontSize = 12.sp, color = palette.textSecondary)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Start and end share the row equally through weight(1f). The text is stored as
                // typed, and the YYYY-MM-DD placeholder is only a hint.
                OutlinedTextField(
                    value = startAt,
                    onValueChange = { startAt = it },
                    label = { Text("Начало") },
                    placeholder = { Text("YYYY-MM-DD") },
                    modifier = Modifier.weight(1f),
                    colors = colors,
                    singleLine = true
                )
                OutlinedTextField(
                    value = endAt,
                    onValueChange = { endAt = it },
                    label = { Text("Конец") },
                    placeholder = { Text("YYYY-MM-DD") },
                    modifier = Modifier.weight(1f),
                    colors = colors,
                    singleLine = true
                )
            }
        }
    }
}

// No-op click action of the campaign card.
private fun emptyAction() {}

// Click action of the campaign card that forwards to the given callback.
private fun runAction(block: () -> Unit) = block()

// Archive toggle icon of the campaign card; the description depends on whether the campaign is archived.
@Composable
private fun ReklamaArchiveIcon(archived: Boolean) {
    Icon(
        Icons.Filled.Archive,
        contentDescription = if (archived) "Восстановить" else "В архив",
        tint = palette.textSecondary
    )
}

@Composable
private fun ReklamaSummaryCard(summary: ReklamaStatsSummary) {
    // SpaceEvenly gives the three figures equal gaps. Values are printed with toString, and CTR
    // gets a percent sign without rounding here, so a totalCtr of 2.5 shows "2.5%".
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ReklamaChipShape)
            .background(palette.chipBg, ReklamaChipShape)
            .border(1.dp, palette.chipBorder, ReklamaChipShape)
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = summary.totalViews.toString(),
                color = palette.chipAccent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text("Просмотры", color = palette.textSecondary, fontSize = 12.sp)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = summary.totalClicks.toString(),
                color = palette.chipAccent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text("Клики", color = palette.textSecondary, fontSize = 12.sp)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "${summary.totalCtr}%",
                color = palette.chipAccent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text("CTR", color = palette.textSecondary, fontSize = 12.sp)
        }
    }
}

// Card listing each day's views and clicks in a fixed-height scrollable column.
@Composable
private fun ReklamaTimeSeriesCard(list: List<ReklamaTimeSeriesPoint>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ReklamaChipShape)
            .background(palette.chipBg, ReklamaChipShape)
            .border(1.dp, palette.chipBorder, ReklamaChipShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Просмотры по дням",
            color = palette.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(12.dp))
        // The fixed 180dp height gives this inner scroll a bounded viewport inside the screen's
        // own vertical scroll, so a long series scrolls within the card instead of stretching the
        // page.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // One row per point, in list order, with the date on the left and the counts on the
            // right.
            for (point in list) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = point.date, color = palette.textSecondary, fontSize = 12.sp)
                    Text(
                        text = "${point.views} просмотров · ${point.clicks} кликов",
                        color = palette.chipAccent,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

package com.example.phonepresentation.screen.reklama

import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.ReklamaCampaign
import com.example.domain.model.ReklamaCampaignStats
import com.example.domain.model.ResultModel
import com.example.phonepresentation.palette
import org.koin.androidx.compose.koinViewModel

/**
 * Shape shared by the create-campaign row for its clip, background and border, so the three always
 * agree.
 */
private val ReklamaChipShape = RoundedCornerShape(12.dp)

/**
 * Ad cabinet screen. It lists campaigns ordered by stats, filters by archive and period, and hosts
 * the create and archive dialogs. The campaign id goes to onOpenCampaign, which does nothing by
 * default.
 */
@Composable
fun ReklamaCabinetScreen(
    onBack: () -> Unit,
    onOpenCampaign: (Int) -> Unit = {},
    vm: ReklamaCabinetViewModel = koinViewModel()
) {
    val context = LocalContext.current
    val campaignsState by vm.campaigns.collectAsState()
    val statsState by vm.stats.collectAsState()
    val statsSummaryState by vm.statsSummary.collectAsState()
    val timeSeriesState by vm.timeSeries.collectAsState()
    val statsPeriod by vm.statsPeriod.collectAsState()
    val sortBy by vm.sortBy.collectAsState()
    val createResult by vm.createResult.collectAsState()
    val uploadResult by vm.uploadResult.collectAsState()
    val showArchived by vm.showArchived.collectAsState()
    var showCreateForm by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newType by remember { mutableStateOf("video") }
    var newUrl by remember { mutableStateOf("") }
    var newBudget by remember { mutableStateOf("1") }
    var newAudience by remember { mutableStateOf("all") }
    var creativeTitle by remember { mutableStateOf("") }
    var creativeDesc by remember { mutableStateOf("") }
    var campaignIdToDelete by remember { mutableStateOf<Int?>(null) }

    // Runs once when the screen enters composition, not on each recomposition. It loads campaigns
    // for whatever archive flag the view model already holds, and loads stats with a null period,
    // which is the "Все" chip.
    LaunchedEffect(Unit) {
        vm.loadCampaigns(showArchived = showArchived)
        vm.loadStats(null)
    }

    // Keyed on the result, so this reruns only when the view model publishes a new value. Any
    // status other than SUCCESS or FAILURE shows no toast, but the value is still cleared.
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
            // Clearing puts the state back to null, so the toast shows once per result. The next
            // result then counts as a change; if the old value stayed set, an equal one would not
            // restart this effect.
            vm.clearCreateResult()
        }
    }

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
            // Same once-per-result rule as the create result: the value is cleared whatever its
            // status.
            vm.clearUploadResult()
        }
    }

    // GetContent returns only a Uri, not which campaign it is for. The target campaign must
    // therefore be stored in the view model before the picker is launched. A null Uri means the
    // picker was cancelled, and nothing is uploaded.
    val pickMedia =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent(),
            onResult = { uri: Uri? ->
                if (uri != null) {
                    vm.uploadMedia(context, uri)
                }
            }
        )

    // Null when the context is not a ComponentActivity. Share and export then fall back to the
    // plain context.
    val activity = context as? ComponentActivity

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(color = palette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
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
            // Balances the back button on the other side, so SpaceBetween keeps the title centred.
            Spacer(modifier = Modifier.size(48.dp))
        }
        // A CompositionLocal can only be read during composition. It is captured here so the
        // export button's onClick can use it.
        val uriHandler = LocalUriHandler.current
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Selection follows the archive flag from the view model, not local state. A chip
                // lights up only after the view model reflects the new flag.
                listOf(
                    false to "Активные",
                    true to "Архив"
                ).forEach { (isArchived, label) ->
                    val isSelected = showArchived == isArchived
                    TextButton(
                        onClick = { vm.loadCampaigns(showArchived = isArchived) },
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
                Spacer(modifier = Modifier.width((16f).dp))
                // A null value stands for all time. It matches statsPeriod when that is null, so
                // "Все" is selected on first load.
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
                // Opens the export URL for the currently selected period. With a null period, the
                // view model builds the URL for all time.
                IconButton(
                    onClick = {
                        uriHandler.openUri(vm.getStatsExportUrl(statsPeriod))
                    }
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                }
            }
            Spacer(modifier = Modifier.height((16f).dp))
            // The card and its spacer sit together, so no gap is left when there is no summary.
            statsSummaryState?.let { summary ->
                ReklamaSummaryCard(summary = summary)
                Spacer(modifier = Modifier.height((12f).dp))
            }
            // The chart is shown only when there is at least one point. Null or empty data skips
            // both the card and its spacer.
            timeSeriesState.data
                ?.takeIf { it.isNotEmpty() }
                ?.let { points ->
                ReklamaTimeSeriesCard(points = points)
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
                // These keys are passed to the view model unchanged and compared with sortBy to
                // mark the selected chip. A key the view model does not know would leave no chip
                // selected.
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
            when {
                // A loading state replaces the whole list, including the create row and both
                // dialogs, with a spinner. SUCCESS with null data falls through to the empty else
                // branch and shows nothing.
                campaignsState.status == ResultModel.Status.LOADING -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = palette.chipAccent)
                    }
                }
                campaignsState.status == ResultModel.Status.FAILURE -> {
                    Text(
                        text = campaignsState.message ?: "Ошибка",
                        modifier = Modifier.padding(16.dp),
                        color = palette.chipAccent
                    )
                }
                campaignsState.status == ResultModel.Status.SUCCESS && campaignsState.data != null -> {
                    // Non-null here because the branch condition checks it.
                    val campaigns = campaignsState.data!!
                    // With no stats data, this becomes an empty list, so every campaign lands in
                    // the tail in its original order. For example, campaigns [1, 2, 3] with sorted
                    // stats for [3, 1] are shown as 3, 1, 2. Stats whose campaignId matches no
                    // loaded campaign are dropped by filterNotNull.
                    val sortedStats = vm.getSortedStats(statsState.data ?: emptyList())
                    // Campaigns in the order of the sorted stats, then those without stats
                    val orderedCampaigns =
                        sortedStats
                            .map { stat -> campaigns.find { it.id == stat.campaignId } }
                            .filterNotNull() +
                            campaigns.filter { campaign -> sortedStats.none { it.campaignId == campaign.id } }
                    // When the list is empty, orderedCampaigns is empty too, so only this message
                    // shows. The message depends on which tab is selected.
                    if (campaigns.isEmpty()) {
                        Text(
                            text = if (showArchived) "Нет архивных кампаний." else "Нет кампаний. Создайте первую.",
                            modifier = Modifier.padding(16.dp),
                            color = palette.textSecondary
                        )
                    }
                    // Each card's stats come from the unsorted stats list by campaign id, taking
                    // the first match. A campaign with no stats gets null.
                    orderedCampaigns.forEach { campaign: ReklamaCampaign ->
                        val campaignStats = statsState.data?.find { stat: ReklamaCampaignStats -> stat.campaignId == campaign.id }
                        // The arguments are positional, so the lambdas must stay in the same order
                        // as ReklamaCampaignCard's parameters. Swapping two of them would silently
                        // wire a button to the wrong action.
                        ReklamaCampaignCard(
                            campaign,
                            campaignStats,
                            showArchived,
                            { vm.toggleCampaignActive(campaign) },
                            { vm.duplicateCampaign(campaign) },
                            { vm.restoreCampaign(campaign) },
                            { campaignIdToDelete = campaign.id },
                            { onOpenCampaign(campaign.id) },
                            {
                                // This must run before launch. The result callback has no campaign
                                // id and relies on the one stored here.
                                vm.setUploadCampaign(campaign.id)
                                pickMedia.launch("*/*")
                            },
                            { vm.shareCampaign(activity ?: context, campaign) },
                            { vm.exportCampaignReport(activity ?: context, campaign) }
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                    // Creating a campaign is offered only on the active tab. The archive tab shows
                    // the list alone.
                    if (!showArchived) {
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clip(ReklamaChipShape)
                                    .background(color = palette.chipBg, shape = ReklamaChipShape)
                                    .border(width = 1.dp, color = palette.chipBorder, shape = ReklamaChipShape)
                                    .clickable {
                                        // Every opening of the form resets all fields to the same
                                        // defaults as the initial remember values. Text from a
                                        // cancelled form does not carry over.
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
                    // The dialog exists only while an id is pending. Confirm clears the id before
                    // calling the view model, so the dialog closes whatever the call does. Dismiss
                    // and cancel clear it without any call.
                    campaignIdToDelete?.let { id ->
                        AlertDialog(
                            onDismissRequest = { campaignIdToDelete = null },
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        campaignIdToDelete = null
                                        vm.deleteCampaign(id)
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
                    // The form is composed only inside the SUCCESS branch, but its field values
                    // live in remember above. If the list leaves SUCCESS, the form disappears
                    // without losing them.
                    if (showCreateForm) {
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
                        AlertDialog(
                            onDismissRequest = { showCreateForm = false },
                            confirmButton = {
                                TextButton(onClick = {
                                    if (newName.isBlank()) {
                                        Toast.makeText(context, "Введите название", Toast.LENGTH_SHORT).show()
                                    } else {
                                        // The form is hidden before the request is sent, so the
                                        // result toast appears over the list, not over the dialog.
                                        showCreateForm = false
                                        vm.createCampaign(
                                            newName,
                                            newType,
                                            newUrl,
                                            newBudget,
                                            newAudience,
                                            creativeTitle,
                                            creativeDesc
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
                                    // Free text with no numeric filter. Its default is "1".
                                    OutlinedTextField(
                                        value = newBudget,
                                        onValueChange = { newBudget = it },
                                        label = { Text("Бюджет") },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        colors = fieldColors
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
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
                                    // The description may wrap, and the field grows between two
                                    // and four lines.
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

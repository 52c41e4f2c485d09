/*
 * Renders a form for requesting that a title be added to the catalog, with a title that can be
 * prefilled from a navigation argument. The prefill travels as URL-safe Base64 produced by
 * encodeContentRequestPrefillForRoute and is read back by decodeContentRequestPrefill. The screen
 * keeps the content type, title, year, comment and a loading flag in its own remembered state.
 * Submitting passes those values to ContentRequestViewModel.submit along with a callback. The
 * callback clears the loading flag, shows a toast and goes back only on success.
 */
package com.example.phonepresentation.screen.content_request

import android.content.Context
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.ResultModel
import com.example.phonepresentation.palette
import org.koin.androidx.compose.koinViewModel
import java.nio.charset.StandardCharsets

/**
 * Each pair holds the value passed to submit and the chip label shown for it, and list order is
 * chip order; the screen's default "movie" must be one of these values, or no chip starts
 * selected.
 */
private val ContentTypes = listOf(
    "movie" to "Фильм",
    "serial" to "Сериал",
    "anime" to "Аниме",
    "cartoon" to "Мультфильм",
    "cartoon_serial" to "Мультсериал",
    "anime_serial" to "Аниме-сериал",
)

/**
 * Null, blank and the "_" sentinel all yield an empty title. The rest is decoded as unpadded
 * URL-safe Base64, and any exception there also yields "" rather than crashing, so a malformed
 * route argument just leaves the title empty.
 */
fun decodeContentRequestPrefill(prefillEnc: String?): String {
    val p = prefillEnc?.trim().orEmpty()
    if (p.isEmpty() || p == "_") return ""
    return try {
        val bytes = Base64.decode(p, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        String(bytes, StandardCharsets.UTF_8)
    } catch (_: Exception) {
        ""
    }
}

/** Для навигации (совпадает с [decodeContentRequestPrefill]). */
fun encodeContentRequestPrefillForRoute(prefill: String): String {
    // A blank title becomes the "_" sentinel so the route segment is never empty, and the decoder
    // maps "_" back to ""; whitespace-only titles are therefore lost. Example: "Dune" encodes to
    // "RHVuZQ", with the "==" padding dropped by NO_PADDING.
    if (prefill.isBlank()) return "_"
    val bytes = prefill.toByteArray(StandardCharsets.UTF_8)
    // These flags must stay identical to the decoder's, or round-tripped titles containing '-',
    // '_' or padding-length differences will fail to decode and silently come back empty.
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).trim()
}

/**
 * The view model defaults to one resolved by Koin; callers and previews can pass their own.
 */
@Composable
fun ContentRequestScreen(
    prefill: String?,
    onBack: () -> Unit,
    model: ContentRequestViewModel = koinViewModel(),
) {
    val context = LocalContext.current
    // Keyed on prefill, so decoding reruns only when the route argument itself changes, not on
    // every recomposition.
    val prefillTitle = remember(prefill) { decodeContentRequestPrefill(prefill) }
    var contentType by remember { mutableStateOf("movie") }
    // Only the first composition takes prefillTitle here, because this remember has no key; later
    // prefill changes are applied by the effect below.
    var title by remember { mutableStateOf(prefillTitle) }
    var year by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }

    // Runs again whenever the decoded prefill changes and replaces whatever the user typed; a
    // blank prefill leaves the current title untouched.
    LaunchedEffect(prefillTitle) {
        if (prefillTitle.isNotBlank()) {
            title = prefillTitle
        }
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = palette.textPrimary,
        unfocusedTextColor = palette.textPrimary,
        focusedContainerColor = palette.chipBg,
        unfocusedContainerColor = palette.chipBg,
        cursorColor = palette.chipAccent,
        focusedBorderColor = palette.chipAccent,
        unfocusedBorderColor = palette.chipBorder,
        focusedLabelColor = palette.chipAccent,
        unfocusedLabelColor = palette.textSecondary,
    )
    // This one shape is shared by the three text fields and by the submit button's clip,
    // background and border, so they stay visually consistent.
    val fieldShape = RoundedCornerShape(12.dp)

    Column(
        Modifier
            .fillMaxSize()
            .background(palette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    tint = palette.textPrimary,
                )
            }
            Text(
                text = "Запрос на добавление",
                modifier = Modifier.weight(1f),
                color = palette.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Only this inner column scrolls, so the header row with the back button stays fixed at
        // the top.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Если чего-то нет в каталоге — опишите запрос. Доступно для зарегистрированных пользователей.",
                color = palette.textSecondary,
                fontSize = 14.sp,
            )

            Text("Тип контента", color = palette.textSecondary, fontSize = 14.sp)
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip counts as selected when its value equals contentType, so exactly one chip
                // is highlighted for any value in the list.
                ContentTypes.forEach { (value, label) ->
                    FilterChip(
                        selected = contentType == value,
                        onClick = { contentType = value },
                        label = { Text(label, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = palette.chipBg,
                            labelColor = palette.textSecondary,
                            selectedContainerColor = palette.chipAccent.copy(alpha = 0.35f),
                            selectedLabelColor = palette.chipAccent,
                        ),
                    )
                }
            }

            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Название") },
                shape = fieldShape,
                colors = fieldColors,
            )
            // Because filtering runs on every edit, pasting "19a95x" leaves "1995"; the year is
            // still passed to submit as a string and may be empty.
            OutlinedTextField(
                value = year,
                // Only digits, at most four of them
                onValueChange = { year = it.filter { ch -> ch.isDigit() }.take(4) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Год (необязательно)") },
                singleLine = true,
                shape = fieldShape,
                colors = fieldColors,
            )
            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Комментарий (необязательно)") },
                minLines = 3,
                shape = fieldShape,
                colors = fieldColors,
            )

            // While a request is pending the button is replaced by the spinner, so it cannot be
            // tapped again to start a second submit.
            if (loading) {
                CircularProgressIndicator(
                    Modifier.align(Alignment.CenterHorizontally),
                    color = palette.chipAccent,
                )
            } else {
                // loading is set before calling submit and reset as the first step of the
                // callback, whatever the result status is.
                TextButton(
                    onClick = {
                        loading = true
                        model.submit(contentType, title, year, comment) { r ->
                            loading = false
                            // Only SUCCESS and FAILURE produce a toast; a failure without a
                            // message falls back to a generic text, and any other status just ends
                            // the loading state.
                            when (r.status) {
                                ResultModel.Status.SUCCESS ->
                                    Toast.makeText(context, "Запрос отправлен", Toast.LENGTH_SHORT).show()
                                ResultModel.Status.FAILURE ->
                                    Toast.makeText(context, r.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                                else -> {}
                            }
                            // Navigation back happens only on success; on failure the form keeps
                            // its values so the user can edit and resend.
                            if (r.status == ResultModel.Status.SUCCESS) {
                                onBack()
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(fieldShape)
                        .background(palette.chipAccent.copy(alpha = 0.25f), fieldShape)
                        .border(1.dp, palette.chipAccent, fieldShape)
                        .padding(horizontal = 0.dp, vertical = 12.dp),
                ) {
                    Text("Отправить")
                }
            }

            // Leaves empty space under the button at the end of the scrolling content.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/*
 * Routes campaign-form edits through setter helpers into the caller's MutableState holders, so the
 * form owns no state of its own. Chip and URL labels are derived from those same states. On
 * create, the fields are validated, blank optional values are turned into nulls, and the result is
 * passed to ReklamaCabinetViewModel.createCampaign. The dialog is hidden only after that call, and
 * only when validation passes.
 */
package com.example.phonepresentation.screen.reklama

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.example.phonepresentation.palette

// Click, text-change and label helpers for the campaign form, plus the buttons
// that create a campaign or close the dialog.
private fun onCampaignNameChange(campaignState: MutableState<String>, value: String) {
    setCampaignName(campaignState, value)
}

private fun selectAdType(type: String, adTypeState: MutableState<String>) {
    setAdType(adTypeState, type)
}

@Composable
private fun RowScope.AdTypeChipLabel(type: String, isSelected: Boolean) {
    // The palette is read once so each chip picks chipAccent when selected and textSecondary
    // otherwise.
    val p = palette
    Text(
        type,
        fontSize = 12.sp,
        color = if (isSelected) p.chipAccent else p.textSecondary
    )
}

private fun onAdUrlChange(adUrlState: MutableState<String>, value: String) {
    setAdUrl(adUrlState, value)
}

@Composable
private fun AdUrlLabel(adTypeState: MutableState<String>) {
    // The label follows the current ad type: only the exact value "vast" shows the VAST wording,
    // and every other type gets the video-link label.
    Text(
        if (adTypeOf(adTypeState) == "vast") "VAST URL" else "Ссылка на видео"
    )
}

private fun onDurationChange(durationState: MutableState<String>, value: String) {
    // Non-digits are dropped and at most three characters are kept, so typing "12a345" stores
    // "123"; the create button later clamps this to the allowed range.
    setDuration(
        durationState,
        value.filter { it.isDigit() }.take(3)
    )
}

private fun selectTargetUrl(url: String, targetUrlState: MutableState<String>) {
    setTargetUrl(targetUrlState, url)
}

@Composable
private fun RowScope.TargetChipLabel(url: String, isSelected: Boolean) {
    val p = palette
    Text(
        url,
        fontSize = 12.sp,
        color = if (isSelected) p.chipAccent else p.textSecondary
    )
}

private fun onClickUrlChange(clickUrlState: MutableState<String>, value: String) {
    setClickUrl(clickUrlState, value)
}

private fun onTrackingUrlChange(trackingUrlState: MutableState<String>, value: String) {
    setTrackingUrl(trackingUrlState, value)
}

@Composable
private fun CreateCampaignButton(
    model: ReklamaCabinetViewModel,
    ctx: Context,
    campaignState: MutableState<String>,
    adTypeState: MutableState<String>,
    adUrlState: MutableState<String>,
    durationState: MutableState<String>,
    targetUrlState: MutableState<String>,
    clickUrlState: MutableState<String>,
    trackingUrlState: MutableState<String>,
    dialogState: MutableState<Boolean>
) {
    // After validation, blank adUrl, clickUrl and trackingUrl become null while targetUrl is
    // passed as-is. Duration is parsed and coerced into 1..100, falling back to 1, so "250" gives
    // 100 and "" gives 1.
    TextButton(
        onClick = {
            val name = campaignNameOf(campaignState).trim()
            val needsUrl = adTypeOf(adTypeState) in listOf("vast", "url")
            val hasUrl = adUrlOf(adUrlState).isNotBlank()
            if (name.isBlank() || (needsUrl && !hasUrl)) {
                Toast.makeText(
                    ctx,
                    when {
                        name.isBlank() -> "Введите название кампании"
                        needsUrl && !hasUrl -> "Введите URL для типа ${if (adTypeOf(adTypeState) == "vast") "VAST" else "URL"}"
                        else -> "Заполните обязательные поля"
                    },
                    Toast.LENGTH_SHORT
                ).show()
                // Leaving the lambda here skips createCampaign and keeps the dialog open with the
                // entered values, so the user can correct them.
                return@TextButton
            }
            val adUrl = adUrlOf(adUrlState).takeIf { it.isNotBlank() }
            val duration = durationOf(durationState).toIntOrNull()?.coerceIn(1, 100) ?: 1
            val targetUrl = targetUrlOf(targetUrlState)
            val clickUrl = clickUrlOf(clickUrlState).takeIf { it.isNotBlank() }
            val trackingUrl = trackingUrlOf(trackingUrlState).takeIf { it.isNotBlank() }
            model.createCampaign(
                name,
                adTypeOf(adTypeState),
                adUrl = adUrl,
                duration = duration,
                targetUrl = targetUrl,
                clickUrl = clickUrl,
                trackingUrl = trackingUrl
            )
            setDialogVisible(dialogState, false)
        }
    ) {
        Text("Создать")
    }
}

@Composable
private fun CloseDialogButton(dialogState: MutableState<Boolean>) {
    // Only hides the dialog; the field states are left unchanged.
    TextButton(onClick = { setDialogVisible(dialogState, false) }) {
        Text("Закрыть")
    }
}

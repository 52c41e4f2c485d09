package com.example.phonepresentation.screen.reklama

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.example.phonepresentation.palette

/**
 * Top-level vals keep one lambda instance for the whole process, so slot arguments keep their
 * identity across recompositions; palette is read inside the body, so each call uses its current
 * value.
 */
internal val cabinetBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = palette.textPrimary)
}

/**
 * The string is the content description that screen readers announce for the icon.
 */
internal val exportCsvIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Download, "Экспорт CSV", tint = palette.chipAccent)
}

internal val deleteConfirmTitle: @Composable () -> Unit =
    { Text("Удалить кампанию?", color = palette.textPrimary) }

internal val deleteConfirmBody: @Composable () -> Unit =
    { Text("Кампания и все файлы будут удалены безвозвратно.", color = palette.textSecondary) }

/**
 * The RowScope receiver matches the content slot type of Material3 buttons, so these pass in
 * directly.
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

/**
 * Hint text only; nothing here parses or checks the date format.
 */
internal val startPlaceholder: @Composable () -> Unit = { Text("YYYY-MM-DD") }

internal val endLabel: @Composable () -> Unit = { Text("Конец") }

internal val endPlaceholder: @Composable () -> Unit = { Text("YYYY-MM-DD") }

internal val createButtonText: @Composable RowScope.() -> Unit =
    { Text("Создать", color = palette.chipAccent) }

internal val cancelCreateButtonText: @Composable RowScope.() -> Unit =
    { Text("Отмена", color = palette.textSecondary) }

/**
 * All four campaign action labels share 12.sp; change them together.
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

/*
 * Defines the fixed Russian-language pieces of the content request screen as composable lambdas in
 * top-level vals, ready to pass into slot parameters. Colors are read from the shared palette each
 * time a lambda composes.
 */
package com.example.phonepresentation.screen.content_request

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.example.phonepresentation.palette

/**
 * The AutoMirrored arrow flips in right-to-left layouts, and the content description gives screen
 * readers a label.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        tint = palette.textPrimary
    )
}

internal val nameLabel: @Composable () -> Unit = { Text("Название") }
internal val yearLabel: @Composable () -> Unit = { Text("Год (необязательно)") }
internal val commentLabel: @Composable () -> Unit = { Text("Комментарий, ссылка на Кинопоиск и т.п.") }

/**
 * The RowScope receiver fits slots taking row-scoped content, such as a button's content lambda.
 */
internal val sendRequestButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Отправить запрос",
        color = palette.chipAccent,
        fontWeight = FontWeight.SemiBold
    )
}

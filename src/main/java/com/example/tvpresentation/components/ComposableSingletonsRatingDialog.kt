/*
 * Holds two fixed button labels drawn with the TV Material 3 Text at the same 14 sp size.
 */
package com.example.tvpresentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * The size is set without a weight, so this label uses the default weight.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена", fontSize = 14.sp)
}

/**
 * SemiBold is the only style that sets this label apart from the cancel label.
 */
internal val saveButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Сохранить",
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}

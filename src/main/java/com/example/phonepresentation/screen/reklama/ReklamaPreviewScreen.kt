package com.example.phonepresentation.screen.reklama

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.example.phonepresentation.palette

/**
 * Same icon, description and tint as cabinetBackIcon; keep both in step.
 */
internal val previewBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = palette.textPrimary)
}

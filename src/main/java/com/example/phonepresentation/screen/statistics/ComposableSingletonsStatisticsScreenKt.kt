/*
 * Keeps two fixed composable lambdas for the statistics screen, a white title text and a white
 * back-arrow icon, as object fields so the same lambda instances are reused on every use.
 */
package com.example.phonepresentation.screen.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsStatisticsScreenKt {
    val lambda1: @Composable () -> Unit = {
        Text("Моя статистика", color = Color.White)
    }

    val lambda2: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
    }
}

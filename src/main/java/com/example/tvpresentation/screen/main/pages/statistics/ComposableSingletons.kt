/*
 * Holds two fixed composable lambdas for TV lazy list items. lambda_165297884 draws a bold white
 * 20 sp text, and lambda_921247583 adds a 24 dp vertical spacer. Because they are vals in an
 * object, each lambda is created once and shared by every caller.
 */
package com.example.tvpresentation.screen.main.pages.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.material3.Text

object ComposableSingletons {
    internal val lambda_165297884: @Composable TvLazyListItemScope.() -> Unit = {
        Text(
            text = "Статистика просмотра",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )
    }
    internal val lambda_921247583: @Composable TvLazyListItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
}

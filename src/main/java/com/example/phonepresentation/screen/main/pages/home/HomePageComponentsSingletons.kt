/*
 * Holds the content lambdas for the home page's text buttons. Each one is a RowScope extension, so
 * a button can lay out its children in a row. Because they are vals of an object, each lambda is
 * created once and the same instance is passed on every recomposition. Labels use either the
 * palette's chip accent colour or white text.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.phonepresentation.palette

/** Content lambdas for the text buttons of the home page components. */
internal object HomePageComponentsSingletons {
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Повторить", color = palette.chipAccent)
    }
    val resetFiltersButtonContent: @Composable RowScope.() -> Unit = {
        Text("Сбросить фильтры", color = palette.chipAccent)
    }
    /**
     * Shows an 18 dp play icon, a 4 dp gap and a 13 sp label, all in white, placed left to right
     * by the RowScope.
     */
    val watchButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PlayArrow, null, Modifier.size(18.dp), tint = Color.White)
        Spacer(Modifier.width(4.dp))
        Text("Смотреть", color = Color.White, fontSize = 13.sp)
    }
    val trailerButtonContent: @Composable RowScope.() -> Unit = {
        Text("Трейлер", color = Color.White, fontSize = 13.sp)
    }
}

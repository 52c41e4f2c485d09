/*
 * Holds composable lambdas as top-level values so a watch-history screen can pass the same
 * instances into slot parameters. The receiver type decides where each one fits: RowScope lambdas
 * go into button or row content slots, LazyGridItemScope lambdas go into lazy grid item calls, and
 * plain lambdas go into dialog title and text slots. Destructive parts share the red 0xFFFF6B6B,
 * while neutral and loading parts take their colors from palette.
 */
package com.example.phonepresentation.screen.you_watch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.phonepresentation.palette

/**
 * Confirm label for the clear-history dialog; bold red marks it as the destructive choice, unlike
 * the palette-colored cancel label below.
 */
internal val clearTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Очистить", color = Color(0xFFFF6B6B), fontWeight = FontWeight.Bold) }

internal val cancelTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена", color = palette.chipAccent) }

internal val clearDialogTitle: @Composable () -> Unit = { Text("Очистить историю?") }

internal val clearDialogText: @Composable () -> Unit = { Text("Все фильмы будут удалены из истории просмотров.") }

/**
 * Icon, 6dp gap and text lay out left to right in the caller's button row; the icon has no content
 * description because the text next to it already names the action.
 */
internal val clearHistoryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFFFF6B6B))
    Spacer(Modifier.width(6.dp))
    Text("Очистить историю", color = Color(0xFFFF6B6B), fontSize = 13.sp)
}

/**
 * The fixed 100dp height gives the spinner a visible row even when the grid holds nothing else.
 */
internal val loadingItem: @Composable LazyGridItemScope.() -> Unit = {
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(100.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = palette.chipAccent)
    }
}

internal val emptyHistoryItem: @Composable LazyGridItemScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(250.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The half-alpha tint makes the icon softer than the heading, and the hint text at 0.7
        // alpha sits between the two.
        Icon(Icons.Default.VideoLibrary, null, modifier = Modifier.size(56.dp), tint = palette.textSecondary.copy(alpha = 0.5f))
        Spacer(Modifier.height(16.dp))
        Text("История просмотров пуста", color = palette.textSecondary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Text("Начните смотреть фильмы и они появятся здесь", color = palette.textSecondary.copy(alpha = 0.7f), fontSize = 13.sp)
    }
}

/**
 * fillMaxSize lets the tinted chip shape cover the whole slot, and the 16dp padding keeps the
 * end-aligned icon off the edge.
 */
internal val swipeDismissBackground: @Composable RowScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFF6B6B).copy(alpha = 0.3f), historyChipShape)
            .padding(16.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.White)
    }
}

/**
 * Adds 24dp of blank vertical space as its own grid item.
 */
internal val spacerItem: @Composable LazyGridItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

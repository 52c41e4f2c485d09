/*
 * Supplies ready-made composable lambdas for the favorite page: a search hint, a loading
 * placeholder and an empty-state message for a TV lazy grid, and the texts of a clear-favorites
 * confirmation dialog with its two buttons. Each is a single lambda held by the object, and all
 * but one color come from the shared palette when it is composed.
 */
package com.example.tvpresentation.screen.main.pages.favorite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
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
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope
import com.example.tvpresentation.palette

/**
 * Shared Composable blocks used by the favorite page.
 */
internal object FavoritePageKt {

    /**
     * With no receiver, this hint fits any slot that takes a plain composable.
     */
    val searchTextLambda: @Composable () -> Unit = {
        Text("Поиск по избранному", color = palette.textSecondary, fontSize = 14.sp)
    }

    /**
     * The grid-item receiver makes this usable only as TV lazy grid item content; the fixed 200dp
     * height keeps the spinner centered in a visible area.
     */
    val loadingItem: @Composable TvLazyGridItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().height(200.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = palette.chipAccent, strokeWidth = 2.dp)
        }
    }

    /**
     * Of the 250dp height, 24dp vertical padding on each side leaves 202dp for the centered icon
     * and texts.
     */
    val emptyStateItem: @Composable TvLazyGridItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(250.dp)
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is decorative, so it has no content description and the texts below carry
            // the message.
            Icon(
                imageVector = Icons.Default.FavoriteBorder,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = palette.textSecondary.copy(alpha = 0.5f)
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "В избранном пока ничего нет",
                color = palette.textSecondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Добавляйте фильмы и сериалы, нажимая на сердечко в карточке",
                color = palette.textSecondary.copy(alpha = 0.7f),
                fontSize = 13.sp
            )
        }
    }

    /**
     * The row receiver matches a button's content slot; this fixed red color ignores the palette.
     */
    val clearButtonText: @Composable RowScope.() -> Unit = {
        Text("Очистить", color = Color(0xFFFF6B6B), fontWeight = FontWeight.Bold)
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = palette.chipAccent)
    }

    /**
     * The dialog title and message take no receiver, so they fit plain composable slots.
     */
    val clearDialogTitle: @Composable () -> Unit = { Text("Очистить избранное?") }

    val clearDialogMessage: @Composable () -> Unit = {
        Text("Все фильмы будут удалены из избранного. Это действие нельзя отменить.")
    }
}

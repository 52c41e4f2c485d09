/*
 * Holds ready-made composable lambdas as vals, so each piece of content is created once and the
 * same instance is passed on every recomposition. The receiver type of each lambda decides where
 * it fits: RowScope ones fill row-scoped slots such as button content, LazyGridItemScope ones are
 * grid items, and the plain ones fill slots typed @Composable () -> Unit. They share no state
 * beyond reading palette when they compose, and they can be used in any order.
 */
package com.example.phonepresentation.screen.main.pages.favorite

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

import com.example.phonepresentation.palette

/**
 * Stable lambda wrappers for Compose
 */
object ComposableSingletonsFavoritePage {
    /**
     * Bold label in 0xFFFF6B6B, the same color as the delete icons and the clear-all text, so
     * confirming the destructive action matches them visually.
     */
    internal val confirmClearLabel: @Composable RowScope.() -> Unit =
        {
            Text("Очистить", color = Color(0xFFFF6B6B), fontWeight = FontWeight.Bold)
        }

    /**
     * Takes palette.chipAccent at composition time, so it follows whatever palette holds when it
     * is drawn, not when the object is created.
     */
    internal val cancelClearLabel: @Composable RowScope.() -> Unit =
        {
            Text("Отмена", color = palette.chipAccent)
        }

    /**
     * Title and body have no receiver, so they suit plain composable slots but not row-scoped
     * ones.
     */
    internal val clearDialogTitle: @Composable () -> Unit =
        {
            Text("Очистить избранное?")
        }

    internal val clearDialogText: @Composable () -> Unit =
        {
            Text("Все фильмы будут удалены из избранного. Это действие нельзя отменить.")
        }

    /**
     * The icon has a null contentDescription because the text after it already names the action.
     * The 6dp spacer separates the 16dp icon from the label.
     */
    internal val clearAllButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.Delete,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFFFF6B6B),
            )
            Spacer(Modifier.width(6.dp))
            Text("Очистить всё", color = Color(0xFFFF6B6B), fontSize = 13.sp)
        }

    /**
     * The fixed 100dp height gives the spinner a box of known size to center in, even when the
     * grid item has no other content.
     */
    internal val loadingItem: @Composable LazyGridItemScope.() -> Unit =
        {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = palette.chipAccent)
            }
        }

    /**
     * Padding comes after height, so the 200dp total keeps 152dp for the icon, spacers and two
     * texts, which Arrangement.Center places in the middle.
     */
    internal val emptyItem: @Composable LazyGridItemScope.() -> Unit =
        {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // At alpha 0.5 the icon is fainter than the hint text at 0.7 and the full-strength
                // headline.
                Icon(
                    Icons.Default.FavoriteBorder,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = palette.textSecondary.copy(alpha = 0.5f),
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "В избранном пока ничего нет",
                    color = palette.textSecondary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Добавляйте фильмы и сериалы, нажимая на сердечко в карточке",
                    color = palette.textSecondary.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                )
            }
        }

    /**
     * The tint and FavoriteChipShape come before the padding, so the color fills the whole area
     * while the icon stays 16dp inside it. CenterEnd puts the icon at the end edge, which follows
     * layout direction.
     */
    internal val dismissBackground: @Composable RowScope.() -> Unit =
        {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(Color(0xFFFF6B6B).copy(alpha = 0.3f), FavoriteChipShape)
                        .padding(16.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The white tint stands out on the 30% alpha background.
                Icon(
                    Icons.Default.Delete,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = Color.White,
                )
            }
        }
}

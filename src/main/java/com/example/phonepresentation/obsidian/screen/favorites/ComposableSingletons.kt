/*
 * Holds ready-made composable lambdas for the favorites page: the red backdrop and trash icon
 * behind a card being swiped away, the pieces of a clear-all prompt (message, title, red "Clear"
 * and accent "Cancel" labels), a compact clear-all label row, and two full-width grid items for
 * loading and for an empty list. Because each one is a val on an object, the same lambda instance
 * is handed out on every recomposition. Colors come from the shared palette, except for one fixed
 * red tone that marks destructive actions.
 */
package com.example.phonepresentation.obsidian.screen.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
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
 * Has no state of its own; it only groups the nested holder below.
 */
object ComposableSingletons {

    /**
     * Its members are internal, so only this module can pass them into content slots.
     */
    object NewFavoritesPageKt {

        // Background shown behind a favorite card while it is swiped away
        internal val lambda_190162645: @Composable RowScope.() -> Unit = {
            Box(
                modifier = Modifier.fillMaxSize().background(color = Color(0xFFFF6B6B).copy(alpha = 0.3f), shape = FavoriteChipShape).padding(all = 16.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // CenterEnd in the Box above, with 16dp padding, pins the icon to the trailing
                // edge of the swipe backdrop. The null description leaves it out of accessibility
                // announcements.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = null,
                    modifier = Modifier.size(size = 28.dp),
                    tint = Color.White,
                )
            }
        }

        /**
         * Reads as a warning that every film will be removed and the removal cannot be undone.
         */
        internal val lambda_826692019: @Composable () -> Unit = {
            Text(
                text = "Все фильмы будут удалены из избранного. Это действие нельзя отменить.",
            )
        }

        /**
         * The RowScope receiver means it must go in a slot that lays out children in a row; bold
         * red weight marks the destructive choice.
         */
        internal val lambda_985694779: @Composable RowScope.() -> Unit = {
            Text(
                text = "Очистить",
                color = Color(0xFFFF6B6B),
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Plain title asking whether favorites should be cleared.
         */
        internal val lambda_1259150796: @Composable () -> Unit = {
            Text(
                text = "Очистить избранное?",
            )
        }

        /**
         * Uses the palette accent rather than red, so it stands apart from the destructive label.
         */
        internal val lambda_862413113: @Composable RowScope.() -> Unit = {
            Text(
                text = "Отмена",
                color = palette.chipAccent,
            )
        }

        /**
         * The 16dp icon, a 6dp spacer and 13sp text sit side by side in the row receiver.
         */
        internal val lambda_1449711532: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                modifier = Modifier.size(size = 16.dp),
                tint = Color(0xFFFF6B6B),
            )
            Spacer(modifier = Modifier.width(width = 6.dp))
            Text(
                text = "Очистить всё",
                color = Color(0xFFFF6B6B),
                fontSize = 13.sp,
            )
        }

        /**
         * Uses a LazyGridItemScope receiver, so it can only be supplied as the content of a lazy
         * grid item.
         */
        internal val lambda_1665004387: @Composable LazyGridItemScope.() -> Unit = {
            Box(modifier = Modifier.fillMaxWidth().height(height = 100.dp), contentAlignment = Alignment.Center) {
                // The fixed 100dp height of the enclosing Box keeps the spinner's grid cell from
                // collapsing to the indicator's size.
                CircularProgressIndicator(
                    color = palette.chipAccent,
                )
            }
        }

        /**
         * The fixed 200dp height minus 24dp of vertical padding on each side leaves 152dp. That
         * space holds, centered, the 56dp icon, 16dp and 8dp spacers and two text lines.
         */
        internal val lambda_1948894284: @Composable LazyGridItemScope.() -> Unit = {
            Column(
                modifier = Modifier.fillMaxWidth().height(height = 200.dp).padding(vertical = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
                content = {
                    Icon(
                        imageVector = Icons.Default.FavoriteBorder,
                        contentDescription = null,
                        modifier = Modifier.size(size = 56.dp),
                        tint = palette.textSecondary.copy(alpha = 0.5f),
                    )
                    Spacer(modifier = Modifier.height(height = 16.dp))
                    Text(
                        text = "В избранном пока ничего нет",
                        color = palette.textSecondary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(height = 8.dp))
                    Text(
                        text = "Добавляйте фильмы и сериалы, нажимая на сердечко в карточке",
                        color = palette.textSecondary.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                    )
                },
            )
        }
    }
}

/*
 * Holds fixed composable content for a watch-history page as stored lambda values, so each block
 * is built once and can be passed to any slot with a matching receiver type. Two blocks take a
 * RowScope receiver and hold single labels. Two take no receiver and hold a title and message
 * about clearing the history. Three take a TvLazyGridItemScope receiver for grid cells: a loading
 * spinner, an empty-history placeholder and a vertical gap. No state is kept, and colors come from
 * the shared palette except on the clear label.
 */
package com.example.tvpresentation.screen.main.pages.you_watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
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
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope
import androidx.tv.material3.Text as TvText
import com.example.tvpresentation.palette

internal object `ComposableSingletons$YouWatchPageKt` {

    /**
     * The "Clear" label uses a hard-coded ARGB color, whose FF alpha byte makes it fully opaque,
     * so it does not follow palette changes.
     */
    internal val `lambda$1245531348`: @Composable RowScope.() -> Unit = {
        Text(
            "Очистить",
            color = Color(0xFFFF6B6B),
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$1894124118`: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = palette.chipAccent)
    }

    /**
     * Asks "Clear history?"; the block below says every movie will be removed from the watch
     * history.
     */
    internal val `lambda$877375643`: @Composable () -> Unit = {
        Text("Очистить историю?")
    }

    internal val `lambda$_945811620`: @Composable () -> Unit = {
        Text("Все фильмы будут удалены из истории просмотров.")
    }

    /**
     * A fixed 200 dp height keeps the loading cell from collapsing to the spinner's size and
     * centers the spinner in it.
     */
    internal val `lambda$_1541847267`: @Composable TvLazyGridItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                color = palette.chipAccent,
                strokeWidth = 2.dp
            )
        }
    }

    /**
     * Empty-history cell, 250 dp tall, with its content centered on both axes.
     */
    internal val `lambda$991172550`: @Composable TvLazyGridItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(250.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // A null contentDescription marks the icon as decorative, since the text below carries
            // the meaning.
            Icon(
                Icons.Default.VideoLibrary,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = palette.textSecondary
            )
            Spacer(Modifier.height(14.dp))
            TvText(
                "История просмотров пуста",
                color = palette.textSecondary,
                fontSize = 15.sp
            )
            Spacer(Modifier.height(6.dp))
            // The hint reuses the secondary text color at 60% alpha, so it reads as weaker than
            // the heading above it.
            TvText(
                "Перейдите в каталог и выберите фильм",
                color = palette.textSecondary.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
        }
    }

    /**
     * A 24 dp gap laid out as a grid item of its own.
     */
    internal val `lambda$1890239425`: @Composable TvLazyGridItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}

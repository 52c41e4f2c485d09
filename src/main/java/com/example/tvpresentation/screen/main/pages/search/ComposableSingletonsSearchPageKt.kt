/*
 * Holds ready-made composable lambdas for the search page: a label, a search icon, a voice-search
 * icon and two centred progress spinners for grid items. Being fields of an object, each lambda is
 * created once on first access and the same instance is reused wherever it is passed. Every colour
 * comes from the shared palette.
 */
package com.example.tvpresentation.screen.main.pages.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope
import androidx.tv.material3.Icon
import com.example.tvpresentation.palette

internal object ComposableSingletonsSearchPageKt {
    /**
     * Text colour is the palette's secondary tone, so the label reads as a hint.
     */
    internal val lambdaSearchLabel: @Composable () -> Unit = {
        Text(
            text = "Поиск",
            color = palette.textSecondary
        )
    }

    /**
     * A null content description makes accessibility services skip this icon, while the mic icon
     * below is announced.
     */
    internal val lambdaSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = palette.chipAccent
        )
    }

    // The voice search icon uses the Material 3 icon rather than the TV one
    internal val lambdaMicIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = "Голосовой поиск",
            tint = palette.chipAccent
        )
    }

    /**
     * The TvLazyGridItemScope receiver means this lambda fits only where grid item content is
     * expected.
     */
    internal val lambdaLoaderLarge: @Composable TvLazyGridItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            contentAlignment = Alignment.Center
        ) {
            // The indicator keeps its default size and only the stroke is thinned to 2dp.
            CircularProgressIndicator(
                color = palette.chipAccent,
                strokeWidth = 2.dp
            )
        }
    }

    /**
     * The height comes from the content: 16dp padding above and below a 28dp spinner gives a 60dp
     * row.
     */
    internal val lambdaLoaderSmall: @Composable TvLazyGridItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = palette.chipAccent,
                strokeWidth = 2.dp
            )
        }
    }
}

/*
 * Holds three composable lambdas that MovieDetailsScreen passes as content: a top spacer for the
 * details column, the play button label and the trailer button label, each created once with this
 * object.
 */
package com.example.tvpresentation.screen.movie_details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

object ComposableSingletonsMovieDetailsScreenKt {
    /**
     * The first item of the details column, so the title block starts 24 dp below the list top.
     */
    internal var `lambda$2100133046`: @Composable TvLazyListItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    /**
     * A null contentDescription leaves the icon unannounced; the text beside it carries the
     * button's label.
     */
    internal var `lambda$-1224465079`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default
            .PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Смотреть",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Text only, one sp smaller and not bold, so it reads as secondary to the play label.
     */
    internal var `lambda$-23405724`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Трейлер",
            fontSize = 14.sp
        )
    }
}

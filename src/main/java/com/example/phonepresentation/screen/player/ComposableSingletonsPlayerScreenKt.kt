/*
 * Holds fixed composable lambdas for the player screen as object fields, built once and reused: a
 * padded back label and tinted play and pause icons.
 */
package com.example.phonepresentation.screen.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object `ComposableSingletons$PlayerScreenKt` {
    /**
     * The padding puts 16 dp on each side and 4 dp above and below the 16 sp label;
     * PlayerEliteBgDark has no import, so it resolves from this package.
     */
    internal val `lambda$-1639205490`: @Composable RowScope.() -> Unit = {
        Text(text = "Назад", modifier = Modifier.padding(horizontal = 16.0.dp, vertical = 4.0.dp), color = PlayerEliteBgDark, fontSize = 16.sp)
    }

    /**
     * The play and pause icons share a tint and differ only in image and content description,
     * which accessibility services read aloud.
     */
    internal val `lambda$-1696863985`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "Play (синхронно)", tint = PlayerEliteAccent)
    }

    internal val `lambda$156226040`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Pause, contentDescription = "Pause (синхронно)", tint = PlayerEliteAccent)
    }
}

/*
 * Holds two composable UI fragments as shared lambda values: a two-line page header for a lazy
 * list item, and row content made of a play icon and a label. Both are assigned once in the init
 * block of this singleton object, so every use refers to the same lambda instances. Callers must
 * invoke each one with the matching LazyItemScope or RowScope receiver.
 */
package com.example.tvpresentation.screen.main.pages.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.example.tvpresentation.palette

@Suppress("ClassNaming", "MemberVisibilityCanBePrivate")
public object `ComposableSingletons$HomePageKt` {
    /**
     * Has no initializer, so the init block below must assign it before any read.
     */
    internal val `lambda$-1589325668`: @Composable LazyItemScope.() -> Unit

    internal val `lambda$-1454869864`: @Composable RowScope.() -> Unit

    /**
     * Assigns both lambdas at object initialization.
     */
    init {
        `lambda$-1589325668` = {
            // Header
            Column(modifier = Modifier.padding(bottom = 4.dp)) {
                // Bold 22 sp title above a 14 sp subtitle, with both colors taken from the shared
                // palette.
                Text(
                    "Главная",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = palette.textPrimary,
                )
                Text(
                    "Фильмы и сериалы",
                    fontSize = 14.sp,
                    color = palette.textSecondary,
                )
            }
        }
        // The icon gets a null content description, which marks it as decorative for accessibility
        // services, and the 4 dp spacer separates it from the label.
        `lambda$-1454869864` = {
            Icon(
                Icons.Default.PlayArrow,
                null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                "Смотреть",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/*
 * Keeps the catalog page's composable lambdas as fields of one object, so each lambda is allocated
 * once and the same instance is passed on every recomposition. Colours are read from palette when
 * a lambda runs, not when it is created.
 */
package com.example.phonepresentation.screen.main.pages.catalog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.phonepresentation.palette

internal object ComposableSingletonsCatalogPageKt {
    /**
     * With a null description, accessibility services skip this icon, so any label has to come
     * from the enclosing control.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            tint = palette.textSecondary,
        )
    }

    internal val moreVertIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = null,
            tint = palette.textSecondary,
        )
    }

    /**
     * The RowScope receiver means this can only be invoked inside a Row-scoped slot, such as
     * button content.
     */
    internal val resetText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Сбросить всё",
            color = palette.chipAccent,
            fontSize = 12.sp,
        )
    }

    /**
     * The LazyItemScope receiver fits this to a lazy list's item slot, and fillMaxWidth with
     * Center alignment keeps the 32 dp spinner centred across the row.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = palette.chipAccent,
            )
        }
    }

    /**
     * No tint is given, so the icon takes the current LocalContentColor rather than a palette
     * colour.
     */
    internal val emptySearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SearchOff,
            contentDescription = "Ничего не найдено",
        )
    }
}

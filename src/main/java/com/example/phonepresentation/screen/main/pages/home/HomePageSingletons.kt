/*
 * Keeps the home page's icon and button content as composable lambdas created once inside an
 * object, so callers reuse the same instances. The icon lambdas take no receiver, while the reset
 * button content is a RowScope extension meant for a button's content slot. Tints come from the
 * shared palette.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VerticalAlignTop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.example.phonepresentation.palette

/** Icon and button content lambdas used by the home page. */
internal object HomePageSingletons {
    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, "Обновить", tint = palette.textSecondary)
    }
    /**
     * A null content description marks this icon as decorative, so it has no spoken label.
     */
    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, null, tint = palette.textSecondary)
    }
    val resetAllButtonContent: @Composable RowScope.() -> Unit = {
        Text("Сбросить всё", color = palette.chipAccent, fontSize = 12.sp)
    }
    /**
     * No tint argument is given, so this icon uses Icon's default tint instead of a palette
     * colour.
     */
    val scrollToTopIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.VerticalAlignTop, "Наверх")
    }
}

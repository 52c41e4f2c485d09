/*
 * Supplies a lazy-list item lambda that draws one loading placeholder row of three equal skeleton
 * boxes separated by 8dp gaps.
 */
package com.example.phonepresentation.obsidian.screen.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.phonepresentation.obsidian.components.SkeletonBox

// Placeholder row of three poster skeletons shown while the catalog loads.
internal val skeletonRowItem: @Composable LazyItemScope.(Int) -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        repeat(3) {
            // weight(1f) splits the width left after the two 8dp gaps evenly, and aspectRatio
            // makes height 1.5 times width: at 360dp wide, each box is about 114.7dp by 172dp.
            SkeletonBox(Modifier.weight(1f).aspectRatio(2f / 3f))
        }
    }
}

/*
 * Holds one reusable composable lambda that draws a short rounded bar in the palette's secondary
 * text color at 40% opacity.
 */
package com.example.phonepresentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.phonepresentation.palette

// Drag handle shown at the top of the filters dialog
@kotlin.jvm.JvmField
internal val filtersDialogDragHandle: @Composable (() -> Unit) = @androidx.compose.runtime.ComposableTarget(applier = "androidx.compose.ui.UiComposable") { 
                // Modifier order matters: padding comes before the size, so the 12.dp sits outside
                // the 40 by 4 bar, and clip comes before background, so the color fills only the
                // rounded shape. A 2.dp radius is half of the 4.dp height, which fully rounds the
                // ends.
                androidx.compose.foundation.layout.Box(
                            modifier = androidx.compose.ui.Modifier
                                .padding(vertical = 12.dp)
                                .width(40.dp)
                                .height(4.dp)
                                .clip(androidx.compose.foundation.shape.RoundedCornerShape(2.dp))
                                .background(
                                    palette.textSecondary.copy(alpha = 0.4f)
                )
            )
            }

package com.example.phonepresentation.screen.main

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.phonepresentation.palette

// One floating navigation item: an icon with a glowing background and a label,
// whose colours depend on selection and enablement.
@Composable
private fun FloatingNavItem(
    vector: ImageVector,
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The glow fades between 0 and 0.22 alpha over 280 ms. When unselected it is fully
    // transparent, not removed, so the item keeps its size.
    val glowAlpha by animateFloatAsState(targetValue = if (selected) 0.22f else 0f, animationSpec = tween(280), label = "nav_glow_alpha")
    // The clip comes before the click handler so the ripple stays inside the rounded shape. A
    // disabled item gets no click handler at all, so it ignores taps and shows no ripple.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                // Drawn before the icon, so it sits beneath it. The 34 dp circle leaves a 6 dp
                // ring around the 22 dp icon.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(palette.chipAccent.copy(alpha = glowAlpha))
                )
                Icon(
                    imageVector = vector,
                    contentDescription = label,
                    modifier = Modifier.size(22.dp),
                    tint = when {
                        // Selection is checked before enablement, so an item that is both selected
                        // and disabled still shows the accent colour, not the dimmed one.
                        selected -> palette.chipAccent
                        !enabled -> palette.textSecondary.copy(alpha = 0.35f)
                        else -> palette.textSecondary.copy(alpha = 0.8f)
                    }
                )
            }
            Text(
                text = label,
                color = when {
                    selected -> palette.chipAccent
                    !enabled -> palette.textSecondary.copy(alpha = 0.35f)
                    else -> palette.textSecondary.copy(alpha = 0.75f)
                },
                fontSize = 10.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}

package com.example.phonepresentation.screen.reklama

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.ReklamaStatsSummary
import com.example.phonepresentation.palette

/**
 * One shape is shared by clip, background and border so the fill, the outline and the clipped
 * content follow the same 12.dp corners.
 */
private val ReklamaChipShape = RoundedCornerShape(12.dp)

// No-op click action of the campaign card.
private fun emptyAction() {}

// Click action of the campaign card that forwards to the given callback.
private fun runAction(block: () -> Unit) = block()

// Archive toggle icon of the campaign card; the description depends on whether the campaign is archived.
@Composable
private fun ReklamaArchiveIcon(archived: Boolean) {
    Icon(
        Icons.Filled.Archive,
        contentDescription = if (archived) "Восстановить" else "В архив",
        tint = palette.textSecondary
    )
}

/**
 * Shows total views, clicks and CTR side by side in three evenly spaced columns.
 */
@Composable
private fun ReklamaSummaryCard(summary: ReklamaStatsSummary) {
    // Border comes before padding, so the 16.dp inset falls inside the outline and the content
    // never touches the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ReklamaChipShape)
            .background(palette.chipBg, ReklamaChipShape)
            .border(1.dp, palette.chipBorder, ReklamaChipShape)
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = summary.totalViews.toString(),
                color = palette.chipAccent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text("Просмотры", color = palette.textSecondary, fontSize = 12.sp)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = summary.totalClicks.toString(),
                color = palette.chipAccent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text("Клики", color = palette.textSecondary, fontSize = 12.sp)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The CTR value is printed through its own toString with a "%" suffix and is not
            // rounded or scaled here. The number must already be a percentage: 2.5 shows as
            // "2.5%".
            Text(
                text = "${summary.totalCtr}%",
                color = palette.chipAccent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text("CTR", color = palette.textSecondary, fontSize = 12.sp)
        }
    }
}

package com.example.phonepresentation.screen.reklama

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.ReklamaTimeSeriesPoint
import com.example.phonepresentation.palette

/**
 * One shape shared by clip, background and border so all three follow the same rounded outline.
 */
private val ReklamaChipShape = RoundedCornerShape(12.dp)

// Card listing each day's views and clicks in a fixed-height scrollable column.
@Composable
private fun ReklamaTimeSeriesCard(list: List<ReklamaTimeSeriesPoint>) {
    // Padding comes last in the chain so the 16dp inset sits inside the border. Clipping first
    // keeps child content within the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ReklamaChipShape)
            .background(palette.chipBg, ReklamaChipShape)
            .border(1.dp, palette.chipBorder, ReklamaChipShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Просмотры по дням",
            color = palette.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(12.dp))
        // The fixed 180dp height bounds the scroll viewport, so a long list scrolls here instead
        // of stretching the card. An empty list leaves this area blank at full height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Every point is composed at once, not lazily, so cost grows with list size.
            for (point in list) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The date string is shown exactly as supplied, with no formatting.
                    Text(text = point.date, color = palette.textSecondary, fontSize = 12.sp)
                    Text(
                        text = "${point.views} просмотров · ${point.clicks} кликов",
                        color = palette.chipAccent,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

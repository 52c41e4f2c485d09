/*
 * Shows one achievement as a modal dialog with a heading, its title and description, and a large
 * emoji picked by its type. Only the head of the list is shown, so the next one appears only when
 * the caller passes a list without it. Pressing the button and dismissing the dialog both call
 * onDismiss.
 */
package com.example.tvpresentation.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.Achievement
import com.example.domain.model.AchievementType

@Composable
fun AchievementUnlockOverlay(
    achievements: List<Achievement>,
    onDismiss: () -> Unit
) {
    // An empty list draws nothing, and this return also keeps first() below from throwing on an
    // empty list.
    if (achievements.isEmpty()) return

    val achievement = achievements.first() // Show one at a time

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "Nuovo Riconoscimento Sbloccato!") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Title and description are both centred and stacked with a 4dp gap, with the
                // title in bold to set it apart.
                Text(text = achievement.title, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = achievement.description, textAlign = TextAlign.Center)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Fantastico!") }
        },
        icon = {
            // Icon based on achievement type
            val emoji = when (achievement.type) {
                // The when is used as a value and has no else branch, so it must cover every
                // AchievementType value; a new value needs its own emoji here before this
                // compiles.
                AchievementType.MARATHONER -> "🏃"
                AchievementType.NIGHT_OWL -> "🌙"
                AchievementType.CINEPHILE -> "🎬"
                AchievementType.REGULAR_VIEWER -> "📅"
                AchievementType.EXPLORER -> "🌍"
            }
            Text(text = emoji, fontSize = 48.sp)
        }
    )
}

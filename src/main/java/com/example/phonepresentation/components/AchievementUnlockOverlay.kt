/*
 * Shows a dialog announcing the first achievement in a list, with its title, its description and
 * an icon picked by its type. Nothing is drawn for an empty list. Both the button and an outside
 * dismissal call onDismiss, so the caller must change the list to move on or close.
 */
package com.example.phonepresentation.components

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
    // Returning early keeps first() below from throwing on an empty list.
    if (achievements.isEmpty()) return


    // Only one achievement is shown at a time; with three unlocked, the other two wait until the
    // caller's list changes.
    val currentAchievement = achievements.first()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Nice!")
            }
        },
        title = { Text("Achievement Unlocked!") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = currentAchievement.title,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = currentAchievement.description,
                    textAlign = TextAlign.Center
                )
            }
        },
        icon = {
            val icon = when (currentAchievement.type) {
                // The when is used as a value, so it must cover every AchievementType, and a new
                // type will not compile without a branch here.
                AchievementType.MARATHONER -> "\ud83c\udfc3"
                AchievementType.NIGHT_OWL -> "\ud83c\udf19"
                AchievementType.CINEPHILE -> "\ud83c\udfac"
                AchievementType.REGULAR_VIEWER -> "\ud83d\udcc5"
                AchievementType.EXPLORER -> "\ud83c\udf0d"
            }
            Text(text = icon, fontSize = 48.sp)
        }
    )
}

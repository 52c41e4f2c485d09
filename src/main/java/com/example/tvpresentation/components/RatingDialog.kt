/*
 * Shows a TV dialog where the user picks a score from one to five stars and confirms it. The
 * caller passes the current score, an optional message and two callbacks. The dialog keeps its own
 * pending selection, seeded from the passed score, so moving between stars changes nothing outside
 * until the confirm button is pressed. The cancel button and the dialog's own dismiss request both
 * go to onDismiss, and onSubmit only ever receives a selection above zero. Colors come from the
 * shared palette, except the fixed amber tones of chosen stars and the reddish message text.
 */
package com.example.tvpresentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import com.example.tvpresentation.palette

/**
 * The dialog's background and its border both use this shape, so the fill and the outline follow
 * the same rounded corners.
 */
private val dialogShape = RoundedCornerShape(16.dp)
/**
 * The star buttons and both action buttons use this shape for their body and for their normal and
 * focused borders.
 */
private val chipShape = RoundedCornerShape(8.dp)

/**
 * A rating of zero or less means no score yet: the title asks for a rating, no star is filled, and
 * the save button stays disabled until a star is chosen. The comment text appears under the stars
 * only when it is non-null.
 */
@Composable
fun RatingDialog(
    rating: Int,
    comment: String? = null,
    onDismiss: () -> Unit,
    onSubmit: (Int) -> Unit,
) {
    // The state is keyed on rating, so a new rating from the caller resets the pending choice to
    // that value. Otherwise the choice persists across recompositions. Because it uses remember
    // rather than rememberSaveable, it is not kept across a configuration change.
    var selectedRating by remember(rating) { mutableIntStateOf(rating) }

    // Back presses and outside taps reach the same onDismiss as the cancel button, so every way of
    // closing without saving ends in one handler.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .background(palette.backgroundCard, dialogShape)
                .border(1.dp, palette.chipBorder, dialogShape)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // The title depends on the incoming rating, not the pending one, so the "change"
            // wording stays put while the user tries other stars.
            Text(
                text = if (rating > 0) "Изменить оценку" else "Оцените фильм",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A star is filled when its number is at or below the selection. For example, a
                // selection of 3 fills stars 1 to 3 and leaves 4 and 5 outlined. A click sets the
                // selection to exactly that star, so these buttons can never bring it back to
                // zero.
                for (star in 1..5) {
                    val isSelected = star <= selectedRating
                    // A focused star always gets the 2dp accent border, whether or not it is
                    // selected. When unfocused, a selected star shows the amber border instead of
                    // the chip border.
                    OutlinedButton(
                        onClick = { selectedRating = star },
                        modifier = Modifier.size(52.dp),
                        shape = ButtonDefaults.shape(shape = chipShape),
                        colors = ButtonDefaults.colors(
                            containerColor = if (isSelected) Color(0xFF3D3000) else palette.chipBg,
                            contentColor = Color.White,
                            focusedContainerColor = if (isSelected) Color(0xFF4D3D00) else palette.chipBg,
                            focusedContentColor = Color.White
                        ),
                        border = ButtonDefaults.border(
                            border = Border(
                                border = androidx.compose.foundation.BorderStroke(
                                    1.dp,
                                    if (isSelected) Color(0xFFFFBF00) else palette.chipBorder
                                ),
                                shape = chipShape
                            ),
                            focusedBorder = Border(
                                border = androidx.compose.foundation.BorderStroke(2.dp, palette.chipAccent),
                                shape = chipShape
                            )
                        )
                    ) {
                        Icon(
                            imageVector = if (isSelected) Icons.Filled.Star else Icons.Outlined.StarBorder,
                            contentDescription = "$star звезд",
                            modifier = Modifier.size(24.dp),
                            tint = if (isSelected) Color(0xFFFFBF00) else palette.textSecondary
                        )
                    }
                }
            }

            // The star buttons only set values from 1 to 5. A larger value can only come from the
            // passed rating: it fills all five stars and falls to the else branch, giving an empty
            // label.
            if (selectedRating > 0) {
                val ratingText = when (selectedRating) {
                    1 -> "Ужасно"
                    2 -> "Плохо"
                    3 -> "Нормально"
                    4 -> "Хорошо"
                    5 -> "Отлично!"
                    else -> ""
                }
                Text(
                    text = ratingText,
                    color = palette.chipAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Only null hides this text. An empty string still takes a slot in the column's 20dp
            // spacing.
            if (comment != null) {
                Text(
                    text = comment,
                    color = Color(0xFFFF6B6B),
                    fontSize = 13.sp
                )
            }

            // Each button has weight 1f, so the two buttons split the full row width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    shape = ButtonDefaults.shape(shape = chipShape),
                    colors = ButtonDefaults.colors(
                        containerColor = palette.chipBg,
                        contentColor = palette.textSecondary,
                        focusedContainerColor = palette.chipBg,
                        focusedContentColor = Color.White
                    ),
                    border = ButtonDefaults.border(
                        border = Border(
                            border = androidx.compose.foundation.BorderStroke(1.dp, palette.chipBorder),
                            shape = chipShape
                        ),
                        focusedBorder = Border(
                            border = androidx.compose.foundation.BorderStroke(2.dp, palette.chipAccent),
                            shape = chipShape
                        )
                    )
                ) {
                    Text("Отмена")
                }

                // The enabled flag blocks clicks at zero, and the check inside onClick repeats
                // that guard, so onSubmit never receives zero or a negative value. Saving does not
                // call onDismiss; closing the dialog after a save is left to onSubmit.
                Button(
                    onClick = { if (selectedRating > 0) onSubmit(selectedRating) },
                    modifier = Modifier.weight(1f),
                    enabled = selectedRating > 0,
                    shape = ButtonDefaults.shape(shape = chipShape),
                    colors = ButtonDefaults.colors(
                        containerColor = palette.chipAccent.copy(alpha = 0.2f),
                        contentColor = Color.White,
                        focusedContainerColor = palette.chipAccent,
                        focusedContentColor = Color.White
                    ),
                    border = ButtonDefaults.border(
                        border = Border(
                            border = androidx.compose.foundation.BorderStroke(
                                1.dp,
                                palette.chipAccent.copy(alpha = 0.5f)
                            ),
                            shape = chipShape
                        ),
                        focusedBorder = Border(
                            border = androidx.compose.foundation.BorderStroke(2.dp, palette.chipAccent),
                            shape = chipShape
                        )
                    )
                ) {
                    Text("Сохранить")
                }
            }
        }
    }
}

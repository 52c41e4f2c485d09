/*
 * A bottom sheet where the user picks a score from 1 to 10 by tapping numbered circles and writes
 * an optional short review. Both values are held locally and leave only through onSubmit when Save
 * is pressed. Cancel and dismissing the sheet both call onDismiss, which drops the edits. The
 * error text comes from the caller and appears under the review field only when it is non-null.
 */
package com.example.phonepresentation.screen.movie_details.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.phonepresentation.palette

/** Лист оценки: балл от 1 до 10 и мини-рецензия. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RatingBottomSheet(
    initialRating: Int,
    initialReview: String,
    error: String?,
    onSubmit: (rating: Int, review: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded from initialRating only on first composition, so later changes to initialRating are
    // ignored while the sheet stays composed. A value of 0 or less means nothing is selected,
    // which keeps Save disabled.
    var selected by remember { mutableIntStateOf(initialRating) }
    // Like the score, the review text is seeded once and then edited locally; it is not reported
    // until Save.
    var review by remember { mutableStateOf(initialReview) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text("Ваша оценка", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Spacer(Modifier.height(12.dp))
            // Every circle up to and including the selected score is filled with the rating
            // colour, so choosing 7 highlights 1 through 7. Tapping a circle sets the score to
            // that circle's number.
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                (1..10).forEach { value ->
                    Text(
                        "$value",
                        color = if (value <= selected) Color.Black else palette.textPrimary,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .size(30.dp)
                            .background(if (value <= selected) palette.ratingColor else palette.chipBg, CircleShape)
                            .clickable { selected = value }
                            .padding(top = 6.dp),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = review,
                onValueChange = { review = it },
                label = { Text(text = "Мини-рецензия (необязательно)") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                modifier = Modifier.fillMaxWidth()
            )
            // Only a null error hides this block; an empty string still adds the spacer and an
            // empty Text.
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = Color(0xFFFF6B6B), fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                TextButton(onClick = onDismiss) {
                    Text(text = "Отмена")
                }
                // Enabled only when selected > 0, so an initial rating of 0 forces a pick, while
                // the review may stay empty. This lambda only reports the values and does not
                // close the sheet itself.
                Button(onClick = { onSubmit(selected, review) }, enabled = selected > 0) {
                    Text(text = "Сохранить")
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

package com.example.phonepresentation.screen.reklama

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

// Delete and cancel buttons of the cabinet screen and the click handlers they use.
@Composable
private fun DeleteCampaignButton(
    viewModel: ReklamaCabinetViewModel,
    index: Int,
    selectedIndex: MutableState<Int?>,
) {
    // Deletes using the index first, then clears the selection, so no index stays selected once
    // its campaign is deleted.
    TextButton(
        onClick = {
            viewModel.deleteCampaign(index)
            dismissSelection(selectedIndex)
        },
    ) {
        Text(text = "Удалить", color = WarningRed, fontWeight = FontWeight.Bold)
    }
}

/**
 * Cancelling only clears the selection and leaves every campaign unchanged.
 */
@Composable
private fun CancelButton(selectedIndex: MutableState<Int?>) {
    TextButton(
        onClick = { dismissSelection(selectedIndex) },
    ) {
        Text(text = "Отмена", color = PrimaryGreen, fontWeight = FontWeight.Bold)
    }
}

// Clears the selected campaign.
private fun dismissSelection(selectedIndex: MutableState<Int?>) {
    selectedIndex.value = null
}

private fun hideDialog(showDialog: MutableState<Boolean>) {
    showDialog.value = false
}

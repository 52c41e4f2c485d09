/*
 * Gives composables the grid column count and recomposes them when it changes.
 */
@file:JvmName("PhoneGridSettingsKt")

package com.example.phonepresentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberPhoneGridColumns(): Int {
    val context = LocalContext.current
    // Load the saved value once for this composition
    remember {
        PhoneGridSettings.init(context)
        true
    }
    // The State's value seeds the first frame, and init has already loaded it.
    return PhoneGridSettings.columnsFlow.collectAsState(PhoneGridSettings.columns.value).value
}

/*
 * Holds a grid column count as shared Compose state. The count is seeded from private shared
 * preferences and read by composables through rememberGridColumns. Until init runs, or when
 * nothing is stored, the count is 4; update sets only the in-memory state.
 */
package com.example.tvpresentation

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

private const val PREFS_NAME = "app_settings"
private const val KEY_GRID_COLUMNS = "grid_columns"
private const val DEFAULT_COLUMNS = 4

object GridSettings {
    private val _columns = mutableIntStateOf(DEFAULT_COLUMNS)
    val columns: State<Int> get() = _columns

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _columns.intValue = prefs.getInt(KEY_GRID_COLUMNS, DEFAULT_COLUMNS)
    }

    fun update(columns: Int) {
        _columns.intValue = columns
    }
}

@Composable
fun rememberGridColumns(): Int {
    val context = LocalContext.current
    // Load the stored column count once per composition
    remember {
        GridSettings.init(context)
        true
    }
    // Reading value here subscribes the caller, so a later update recomposes it.
    return GridSettings.columns.value
}

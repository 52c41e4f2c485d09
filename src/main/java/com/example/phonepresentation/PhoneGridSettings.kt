/*
 * Keeps the grid column count in one process-wide object, held twice: as a Compose State and as a
 * StateFlow. init loads the count stored in SharedPreferences, and update sets a new one; each
 * writes both holders, keeping them equal.
 */
package com.example.phonepresentation

import android.content.Context

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ─────────────────────────────────────────────
// GRID SETTINGS — кол-во колонок сетки, хранится в SharedPreferences
// ─────────────────────────────────────────────

object PhoneGridSettings {
    private const val DefaultColumns = 2
    private const val KeyGridColumns = "grid_columns"
    private const val PrefsName = "app_settings"

    /**
     * Both holders start at DefaultColumns, so any read before init gives 2.
     */
    private val _columns = mutableIntStateOf(DefaultColumns)
    private val _columnsFlow = MutableStateFlow(DefaultColumns)

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        // With no stored key, falls back to 2.
        val saved = prefs.getInt(KeyGridColumns, DefaultColumns)
        _columns.intValue = saved
        _columnsFlow.value = saved
    }

    fun update(columns: Int) {
        _columns.intValue = columns
        _columnsFlow.value = columns
    }

    val columns: State<Int>
        get() = _columns
    /**
     * asStateFlow exposes a read-only view, so only this object can change the value.
     */
    val columnsFlow: StateFlow<Int>
        get() = _columnsFlow.asStateFlow()
}

/*
 * Loads watch statistics and the watch streak when created and exposes both as read-only state
 * flows. Each value stays null until its use case returns. Calling load again refreshes both
 * values in the same order.
 */
package com.example.tvpresentation.screen.main.pages.statistics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.WatchStats
import com.example.domain.model.WatchStreak
import com.example.domain.usecase.GetWatchStatsUseCase
import com.example.domain.usecase.GetWatchStreakUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StatisticsPageViewModel(
    private val getWatchStatsUseCase: GetWatchStatsUseCase,
    private val getWatchStreakUseCase: GetWatchStreakUseCase
) : ViewModel() {

    private val _stats = MutableStateFlow<WatchStats?>(null)
    val stats: StateFlow<WatchStats?> = _stats.asStateFlow()

    private val _streak = MutableStateFlow<WatchStreak?>(null)
    val streak: StateFlow<WatchStreak?> = _streak.asStateFlow()

    init { load() }

    /**
     * Stats are assigned before the streak, so observers can briefly see stats while the streak is
     * still null or old.
     */
    fun load() {
        viewModelScope.launch {
            _stats.value = getWatchStatsUseCase()
            _streak.value = getWatchStreakUseCase()
        }
    }
}

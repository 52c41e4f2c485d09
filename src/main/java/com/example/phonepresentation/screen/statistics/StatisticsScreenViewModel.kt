/*
 * Loads the user's watch statistics and watch streak and exposes each as a read-only state flow.
 * Both flows hold null until load has fetched them. load runs once on creation and can be called
 * again to refresh both values.
 */
package com.example.phonepresentation.screen.statistics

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

class StatisticsScreenViewModel(
    private val getWatchStatsUseCase: GetWatchStatsUseCase,
    private val getWatchStreakUseCase: GetWatchStreakUseCase
) : ViewModel() {
    private val _stats = MutableStateFlow<WatchStats?>(null)
    val stats = _stats.asStateFlow()

    private val _streak = MutableStateFlow<WatchStreak?>(null)
    val streak = _streak.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // The two calls run one after the other in one coroutine, so streak stays at its old
            // value until stats is set, and if the first call throws the second is not reached.
            _stats.value = getWatchStatsUseCase()
            _streak.value = getWatchStreakUseCase()
        }
    }
}

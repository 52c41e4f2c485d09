/*
 * Loads the achievements once, when the view model is created, and exposes them as a read-only
 * state flow. Observers see an empty list until the use case returns.
 */
package com.example.phonepresentation.screen.achievements

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.Achievement
import com.example.domain.usecase.GetAchievementsUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AchievementsScreenViewModel(
    private val getAchievementsUseCase: GetAchievementsUseCase,
) : ViewModel() {
    private val _achievements = MutableStateFlow<List<Achievement>>(emptyList())
    val achievements: StateFlow<List<Achievement>> = _achievements.asStateFlow()
    init {
        viewModelScope.launch {
            // The use case runs on the IO dispatcher, and the result is assigned back in the view
            // model scope.
            val list = withContext(Dispatchers.IO) { getAchievementsUseCase() }
            _achievements.value = list
        }
    }
}

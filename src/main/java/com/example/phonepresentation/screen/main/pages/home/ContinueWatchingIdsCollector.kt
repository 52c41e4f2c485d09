package com.example.phonepresentation.screen.main.pages.home

import android.util.Log
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

// Блок 6: Нашли помощника (коллектор ID). Получает список ID, сортирует его,
// сохраняет, загружает обновления сериалов и создаёт поток постраничной загрузки фильмов через UseCase.
// Есть обработка ошибок: при пустом списке очищает состояние, при ошибке сортировки использует исходный список, при ошибке паджинации сбрасывает флаг.
private class ContinueWatchingIdsCollector(
    private val viewModel: HomePageViewModel
) : FlowCollector<List<String>> {
    private var pagingJob: Job? = null

    override suspend fun emit(value: List<String>) {
        pagingJob?.cancel()
        // The raw ids are stored before the empty check, so an empty history also clears the
        // stored ids.
        viewModel._youWatchIds.value = value
        if (value.isEmpty()) {
            Log.d("ContinueWatching", "История просмотров пуста")
            // With an empty history the section is emptied and loading stops, and nothing is
            // sorted or fetched.
            viewModel._continueWatchingPaging.value = PagingData.empty()
            viewModel._isContinueWatchingLoading.value = false
            return
        }
        Log.d("ContinueWatching", "Загружено ${value.size} ID, сортируем...")
        // A sorting failure does not stop the load, and the ids keep the order they arrived in.
        val sortedIds = try {
            viewModel.sortYouWatchIdsByRecencyUseCase(value)
        } catch (e: Exception) {
            Log.e("ContinueWatching", "Сортировка не удалась, используем оригинальный порядок", e)
            value
        }
        viewModel.lastSortedIds = sortedIds
        viewModel.loadSeriesUpdates(sortedIds)
        // Loads with 15 and sortedIds. The flow is collected in its own job, which the next id
        // list from upstream replaces.
        pagingJob = viewModel.viewModelScope.launch {
            viewModel.getYouWatchMovieListUseCase(15, sortedIds)
                .flowOn(Dispatchers.IO)
                .cachedIn(viewModel.viewModelScope)
                .catch { e ->
                    Log.e("ContinueWatching", "Ошибка загрузки фильмов для секции", e)
                    // On failure the section is marked as not loaded, emptied, and its loading
                    // indicator is turned off.
                    viewModel.hasLoadedContinueWatching = false
                    viewModel._continueWatchingPaging.value = PagingData.empty()
                    viewModel._isContinueWatchingLoading.value = false
                }
                .collect { pagingData ->
                    viewModel._continueWatchingPaging.value = pagingData
                    // Loading ends with the first PagingData, and later emissions only replace the
                    // data.
                    viewModel._isContinueWatchingLoading.value = false
                }
        }
    }
}

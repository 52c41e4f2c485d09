package com.example.phonepresentation.screen.main.pages.home

import android.util.Log
import com.example.domain.model.ResultModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Блок 5: Нейтрализуем результат (обёртка). Получаем список ID из ResultModel.
// При успехе — берём данные, при ошибке — пустой список (и помечаем, что загрузка не удалась).
// Итог: Flow<List<String>> — просто список ID, а не сложный результат.
private class ResultToListFlow(
    private val upstream: Flow<ResultModel<List<String>>>,
    private val viewModel: HomePageViewModel
) : Flow<List<String>> {
    /**
     * Every upstream result produces exactly one id list downstream, even when the result failed.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect { result ->
            val list = when (result.status) {
                // A success with null data counts as an empty history.
                ResultModel.Status.SUCCESS -> result.data ?: emptyList()
                else -> {
                    Log.w("ContinueWatching", "Не удалось загрузить историю: ${result.message}")
                    // Any status other than SUCCESS marks the section as not loaded but still
                    // emits an empty list, so the collector clears the section.
                    viewModel.hasLoadedContinueWatching = false
                    emptyList()
                }
            }
            collector.emit(list)
        }
    }
}

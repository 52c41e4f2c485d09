/*
 * Loads a campaign's ad preview off the main thread and exposes it as a StateFlow. The flow starts
 * at Loading, and each loadPreview call resets it to Loading before the use case runs.
 */
package com.example.phonepresentation.screen.reklama

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.ResultModel
import com.example.domain.usecase.GetReklamaPreviewUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ReklamaPreviewViewModel(
    private val getReklamaPreviewUseCase: GetReklamaPreviewUseCase
) : ViewModel() {

    private val _previewState = MutableStateFlow<ReklamaPreviewState>(ReklamaPreviewState.Loading)
    val previewState: StateFlow<ReklamaPreviewState> = _previewState.asStateFlow()

    fun loadPreview(campaignId: Int) {
        viewModelScope.launch {
            _previewState.value = ReklamaPreviewState.Loading
            // The use case runs on IO, and the state is then set back on viewModelScope's main
            // dispatcher.
            val result = withContext(Dispatchers.IO) {
                getReklamaPreviewUseCase(campaignId)
            }
            // A SUCCESS result with null data still becomes Error. Any status other than SUCCESS
            // or FAILURE gets the generic message.
            _previewState.value = when (result.status) {
                ResultModel.Status.SUCCESS -> {
                    val ad = result.data
                    if (ad != null) ReklamaPreviewState.Success(ad)
                    else ReklamaPreviewState.Error("Нет контента для предпросмотра")
                }
                ResultModel.Status.FAILURE ->
                    ReklamaPreviewState.Error(result.message ?: "Ошибка загрузки")
                else -> ReklamaPreviewState.Error("Ошибка загрузки")
            }
        }
    }
}

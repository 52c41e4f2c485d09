/*
 * Fetches the player translations for a token and exposes them as Compose state. loadTranslations
 * picks one of three repository queries from the token's prefix and collects the returned flow in
 * viewModelScope. It publishes only successful, non-empty results, and reads of translations go
 * through mutableStateOf, so composables that read them recompose when the list changes.
 */
package com.example.tvpresentation.screen.player

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.PlayerTranslation
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository
import kotlinx.coroutines.launch

class TvPlayerViewModel(
    private val apiRepository: ApiRepository,
) : ViewModel() {

    private val _translations = mutableStateOf<List<PlayerTranslation>>(emptyList())
    val translations: List<PlayerTranslation> get() = _translations.value

    fun loadTranslations(decodedToken: String) {
        if (decodedToken.isBlank()) return

        viewModelScope.launch {
            // For example, "kp:123" queries by kp with "123" and "imdb:tt1" queries by imdb with
            // "tt1"; any other token is passed whole.
            val flow = when {
                decodedToken.startsWith("kp:") ->
                    apiRepository.getPlayerMetaByKp(decodedToken.removePrefix("kp:"))
                decodedToken.startsWith("imdb:") ->
                    apiRepository.getPlayerMetaByImdb(decodedToken.removePrefix("imdb:"))
                else ->
                    apiRepository.getPlayerMeta(decodedToken)
            }
            flow.collect { result ->
                val meta = result.data
                // Any other status, a null payload or an empty list leaves the previous value, so
                // a later failed emission never clears translations already shown.
                if (result.status == ResultModel.Status.SUCCESS &&
                    meta != null && meta.translations.isNotEmpty()) {
                    _translations.value = meta.translations
                }
            }
        }
    }
}

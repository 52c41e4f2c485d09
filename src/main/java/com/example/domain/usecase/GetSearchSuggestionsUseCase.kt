package com.example.domain.usecase

import com.example.domain.repository.ApiRepository

/** Автодополнение: возвращает список строк-подсказок для поля поиска. */
class GetSearchSuggestionsUseCase(
    private val repo: ApiRepository
) {
    /**
     * The field and query strings go to the repository unchanged.
     */
    suspend operator fun invoke(field: String, query: String): List<String> {
        return repo.getSearchSuggestions(field, query)
    }
}

package com.example.phonepresentation.screen.main.pages.home

import com.example.domain.model.MovieModel

// Блок 4А: Проверщик категории. Проверяет, есть ли выбранная категория в списке категорий фильма. Возвращает true/false.
private class CategoryMatchPredicate(
    private val filterCategoryId: Int?
) {
    /**
     * Returns true only when the movie's category list holds filterCategoryId.
     */
    suspend operator fun invoke(movie: MovieModel): Boolean =
        // Проверяем, содержит ли массив категорий выбранную категорию
        movie.category.contains(filterCategoryId)
}

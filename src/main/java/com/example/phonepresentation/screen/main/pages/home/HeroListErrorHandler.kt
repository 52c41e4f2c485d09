package com.example.phonepresentation.screen.main.pages.home

import androidx.paging.PagingData
import com.example.domain.model.MovieModel
import kotlinx.coroutines.flow.FlowCollector

// Блок 4С: Обработчик ошибки. Если при загрузке hero-фильмов возникла ошибка — очищаем список (пустые данные). Это "запасной план".
private class HeroListErrorHandler(
    private val viewModel: HomePageViewModel
) {
    /**
     * On any error the hero section gets empty paging data, and the previous pages are dropped.
     */
    suspend operator fun invoke(
        collector: FlowCollector<PagingData<MovieModel>>,
        error: Throwable
    ) {
        viewModel._heroListMovies.value = PagingData.empty()
    }
}

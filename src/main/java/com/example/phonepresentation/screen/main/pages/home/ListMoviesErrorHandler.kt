package com.example.phonepresentation.screen.main.pages.home

import androidx.paging.PagingData
import com.example.domain.model.MovieModel
import kotlinx.coroutines.flow.FlowCollector

// Блок 3С: Обработчик ошибки. Если при загрузке произошла ошибка — очищаем список фильмов (показываем пустоту). Это как "запасной план".
private class ListMoviesErrorHandler(
    private val viewModel: HomePageViewModel
) {
    /**
     * On any error the movie list gets empty paging data, and the previous pages are dropped.
     */
    suspend operator fun invoke(
        collector: FlowCollector<PagingData<MovieModel>>,
        error: Throwable
    ) {
        viewModel._listMovies.value = PagingData.empty()
    }
}

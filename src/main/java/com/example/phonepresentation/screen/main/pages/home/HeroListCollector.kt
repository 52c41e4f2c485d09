package com.example.phonepresentation.screen.main.pages.home

import androidx.paging.PagingData
import com.example.domain.model.MovieModel
import kotlinx.coroutines.flow.FlowCollector

// Блок 4Б: Получатель данных. Сохраняет полученные hero-фильмы в своё основное состояние _heroListMovies. Это просто "принесли и положили".
private class HeroListCollector(
    private val viewModel: HomePageViewModel
) : FlowCollector<PagingData<MovieModel>> {
    /**
     * Each emission replaces the whole value of _heroListMovies, and pages are not merged here.
     */
    override suspend fun emit(value: PagingData<MovieModel>) {
        viewModel._heroListMovies.value = value
    }
}

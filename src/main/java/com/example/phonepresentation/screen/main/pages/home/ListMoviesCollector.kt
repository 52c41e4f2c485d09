package com.example.phonepresentation.screen.main.pages.home

import androidx.paging.PagingData
import com.example.domain.model.MovieModel
import kotlinx.coroutines.flow.FlowCollector

// Блок 3Б: Получатель данных. Просто сохраняет полученную часть списка в своё основное состояние _listMovies. Это как "положить принесённые игрушки в коробку".
private class ListMoviesCollector(
    private val viewModel: HomePageViewModel
) : FlowCollector<PagingData<MovieModel>> {
    /**
     * Each emission replaces the whole value of _listMovies, and pages are not merged here.
     */
    override suspend fun emit(value: PagingData<MovieModel>) {
        viewModel._listMovies.value = value
    }
}

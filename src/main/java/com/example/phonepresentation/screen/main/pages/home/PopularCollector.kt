/*
 * Copies each PagingData emitted by the popular flow into the view model's _popular holder.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.paging.PagingData
import com.example.domain.model.MovieModel
import kotlinx.coroutines.flow.FlowCollector

class PopularCollector(private val viewModel: HomePageViewModel) : FlowCollector<PagingData<MovieModel>> {
    override suspend fun emit(value: PagingData<MovieModel>) {
        // The latest value replaces the previous one.
        viewModel._popular.value = value
    }
}

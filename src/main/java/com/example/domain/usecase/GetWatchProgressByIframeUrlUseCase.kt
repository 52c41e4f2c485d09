package com.example.domain.usecase

import com.example.domain.model.WatchProgress
import com.example.domain.repository.ApiRepository

class GetWatchProgressByIframeUrlUseCase(
        private val apiRepository: ApiRepository
) {
    /**
     * A null iframeUrl is passed through; the repository decides what comes back.
     */
    operator fun invoke(iframeUrl: String?): WatchProgress {
        return apiRepository.getWatchProgressByIframeUrl(iframeUrl)
    }
}

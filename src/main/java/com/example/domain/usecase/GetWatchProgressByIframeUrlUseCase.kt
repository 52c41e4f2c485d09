package com.example.domain.usecase

import com.example.domain.model.WatchProgress
import com.example.domain.repository.ApiRepository

class GetWatchProgressByIframeUrlUseCase(
        private val apiRepository: ApiRepository
) {
    /**
     * A null iframeUrl gives null without asking the repository.
     */
    operator fun invoke(iframeUrl: String?): WatchProgress? {
        return apiRepository.getWatchProgressByIframeUrl(iframeUrl ?: return null)
    }
}

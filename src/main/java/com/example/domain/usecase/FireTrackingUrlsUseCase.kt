/*
 * Hands a list of tracking URLs to ReklamaRepository and suspends until that call finishes; it
 * returns nothing.
 */
package com.example.domain.usecase

import com.example.domain.repository.ReklamaRepository

class FireTrackingUrlsUseCase(private val reklamaRepository: ReklamaRepository) {
    suspend operator fun invoke(urls: List<String>) {
        reklamaRepository.fireTrackingUrls(urls)
    }
}

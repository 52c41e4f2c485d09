/*
 * Forwards a preview request for one campaignId to ReklamaRepository and returns its ResultModel
 * of ReklamaAd unchanged.
 */
package com.example.domain.usecase

import com.example.domain.model.ReklamaAd
import com.example.domain.model.ResultModel
import com.example.domain.repository.ReklamaRepository

class GetReklamaPreviewUseCase(
    private val reklamaRepository: ReklamaRepository
) {
    suspend operator fun invoke(campaignId: Int): ResultModel<ReklamaAd> {
        return reklamaRepository.getReklamaPreview(campaignId)
    }
}

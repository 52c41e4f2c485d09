/*
 * Forwards a stats query to ReklamaRepository, returning per-campaign stats paired with a summary
 * that may be null.
 */
package com.example.domain.usecase

import com.example.domain.model.ReklamaCampaignStats
import com.example.domain.model.ReklamaStatsSummary
import com.example.domain.model.ResultModel
import com.example.domain.repository.ReklamaRepository

class GetReklamaStatsUseCase(
    private val reklamaRepository: ReklamaRepository
) {
    /**
     * Both filters default to null and are forwarded unchanged.
     */
    suspend operator fun invoke(
        campaignId: Int? = null,
        period: String? = null
    ): ResultModel<Pair<List<ReklamaCampaignStats>, ReklamaStatsSummary?>> {
        return reklamaRepository.getReklamaStats(campaignId, period)
    }
}

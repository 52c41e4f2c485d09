/*
 * Forwards a campaign-list request to ReklamaRepository and returns its result unchanged.
 */
package com.example.domain.usecase

import com.example.domain.model.ReklamaCampaign
import com.example.domain.model.ResultModel
import com.example.domain.repository.ReklamaRepository

class GetReklamaCampaignsUseCase(
    private val reklamaRepository: ReklamaRepository
) {
    /**
     * A bare call asks for campaigns with archived set to false.
     */
    suspend operator fun invoke(archived: Boolean = false): ResultModel<List<ReklamaCampaign>> {
        return reklamaRepository.getReklamaCampaigns(archived)
    }
}

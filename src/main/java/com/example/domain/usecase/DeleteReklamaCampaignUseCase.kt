/*
 * Deletes a Reklama campaign by its Int id through ReklamaRepository, suspending until the
 * repository returns a Boolean result.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ReklamaRepository

class DeleteReklamaCampaignUseCase(private val reklamaRepository: ReklamaRepository) {
    suspend operator fun invoke(id: Int): ResultModel<Boolean> {
        return reklamaRepository.deleteReklamaCampaign(id)
    }
}

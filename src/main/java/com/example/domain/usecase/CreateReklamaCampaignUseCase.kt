/*
 * Creates a Reklama campaign by forwarding every field to ReklamaRepository in declared order,
 * suspending until it returns a ResultModel holding an Int and String pair.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ReklamaRepository

class CreateReklamaCampaignUseCase(private val reklamaRepository: ReklamaRepository) {
    /**
     * A call with only a name sends type "video", a skip of 15 seconds, weight 1, target "all",
     * and a null video URL and dates.
     */
    suspend operator fun invoke(
        name: String,
        type: String = "video",
        skipAfterSec: Int = 15,
        videoUrl: String? = null,
        weight: Int = 1,
        targetType: String = "all",
        startDate: String? = null,
        endDate: String? = null
    ): ResultModel<Pair<Int, String>> {
        return reklamaRepository.createReklamaCampaign(
            name, type, skipAfterSec, videoUrl, weight, targetType, startDate, endDate
        )
    }
}

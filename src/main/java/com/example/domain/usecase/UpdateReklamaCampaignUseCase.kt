/*
 * Updates a reklama campaign chosen by id, passing every field by name to the repository and
 * returning its ResultModel unchanged.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ReklamaRepository

class UpdateReklamaCampaignUseCase(
    private val reklamaRepository: ReklamaRepository,
) {
    /**
     * Every field except id defaults to null, so callers name only the fields they want to change.
     * For example, invoke(5, active = 0) sends id 5 and active 0, and all other fields go as null.
     * The repository decides how it treats those nulls.
     */
    suspend operator fun invoke(
        id: Int,
        name: String? = null,
        type: String? = null,
        skipAfterSec: Int? = null,
        active: Int? = null,
        archived: Int? = null,
        videoUrl: String? = null,
        weight: Int? = null,
        targetType: String? = null,
        startDate: String? = null,
        endDate: String? = null,
    ): ResultModel<Boolean> =
        reklamaRepository.updateReklamaCampaign(
            id = id,
            name = name,
            type = type,
            skipAfterSec = skipAfterSec,
            active = active,
            archived = archived,
            videoUrl = videoUrl,
            weight = weight,
            targetType = targetType,
            startDate = startDate,
            endDate = endDate,
        )
}

/*
 * Uploads a file's bytes for an ad campaign through the reklama repository and returns its
 * ResultModel unchanged.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ReklamaRepository

class UploadReklamaFileUseCase(
    private val reklamaRepository: ReklamaRepository,
) {
    /**
     * The whole file sits in memory as one ByteArray and is passed on with its type and name in
     * the same order.
     */
    suspend operator fun invoke(
        campaignId: Int,
        fileType: String,
        fileBytes: ByteArray,
        fileName: String,
    ): ResultModel<Boolean> =
        reklamaRepository.uploadReklamaFile(campaignId, fileType, fileBytes, fileName)
}

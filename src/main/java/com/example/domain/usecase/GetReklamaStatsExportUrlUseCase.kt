/*
 * Returns the export URL built by the repository without suspending; a null period is passed
 * through as is.
 */
package com.example.domain.usecase

import com.example.domain.repository.ReklamaRepository

class GetReklamaStatsExportUrlUseCase(
    private val reklamaRepository: ReklamaRepository
) {
    operator fun invoke(period: String? = null): String {
        return reklamaRepository.getStatsExportUrl(period)
    }
}

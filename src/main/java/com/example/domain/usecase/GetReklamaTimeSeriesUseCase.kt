/*
 * Forwards a time-series query to ReklamaRepository and returns its list of points unchanged.
 */
package com.example.domain.usecase

import com.example.domain.model.ReklamaTimeSeriesPoint
import com.example.domain.model.ResultModel
import com.example.domain.repository.ReklamaRepository

class GetReklamaTimeSeriesUseCase(
    private val reklamaRepository: ReklamaRepository
) {
    /**
     * A bare call requests period "week" at "day" granularity with campaignId null.
     */
    suspend operator fun invoke(
        campaignId: Int? = null,
        period: String = "week",
        granularity: String = "day"
    ): ResultModel<List<ReklamaTimeSeriesPoint>> {
        return reklamaRepository.getReklamaTimeSeries(campaignId, period, granularity)
    }
}

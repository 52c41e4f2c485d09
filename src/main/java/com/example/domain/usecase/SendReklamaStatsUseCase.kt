/*
 * Sends stats for an ad campaign through the reklama repository and adds the device type from the
 * resolver, so callers never pass it themselves.
 */
package com.example.domain.usecase

import com.example.domain.provider.ReklamaApiDeviceTypeResolver
import com.example.domain.repository.ReklamaRepository

class SendReklamaStatsUseCase(
    private val reklamaRepository: ReklamaRepository,
    private val reklamaApiDeviceTypeResolver: ReklamaApiDeviceTypeResolver,
) {
    /**
     * The defaults describe a plain view event: watched and skipped seconds are null and completed
     * is 0.
     */
    suspend operator fun invoke(
        campaignId: Int,
        event: String = "view",
        watchedSec: Int? = null,
        skippedSec: Int? = null,
        completed: Int = 0,
    ) {
        // forApi() is called again on each invocation and is never cached, so the device type
        // always matches the resolver's answer at send time.
        reklamaRepository.sendReklamaStats(
            campaignId = campaignId,
            event = event,
            watchedSec = watchedSec,
            skippedSec = skippedSec,
            completed = completed,
            deviceType = reklamaApiDeviceTypeResolver.forApi(),
        )
    }
}

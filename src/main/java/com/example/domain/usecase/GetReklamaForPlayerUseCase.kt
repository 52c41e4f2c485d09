/*
 * Gates the player ad request on locally cached user data, then queries ReklamaRepository with the
 * resolved device type and cached user id.
 */
package com.example.domain.usecase

import com.example.domain.model.ReklamaAd
import com.example.domain.model.ResultModel
import com.example.domain.provider.ReklamaApiDeviceTypeResolver
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.repository.ReklamaRepository

/**
 * Баннеры Reklama для плеера.
 * device_type берётся из [ReklamaApiDeviceTypeResolver].
 * Реклама не показывается admin/vip (группы 1 и 6), если для них не включён показ рекламы.
 */
class GetReklamaForPlayerUseCase(
    private val reklamaRepository: ReklamaRepository,
    private val localStorageRepository: LocalStorageRepository,
    private val reklamaApiDeviceTypeResolver: ReklamaApiDeviceTypeResolver
) {
    suspend operator fun invoke(): ResultModel<List<ReklamaAd>> {
        val groupId = localStorageRepository.getCachedUserGroup()
        // Groups 1 and 6 with the flag off return an empty success without calling the repository;
        // e.g. group 6 with flag false gives an empty list.
        if ((groupId == 1 || groupId == 6) && !localStorageRepository.getShowAdsForAdminVip()) {
            return ResultModel.success(emptyList())
        }
        // A missing cached id is sent as 0L.
        val userId = localStorageRepository.getCachedUserId() ?: 0L
        return reklamaRepository.getReklamaForPlayer(reklamaApiDeviceTypeResolver.forApi(), userId)
    }
}

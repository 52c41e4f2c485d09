/*
 * Loads player metadata for tokenMovie, returning the repository's flow of PlayerMetaModel wrapped
 * in ResultModel without changes.
 */
package com.example.domain.usecase

import com.example.domain.model.PlayerMetaModel
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository

import kotlinx.coroutines.flow.Flow

class GetPlayerMetaUseCase(private val apiRepository: ApiRepository) {
    operator fun invoke(tokenMovie: String): Flow<ResultModel<PlayerMetaModel>> {
        return apiRepository.getPlayerMeta(tokenMovie)
    }
}

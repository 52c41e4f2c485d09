/*
 * Reads the device type from local storage synchronously and returns the DeviceType value the
 * repository gives back.
 */
package com.example.domain.usecase

import com.example.domain.model.DeviceType
import com.example.domain.repository.LocalStorageRepository

class GetDeviceTypeUseCase(private val localStorageRepository: LocalStorageRepository) {
    operator fun invoke(): DeviceType {
        return localStorageRepository.getDeviceType()
    }
}

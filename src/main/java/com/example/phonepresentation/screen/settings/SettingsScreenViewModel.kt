/*
 * Holds the settings screen state and forwards its actions to domain use cases and local storage.
 * Login status is a ResultModel flow that starts as none and is filled by checkAuth, which runs as
 * soon as the view model is created. The grid column count is read from local storage at
 * construction, and setGridColumns writes it back to storage, to the flow and to
 * PhoneGridSettings. The device type is read once at construction, while logout, device switching
 * and the app version are plain pass-throughs.
 */
package com.example.phonepresentation.screen.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.DeviceType
import com.example.domain.model.ResultModel
import com.example.domain.provider.AppVersionProvider
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.CheckLoginUseCase
import com.example.domain.usecase.GetDeviceTypeUseCase
import com.example.domain.usecase.LogoutUserUseCase
import com.example.domain.usecase.SetDeviceTypeUseCase
import com.example.phonepresentation.PhoneGridSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class SettingsScreenViewModel(
    private val getDeviceTypeUseCase: GetDeviceTypeUseCase,
    private val setDeviceTypeUseCase: SetDeviceTypeUseCase,
    private val checkLoginUseCase: CheckLoginUseCase,
    private val logoutUserUseCase: LogoutUserUseCase,
    private val localStorageRepository: LocalStorageRepository,
    private val appVersionProvider: AppVersionProvider,
) : ViewModel() {

    /**
     * Stays ResultModel.none() until the first login check emits; only checkAuth writes to it.
     */
    private val _authState: MutableStateFlow<ResultModel<Boolean>> = MutableStateFlow(ResultModel.none())
    val authState: StateFlow<ResultModel<Boolean>> = _authState
    /**
     * Cached at construction, so a later setDevice call does not change what getDeviceType
     * returns.
     */
    private val deviceType: DeviceType = getDeviceTypeUseCase.invoke()

    /**
     * Seeded from storage, so the flow's first value is the stored column count rather than a
     * default.
     */
    private val _gridColumns = MutableStateFlow(localStorageRepository.getGridColumns())
    val gridColumns: StateFlow<Int> = _gridColumns

    init{
        checkAuth()
    }

    fun checkAuth() {
        // flowOn moves only the upstream use case to IO, while collect runs in viewModelScope.
        viewModelScope.launch {
            checkLoginUseCase()
                .flowOn(Dispatchers.IO)
                .catch {
                    // Any exception from the login flow becomes a single failure with a fixed
                    // message, and the flow then completes.
                    _authState.value =
                        ResultModel.failure("Непредвиденная ошибка.")
                }
                .collect {
                    _authState.value = it
                }
        }
    }

    fun logoutUser(reCheck: () -> Unit) {
        logoutUserUseCase()
        // Runs after logout returns, so a callback such as checkAuth sees the logged-out state.
        reCheck()
    }

    fun setDevice() {
        // Always stores TV, whatever the current type is.
        setDeviceTypeUseCase(DeviceType.TV)
    }

    fun getDeviceType(): DeviceType {
        return deviceType
    }

    fun setGridColumns(columns: Int) {
        // Storage, the flow and PhoneGridSettings are updated in that order so all three hold the
        // same count; columns is not range-checked.
        localStorageRepository.setGridColumns(columns)
        _gridColumns.value = columns
        PhoneGridSettings.update(columns)
    }

    fun getAppVersion(): String = appVersionProvider.getVersion()

}

/*
 * Backs a settings page by exposing login state, device type and grid column count, and by
 * offering actions to log out, set the device type and change the column count. Login state starts
 * as ResultModel.none() and is filled by checkAuth, which runs once on construction and can be run
 * again later. The grid column count is read from localStorageRepository once, when the view model
 * is created. After that, setGridColumns updates storage, the exposed flow and GridSettings
 * together so that all three hold the same value.
 */
package com.example.tvpresentation.screen.main.pages.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.DeviceType
import com.example.domain.model.ResultModel
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.CheckLoginUseCase
import com.example.domain.usecase.GetDeviceTypeUseCase
import com.example.domain.usecase.LogoutUserUseCase
import com.example.domain.usecase.SetDeviceTypeUseCase
import com.example.tvpresentation.GridSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class SettingsPageViewModel(
    private val getDeviceTypeUseCase: GetDeviceTypeUseCase,
    private val setDeviceTypeUseCase: SetDeviceTypeUseCase,
    private val checkLoginUseCase: CheckLoginUseCase,
    private val logoutUserUseCase: LogoutUserUseCase,
    private val localStorageRepository: LocalStorageRepository
) : ViewModel() {
    private val _authState = MutableStateFlow<ResultModel<Boolean>>(ResultModel.none())
    val authState: StateFlow<ResultModel<Boolean>> = _authState

    /**
     * Evaluated once at construction and never refreshed by this class.
     */
    val deviceType = getDeviceTypeUseCase()

    private val _gridColumns = MutableStateFlow(localStorageRepository.getGridColumns())
    val gridColumns: StateFlow<Int> = _gridColumns

    init {
        checkAuth()
    }

    fun checkAuth() {
        viewModelScope.launch {
            // Runs the login check on the IO dispatcher. Each emitted result overwrites authState.
            // An exception replaces it with a failure carrying a fixed message, and collection
            // then stops.
            checkLoginUseCase().flowOn(Dispatchers.IO).catch {
                _authState.value = ResultModel.failure("Непредвиденная ошибка.")
            }.collect { result ->
                _authState.value = result
            }
        }
    }

    /**
     * reCheck runs only after logoutUserUseCase returns, so the caller can query login state again
     * once logout has been issued.
     */
    fun logoutUser(reCheck: () -> Unit) {
        logoutUserUseCase()
        reCheck()
    }

    fun setDevice() {
        // Always writes PHONE, whatever the current device type is.
        setDeviceTypeUseCase(DeviceType.PHONE)
    }

    fun setGridColumns(columns: Int) {
        // Storage is written before the in-memory values, so a new view model created later starts
        // from this count.
        localStorageRepository.setGridColumns(columns)
        _gridColumns.value = columns
        GridSettings.update(columns)
    }
}

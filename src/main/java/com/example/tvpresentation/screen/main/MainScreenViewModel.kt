/*
 * Exposes the user's login status as a StateFlow of ResultModel<Boolean>. It starts at none and
 * takes each value emitted by the login-check flow, which runs on the IO dispatcher. Creating the
 * view model starts a check at once. Logging out runs the logout use case and then checks again,
 * so observers see the change through the same flow.
 */
package com.example.tvpresentation.screen.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.ResultModel
import com.example.domain.usecase.CheckLoginUseCase
import com.example.domain.usecase.LogoutUserUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val checkLoginUseCase: CheckLoginUseCase,
    private val logoutUserUseCase: LogoutUserUseCase
) : ViewModel() {

    /**
     * Holds none until the first emission or failure arrives.
     */
    private val _authState = MutableStateFlow<ResultModel<Boolean>>(ResultModel.none())
    val authState: StateFlow<ResultModel<Boolean>> = _authState

    init {
        checkAuth()
    }

    fun checkAuth() {
        viewModelScope.launch {
            checkLoginUseCase()
                .flowOn(Dispatchers.IO)
                .catch {
                    // An upstream exception becomes this failure state, and collection for that
                    // check stops.
                    _authState.value = ResultModel.failure("Непредвиденная ошибка.")
                }
                .collect{ result ->
                    _authState.value = result
                }
        }
    }

    fun logout() {
        viewModelScope.launch {
            logoutUserUseCase()
            // Runs only after the logout call returns, so the new check reads the state left by
            // logout.
            checkAuth()
        }
    }
}

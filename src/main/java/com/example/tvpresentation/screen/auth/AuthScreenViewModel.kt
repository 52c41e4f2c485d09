/*
 * Holds the login and registration form state and runs either request. The text fields are Compose
 * state that can only be changed through the update methods. login() and register() read the
 * current field values, collect the matching use-case flow, and publish each emitted ResultModel
 * into their own StateFlow, which starts at none(). An exception in the flow turns into a failure
 * result instead of being thrown.
 */
package com.example.tvpresentation.screen.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.ResultModel
import com.example.domain.model.UserModel
import com.example.domain.usecase.LoginUserUseCase
import com.example.domain.usecase.RegisterUserUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class AuthScreenViewModel(
    private val loginUserUseCase: LoginUserUseCase,
    private val registerUserUseCase: RegisterUserUseCase,
) : ViewModel() {

    var isRegisterPage by mutableStateOf(false)
        private set

    private val _loginResult: MutableStateFlow<ResultModel<UserModel>> =
        MutableStateFlow(ResultModel.none())
    val loginResult: StateFlow<ResultModel<UserModel>> get() = _loginResult.asStateFlow()

    private val _registerResult: MutableStateFlow<ResultModel<UserModel>> =
        MutableStateFlow(ResultModel.none())
    val registerResult: StateFlow<ResultModel<UserModel>> get() = _registerResult.asStateFlow()

    var name by mutableStateOf("")
        private set

    var password by mutableStateOf("")
        private set

    var email by mutableStateOf("")
        private set


    fun updateName(newName: String) {
        name = newName
    }

    fun updatePassword(newPassword: String) {
        password = newPassword
    }

    fun updateEmail(newEmail: String) {
        email = newEmail
    }

    fun changeRegisterPage() {
        isRegisterPage = !isRegisterPage
    }

    fun register() {
        // Collection runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        // Each call starts a new collection and does not cancel earlier ones.
        viewModelScope.launch {
            registerUserUseCase.invoke(name, password, email)
                .flowOn(Dispatchers.IO)
                .catch {
                    _registerResult.value = ResultModel.failure("Непредвиденная ошибка.")
                }
                .collect { response: ResultModel<UserModel> ->
                    _registerResult.value = response
                }
        }
    }

    fun login() {
        viewModelScope.launch {
            // Only name and password are sent; email is not used for login. flowOn moves the
            // use-case work to IO, while the state writes stay on the scope's main dispatcher.
            loginUserUseCase.invoke(name, password)
                .flowOn(Dispatchers.IO)
                .catch {
                    _loginResult.value = ResultModel.failure("Непредвиденная ошибка.")
                }
                .collect { response: ResultModel<UserModel> ->
                    _loginResult.value = response
                }
        }
    }

}

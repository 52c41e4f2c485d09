/*
 * Holds the state of a login and registration screen. Form text and the register-form flag are
 * Compose snapshot state, while request outcomes are StateFlows that start at ResultModel.none().
 * The UI writes fields through the update methods, then calls login or register. Each runs its use
 * case flow on the IO dispatcher inside viewModelScope and copies every emitted result into the
 * matching flow.
 */
package com.example.phonepresentation.screen.auth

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
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn

class AuthScreenViewModel(
    private val loginUserUseCase: LoginUserUseCase,
    private val registerUserUseCase: RegisterUserUseCase
): ViewModel() {

    /**
     * Snapshot state lets Compose recompose when this changes; it starts false, so the login form
     * shows first.
     */
    private var _isRegisterPage by mutableStateOf(false)
    val isRegisterPage: Boolean get() = _isRegisterPage

    private val _loginResult = MutableStateFlow<ResultModel<UserModel>>(ResultModel.none())
    private val _registerResult = MutableStateFlow<ResultModel<UserModel>>(ResultModel.none())

    val loginResult: StateFlow<ResultModel<UserModel>> get() = _loginResult.asStateFlow()
    val registerResult: StateFlow<ResultModel<UserModel>> get() = _registerResult.asStateFlow()

    private var _name by mutableStateOf("")
    private var _password by mutableStateOf("")
    private var _email by mutableStateOf("")
    val name: String get() = _name
    val password: String get() = _password
    val email: String get() = _email

    fun updateName(newName: String) { _name = newName }
    fun updatePassword(newPassword: String) { _password = newPassword }
    fun updateEmail(newEmail: String) { _email = newEmail }

    /**
     * Toggles, whereas showRegisterForm sets the value outright, so calling it twice with false
     * still leaves false.
     */
    fun changeRegisterPage() { _isRegisterPage = !_isRegisterPage }
    fun showRegisterForm(show: Boolean) { _isRegisterPage = show }

    /**
     * Each call starts a new collection, so repeated calls run side by side and whichever emits
     * last sets the result.
     */
    fun register() {
        viewModelScope.launch {
            registerUserUseCase(_name, _password, _email)
                .flowOn(Dispatchers.IO)
                .catch {
                    // catch sits below flowOn, so it catches upstream use-case errors thrown on IO
                    // and turns them into one fixed failure message; errors inside collect are not
                    // caught.
                    _registerResult.value = ResultModel.failure("Непредвиденная ошибка.")
                }
                .collect { _registerResult.value = it }
        }
    }

    /**
     * Sends only name and password; email is ignored here.
     */
    fun login() {
        viewModelScope.launch {
            loginUserUseCase(_name, _password)
                .flowOn(Dispatchers.IO)
                .catch {
                    _loginResult.value = ResultModel.failure("Непредвиденная ошибка.")
                }
                .collect { _loginResult.value = it }
        }
    }

}

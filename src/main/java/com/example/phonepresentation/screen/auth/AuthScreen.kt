/*
 * Renders a login or registration form for an AuthScreenViewModel that holds the nickname,
 * password and email text and both request results. Each keystroke goes through the view model's
 * update calls, and the fields display the values it holds. The login and register results are
 * flows collected as Compose state; a SUCCESS with non-null data in either one calls
 * onSuccessAuth. The view model's isRegisterPage flag switches the layout: registration adds an
 * email field and swaps the submit and toggle buttons. Only the password-visibility flag is kept
 * locally.
 */
package com.example.phonepresentation.screen.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.ResultModel
import com.example.phonepresentation.palette
import org.koin.androidx.compose.koinViewModel

private const val YEAR_DASH = "—"

/**
 * One shape is shared by clip, border and the text field shape, so the clipped background, the
 * 1.dp outline and the field container all follow the same 12.dp corners; changing it here keeps
 * every chip and field consistent.
 */
private val AuthChipShape = RoundedCornerShape(12.dp)

@Composable
fun AuthScreen(
    initialRegister: Boolean = false,
    onSuccessAuth: () -> Unit,
    vm: AuthScreenViewModel = koinViewModel(),
) {
    // Keyed on initialRegister, this runs on first composition and again only when the argument
    // changes. It only ever switches the form to registration: passing false leaves whatever page
    // the view model already holds rather than forcing the login page.
    LaunchedEffect(initialRegister) {
        if (initialRegister) {
            vm.showRegisterForm(true)
        }
    }

    // Read straight from the view model on every composition; login() and register() take no
    // arguments, so the view model submits these same held values rather than anything passed from
    // this screen.
    val nickName = vm.name
    val password = vm.password
    val email = vm.email
    // Every new emission from either result flow recomposes the screen, which drives the error
    // banners, the LOADING-disabled buttons and the success effects below.
    val loginState by vm.loginResult.collectAsState()
    val registerState by vm.registerResult.collectAsState()
    // Starts false, so the password is masked until the trailing icon is tapped; remember keeps it
    // across recompositions but not across configuration changes or leaving the composition.
    var isVisibleState by remember {
        mutableStateOf(false)
    }
    // Restarts whenever loginState changes to an unequal value. Navigation happens only for
    // SUCCESS with non-null data, so a SUCCESS carrying null data leaves the user on this screen.
    // If the screen enters composition while the state is already such a SUCCESS, the callback
    // fires at once.
    LaunchedEffect(loginState) {
        if (loginState.status == ResultModel.Status.SUCCESS && loginState.data != null) {
            onSuccessAuth()
        }
    }
    // Mirrors the login effect for registration, so a successful register leaves through the same
    // onSuccessAuth callback and needs no separate login step.
    LaunchedEffect(registerState) {
        if (registerState.status == ResultModel.Status.SUCCESS && registerState.data != null) {
            onSuccessAuth()
        }
    }
    // Decides which of the two layouts below is built; toggling it keeps the typed nickname and
    // password because they live in the view model.
    val isRegisterPage = vm.isRegisterPage

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (!isRegisterPage) {
                Text("Войдите в аккаунт", color = palette.textPrimary, fontWeight = FontWeight.Bold)
            } else {
                Text("Зарегистрируйтесь", color = palette.textPrimary, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(20.dp))

            // The login and register errors are independent, so both banners can be visible
            // together, for example after a failed login followed by a switch to registration; a
            // FAILURE with a null message falls back to the generic text.
            if (loginState.status == ResultModel.Status.FAILURE) {
                Text(
                    text = loginState.message ?: "Непредвиденная ошибка.",
                    color = Color.Red,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(20.dp))
            }
            if (registerState.status == ResultModel.Status.FAILURE) {
                Text(
                    text = registerState.message ?: "Непредвиденная ошибка.",
                    color = Color.Red,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(20.dp))
            }

            // The nickname field is shown in both modes, so the same held name serves as the login
            // identifier and the registration name.
            OutlinedTextField(
                value = nickName,
                onValueChange = {
                    vm.updateName(it)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AuthChipShape)
                    .border(1.dp, palette.chipBorder, AuthChipShape),
                label = { Text("Никнейм") },
                singleLine = true,
                shape = AuthChipShape,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = palette.chipBg,
                    unfocusedContainerColor = palette.chipBg,
                    cursorColor = palette.chipBorder,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    focusedTrailingIconColor = Color.White,
                    unfocusedTrailingIconColor = Color.White,
                    focusedLabelColor = palette.chipBorder,
                    unfocusedLabelColor = palette.textSecondary,
                ),
            )

            Spacer(modifier = Modifier.height(20.dp))

            // The email field exists only on the registration page; whatever was typed stays in
            // the view model while the login page is shown.
            if (isRegisterPage) {
                OutlinedTextField(
                    value = email,
                    onValueChange = {
                        vm.updateEmail(it)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AuthChipShape)
                        .border(1.dp, palette.chipBorder, AuthChipShape),
                    label = { Text(text = "Email") },
                    singleLine = true,
                    shape = AuthChipShape,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = palette.chipBg,
                        unfocusedContainerColor = palette.chipBg,
                        cursorColor = palette.chipBorder,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        focusedLabelColor = palette.chipBorder,
                        unfocusedLabelColor = palette.textSecondary,
                    ),
                )

                Spacer(modifier = Modifier.height(20.dp))
            }

            // While isVisibleState is false, PasswordVisualTransformation masks the characters;
            // the password keyboard type applies in both states.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    vm.updatePassword(it)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AuthChipShape)
                    .border(1.dp, palette.chipBorder, AuthChipShape),
                label = { Text("Пароль") },
                trailingIcon = {
                    IconButton(onClick = { isVisibleState = !isVisibleState }) {
                        // The icon reflects the current state: filled lock while the text is
                        // masked, outlined lock once it is revealed; tapping flips isVisibleState,
                        // which also swaps the visual transformation.
                        val image = if (!isVisibleState) Icons.Filled.Lock else Icons.Outlined.Lock
                        Icon(imageVector = image, contentDescription = null)
                    }
                },
                visualTransformation = if (!isVisibleState) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = AuthChipShape,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = palette.chipBg,
                    unfocusedContainerColor = palette.chipBg,
                    cursorColor = palette.chipBorder,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    focusedTrailingIconColor = Color.White,
                    unfocusedTrailingIconColor = Color.White,
                    focusedLabelColor = palette.chipBorder,
                    unfocusedLabelColor = palette.textSecondary,
                ),
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Login mode: a submit chip followed by a prompt and a chip that switches to
            // registration.
            if (!isRegisterPage) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AuthChipShape)
                        .background(palette.chipBg, AuthChipShape)
                        .border(1.dp, palette.chipBorder, AuthChipShape)
                        .clickable(
                            enabled = loginState.status != ResultModel.Status.LOADING,
                            onClick = { vm.login() },
                        )
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = "Войти", color = Color.White, fontSize = 14.sp)
                }
                Spacer(modifier = Modifier.height(16.dp))
                Text(text = "Нет аккаунта? Зарегистрируйтесь.", color = palette.textPrimary, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(12.dp))
                // The mode switch has no loading check, so it stays usable while a login request
                // is still running.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AuthChipShape)
                        .background(palette.chipBg, AuthChipShape)
                        .border(1.dp, palette.chipBorder, AuthChipShape)
                        .clickable(onClick = { vm.changeRegisterPage() })
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = "Зарегистрироваться", color = Color.White, fontSize = 14.sp)
                }
            } else {
                // Registration mode: clicks on the submit chip are ignored while registerState is
                // LOADING, which blocks duplicate registration requests in the same way as the
                // login chip.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AuthChipShape)
                        .background(palette.chipBg, AuthChipShape)
                        .border(1.dp, palette.chipBorder, AuthChipShape)
                        .clickable(
                            enabled = registerState.status != ResultModel.Status.LOADING,
                            onClick = { vm.register() },
                        )
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = "Зарегистрироваться", color = Color.White, fontSize = 14.sp)
                }
                Spacer(modifier = Modifier.height(16.dp))
                Text(text = "Уже зарегистрированы?", color = palette.textPrimary, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(12.dp))
                // Calls the same changeRegisterPage as the login layout, so the one view model
                // method both opens and leaves the registration page.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AuthChipShape)
                        .background(palette.chipBg, AuthChipShape)
                        .border(1.dp, palette.chipBorder, AuthChipShape)
                        .clickable(onClick = { vm.changeRegisterPage() })
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = "Войти", color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }
}

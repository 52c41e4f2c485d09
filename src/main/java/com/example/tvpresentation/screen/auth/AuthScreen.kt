/*
 * Draws one centred form that switches between sign-in and sign-up, driven by an
 * AuthScreenViewModel obtained from Koin. The field text, the page flag and two result streams
 * live in the view model. The composable only reads them and sends edits and button presses back
 * through the model's update, login, register and changeRegisterPage methods. Each result is
 * watched in two ways: a FAILURE status shows its message above the fields, and a SUCCESS status
 * with non-null data calls onSuccessAuth. The only state held here is whether the password is
 * shown as plain text.
 */
package com.example.tvpresentation.screen.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.IconButton
import androidx.tv.material3.IconButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.example.domain.model.ResultModel
import com.example.tvpresentation.palette
import org.koin.androidx.compose.koinViewModel

/**
 * Callers must pass onSuccessAuth. The model defaults to a view model resolved by Koin and scoped
 * to the current ViewModelStoreOwner, so the same instance, and its last results, outlive
 * recomposition.
 */
@Composable
fun AuthScreen(
    model: AuthScreenViewModel = koinViewModel(),
    onSuccessAuth: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
        contentAlignment = Alignment.Center
    ) {
        // Field values are read from the model on every recomposition, not copied into local
        // state. Each text field therefore shows exactly what the model returns after its update
        // call, and an edit the model does not store leaves the field unchanged.
        val name = model.name
        val password = model.password
        val email = model.email
        // collectAsState with no initial value starts from the flow's current value, so both
        // results have a status to compare against from the first frame.
        val loginResult = model.loginResult.collectAsState()
        val registerResult = model.registerResult.collectAsState()

        // This uses plain remember, not rememberSaveable, so the show-password choice goes back to
        // hidden after a configuration change or when the screen leaves composition.
        val passwordVisible = remember { mutableStateOf(false) }

        // The effect is keyed on the whole result value, so it reruns only when a new, unequal
        // result arrives. It also runs once on first composition, so a model that already holds a
        // successful login leaves the screen at once.
        LaunchedEffect(loginResult.value) {
            // Both conditions are needed: a SUCCESS with null data is not treated as signed in,
            // and the user stays on the form.
            if (loginResult.value.status == ResultModel.Status.SUCCESS && loginResult.value.data != null) {
                onSuccessAuth()
            }
        }

        // A successful registration calls the same callback as login, so the new account moves on
        // at once with no separate sign-in step.
        LaunchedEffect(registerResult.value) {
            if (registerResult.value.status == ResultModel.Status.SUCCESS && registerResult.value.data != null) {
                onSuccessAuth()
            }
        }

        // The page flag drives the subtitle, the email field and which pair of buttons is drawn.
        // Flipping it through changeRegisterPage does not touch the name or password shown here,
        // since both are read from the model.
        val registerPage = model.isRegisterPage

        // Width is capped at 420dp so the form stays narrow on a wide screen, and the outer Box
        // centres it both ways.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .padding(vertical = 60.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This header is drawn the same way on both pages.
            Text(
                text = "HDSpinTV",
                color = palette.chipAccent,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(8.dp))

            // The subtitle text follows the page flag.
            Text(
                text = if (!registerPage) "Войдите в аккаунт" else "Регистрация",
                color = palette.textSecondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(Modifier.height(24.dp))

            // Error rows sit above the fields, and the two checks are independent. If both results
            // are FAILURE, for example a failed login followed by a failed registration, both
            // messages stack. An error also stays visible after switching pages until the model
            // replaces that result.
            if (loginResult.value.status == ResultModel.Status.FAILURE) {
                // A null message falls back to fixed text, so the error row is never blank.
                val errorMessage = loginResult.value.message ?: "Непредвиденная ошибка."

                Text(
                    text = errorMessage,
                    color = Color(0xFFFF6B6B),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The spacer sits inside the if, so this gap appears only when an error is shown.
                Spacer(Modifier.height(12.dp))
            }

            // This block mirrors the login error block and reads only registerResult.
            if (registerResult.value.status == ResultModel.Status.FAILURE) {
                val errorMessage = registerResult.value.message ?: "Непредвиденная ошибка."

                Text(
                    text = errorMessage,
                    color = Color(0xFFFF6B6B),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Spacer(Modifier.height(12.dp))
            }

            // The name field appears on both pages, unlike the email field.
            OutlinedTextField(
                value = name,
                onValueChange = { model.updateName(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Имя") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = palette.chipBg,
                    unfocusedContainerColor = palette.chipBg,
                    cursorColor = Color.White,
                    focusedIndicatorColor = palette.chipAccent,
                    unfocusedIndicatorColor = palette.chipBorder,
                    focusedLabelColor = Color.White,
                    unfocusedLabelColor = Color.White.copy(alpha = 0.7f)
                )
            )

            Spacer(Modifier.height(12.dp))

            if (registerPage) {
                // The email field is composed only on the register page. Its value still comes
                // from the model, so leaving this page clears nothing here.
                OutlinedTextField(
                    value = email,
                    onValueChange = { model.updateEmail(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = palette.chipBg,
                        unfocusedContainerColor = palette.chipBg,
                        cursorColor = Color.White,
                        focusedIndicatorColor = palette.chipAccent,
                        unfocusedIndicatorColor = palette.chipBorder,
                        focusedLabelColor = Color.White,
                        unfocusedLabelColor = Color.White.copy(alpha = 0.7f)
                    )
                )

                Spacer(Modifier.height(12.dp))
            }

            // The row holds the password field and its visibility toggle side by side.
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the field all the row width left after the spacer and the
                // toggle. Masking depends only on passwordVisible, and the Password keyboard type
                // is set either way.
                OutlinedTextField(
                    value = password,
                    onValueChange = { model.updatePassword(it) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Пароль") },
                    visualTransformation = if (!passwordVisible.value)
                        PasswordVisualTransformation()
                    else
                        VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = palette.chipBg,
                        unfocusedContainerColor = palette.chipBg,
                        cursorColor = Color.White,
                        focusedIndicatorColor = palette.chipAccent,
                        unfocusedIndicatorColor = palette.chipBorder,
                        focusedLabelColor = Color.White,
                        unfocusedLabelColor = Color.White.copy(alpha = 0.7f)
                    )
                )

                Spacer(Modifier.width(8.dp))

                // The toggle flips local state only and makes no view model call, so it never
                // changes what is submitted.
                IconButton(
                    onClick = { passwordVisible.value = !passwordVisible.value },
                    colors = IconButtonDefaults.colors(
                        contentColor = palette.textSecondary
                    )
                ) {
                    // The icon is a filled lock while the password is hidden and an outlined lock
                    // while it is shown, following the transformation above.
                    Icon(
                        imageVector = if (!passwordVisible.value)
                            Icons.Default.Lock
                        else
                            Icons.Outlined.Lock,
                        contentDescription = null
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            // Each page draws one submit button and one page-switch button. The two branches
            // differ only in their texts and in which model method the submit button calls.
            if (!registerPage) {
                // The button is disabled while the login result is LOADING, which blocks repeat
                // presses during a pending request. Any other status enables it again.
                Button(
                    onClick = { model.login() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = loginResult.value.status != ResultModel.Status.LOADING,
                    shape = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = palette.chipBg,
                        contentColor = Color.White,
                        focusedContainerColor = palette.chipBg,
                        focusedContentColor = Color.White
                    ),
                    border = ButtonDefaults.border(
                        border = Border(
                            border = BorderStroke(1.dp, palette.chipBorder),
                            shape = RoundedCornerShape(10.dp)
                        ),
                        focusedBorder = Border(
                            border = BorderStroke(1.5.dp, palette.chipAccent),
                            shape = RoundedCornerShape(10.dp)
                        )
                    )
                ) {
                    Text("Войти")
                }

                Spacer(Modifier.height(16.dp))

                Text(
                    text = "Нет аккаунта?",
                    color = palette.textSecondary,
                    fontSize = 13.sp
                )

                Spacer(Modifier.height(8.dp))

                // The switch button has no enabled guard, so the page can change while a request
                // is still loading. A result that arrives later still drives the effects and error
                // rows above.
                Button(
                    onClick = { model.changeRegisterPage() },
                    shape = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = palette.chipBg,
                        contentColor = palette.textSecondary,
                        focusedContainerColor = palette.chipBg,
                        focusedContentColor = Color.White
                    ),
                    border = ButtonDefaults.border(
                        border = Border(
                            border = BorderStroke(1.dp, palette.chipBorder),
                            shape = RoundedCornerShape(10.dp)
                        ),
                        focusedBorder = Border(
                            border = BorderStroke(1.5.dp, palette.chipAccent),
                            shape = RoundedCornerShape(10.dp)
                        )
                    )
                ) {
                    Text("Регистрация")
                }
            } else {
                // This button is guarded by registerResult only, so a login still loading does not
                // disable it.
                Button(
                    onClick = { model.register() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = registerResult.value.status != ResultModel.Status.LOADING,
                    shape = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = palette.chipBg,
                        contentColor = Color.White,
                        focusedContainerColor = palette.chipBg,
                        focusedContentColor = Color.White
                    ),
                    border = ButtonDefaults.border(
                        border = Border(
                            border = BorderStroke(1.dp, palette.chipBorder),
                            shape = RoundedCornerShape(10.dp)
                        ),
                        focusedBorder = Border(
                            border = BorderStroke(1.5.dp, palette.chipAccent),
                            shape = RoundedCornerShape(10.dp)
                        )
                    )
                ) {
                    Text("Зарегистрироваться")
                }

                Spacer(Modifier.height(16.dp))

                Text(
                    text = "Уже зарегистрированы?",
                    color = palette.textSecondary,
                    fontSize = 13.sp
                )

                Spacer(Modifier.height(8.dp))

                // This calls the same changeRegisterPage as the button in the other branch, so the
                // two buttons act as one toggle and this one leads back to the login page.
                Button(
                    onClick = { model.changeRegisterPage() },
                    shape = ButtonDefaults.shape(RoundedCornerShape(10.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = palette.chipBg,
                        contentColor = palette.textSecondary,
                        focusedContainerColor = palette.chipBg,
                        focusedContentColor = Color.White
                    ),
                    border = ButtonDefaults.border(
                        border = Border(
                            border = BorderStroke(1.dp, palette.chipBorder),
                            shape = RoundedCornerShape(10.dp)
                        ),
                        focusedBorder = Border(
                            border = BorderStroke(1.5.dp, palette.chipAccent),
                            shape = RoundedCornerShape(10.dp)
                        )
                    )
                ) {
                    Text("Войти")
                }
            }
        }
    }
}

/**
 * The preview passes a no-op callback and relies on the default Koin-provided view model for its
 * data.
 */
@Preview
@Composable
fun AuthScreenPreview() {
    AuthScreen(
        onSuccessAuth = {},
    )
}

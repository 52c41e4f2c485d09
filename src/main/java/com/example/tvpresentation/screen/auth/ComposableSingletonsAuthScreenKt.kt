/*
 * Keeps composable lambdas as fields of a single object, so each one is created once for the
 * process and not rebuilt on every composition. Three draw white Material 3 label texts, and four
 * draw TV Material 3 button captions.
 */
package com.example.tvpresentation.screen.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.Text as TvText

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsAuthScreenKt {
    // Text field labels
    val lambda270227560: @Composable () -> Unit = {
        Text(text = "Почта", color = Color.White)
    }
    val lambda383821525: @Composable () -> Unit = {
        Text(text = "Имя", color = Color.White)
    }
    val lambda2146825657: @Composable () -> Unit = {
        Text(text = "Пароль", color = Color.White)
    }

    // Button contents
    val lambda78466305: @Composable RowScope.() -> Unit = {
        TvText(text = "Войти", fontWeight = FontWeight.SemiBold)
    }
    /**
     * This is the SemiBold version of the register caption. The two lambdas that follow repeat
     * both captions in the default weight. Their RowScope receiver lets them fill a Row-scoped
     * button content slot.
     */
    val lambda1320818056: @Composable RowScope.() -> Unit = {
        TvText(text = "Зарегистрироваться", fontWeight = FontWeight.SemiBold)
    }
    val lambda1359751295: @Composable RowScope.() -> Unit = {
        TvText(text = "Войти")
    }
    val lambda1318329290: @Composable RowScope.() -> Unit = {
        TvText(text = "Зарегистрироваться")
    }
}

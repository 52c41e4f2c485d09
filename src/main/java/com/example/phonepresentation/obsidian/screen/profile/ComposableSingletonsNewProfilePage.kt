/*
 * Keeps two shared composable lambdas for the content of profile buttons. Each one lays out a 20
 * dp icon, an 8 dp gap and a 15 sp label, in that order, within the button's row. The login
 * content uses a semibold label, and the register content uses a medium one. Both icons have a
 * null content description, so accessibility services announce only the label text.
 */
package com.example.phonepresentation.obsidian.screen.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsNewProfilePage {
    /**
     * Uses an auto-mirrored icon, which flips in right-to-left layouts. Because the spacer sits
     * between the icon and the text, the label starts 8 dp after the icon.
     */
    val loginButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Login,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(
            modifier = Modifier.width(8.dp)
        )
        Text(
            text = "Войти",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Follows the same icon, spacer and text layout as the login content, but uses a different
     * icon and a lighter label weight.
     */
    val registerButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(
            modifier = Modifier.width(8.dp)
        )
        Text(
            text = "Зарегистрироваться",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

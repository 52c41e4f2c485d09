/*
 * Builds the phone settings page from two view-model flows, the auth result and the grid column
 * count, and turns taps into view-model calls. Each single row is drawn by SettingsRow, which
 * looks active only when it is given a click handler. The column picker is a separate card with
 * the same shape and colours. Logging out hands checkAuth to logoutUser as its callback, so the
 * refreshed auth state can flip isLoggedIn and remove the logout row.
 */
package com.example.phonepresentation.screen.settings

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.ResultModel
import com.example.phonepresentation.palette
import org.koin.androidx.compose.koinViewModel

/** Column counts offered for the phone grids. */
private val GridColumnChoices = listOf(2, 3, 4)

/** Shared by clip, background and border of every row so their corners line up. */
private val settingsRowShape = RoundedCornerShape(12.dp)

/**
 * Phone settings: the sign-in state, the grid column count, the switch to the TV UI, log out and
 * the app version. System back is handled by the caller.
 */
@Composable
fun SettingsScreen(
    model: SettingsScreenViewModel = koinViewModel(),
) {
    // Needed for the Toast that the TV-switch row shows.
    val context = LocalContext.current
    // collectAsState recomposes the page on each new auth result or column count.
    val authState by model.authState.collectAsState()
    val gridColumns by model.gridColumns.collectAsState()
    // Only exactly true counts as signed in; null (not yet checked) and false do not.
    val isLoggedIn = authState.status == ResultModel.Status.SUCCESS && authState.data == true

    // The scroll keeps every row reachable on short screens, and because padding comes after
    // verticalScroll, it applies inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Настройки", color = palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        // Given no onClick, this status row is not clickable and uses the secondary text colour.
        SettingsRow(
            icon = Icons.Default.AccountCircle,
            title = if (isLoggedIn) "Вы вошли в аккаунт" else "Вы не вошли в аккаунт",
        )

        // Built inline rather than with SettingsRow because it holds chips under its title; it
        // reuses settingsRowShape and the chip colours so it matches the other rows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(settingsRowShape)
                .background(palette.chipBg, settingsRowShape)
                .border(1.dp, palette.chipBorder, settingsRowShape)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.GridView, null, Modifier.size(20.dp), palette.textSecondary)
                Spacer(Modifier.width(10.dp))
                Text("Колонок в сетке", color = palette.textPrimary, fontSize = 14.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection follows the gridColumns flow, not the tap: a chip shows as selected
                // only after setGridColumns updates the flow. A stored count outside 2, 3 and 4
                // leaves no chip selected.
                GridColumnChoices.forEach { n ->
                    FilterChip(
                        selected = gridColumns == n,
                        onClick = { model.setGridColumns(n) },
                        label = { Text("$n", fontSize = 13.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = palette.chipBg,
                            labelColor = palette.textSecondary,
                            selectedContainerColor = palette.chipAccent.copy(alpha = 0.35f),
                            selectedLabelColor = palette.chipAccent,
                        ),
                    )
                }
            }
        }

        // The choice is stored; the TV UI is shown from the next start of the app.
        SettingsRow(
            icon = Icons.Default.DevicesOther,
            title = "Переключить на ТВ-интерфейс",
            onClick = {
                model.setDevice()
                Toast.makeText(context, "Перезайдите в приложение", Toast.LENGTH_LONG).show()
            },
        )

        // Shown only while signed in; the checkAuth run through logoutUser's callback can turn
        // isLoggedIn false and drop this row.
        if (isLoggedIn) {
            SettingsRow(
                icon = Icons.AutoMirrored.Filled.ExitToApp,
                title = "Выйти из аккаунта",
                tint = Color(0xFFFF6B6B),
                onClick = { model.logoutUser { model.checkAuth() } },
            )
        }

        // getAppVersion is called again on every recomposition of the screen.
        Text(
            "Версия ${model.getAppVersion()}",
            color = palette.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * Draws one rounded row with an icon and a title. With onClick, the row is clickable and the title
 * uses the primary colour; without it, the row is a plain label in the secondary colour. tint
 * colours only the icon.
 */
@Composable
private fun SettingsRow(
    icon: ImageVector,
    title: String,
    tint: Color = palette.textSecondary,
    onClick: (() -> Unit)? = null,
) {
    // Clip comes before clickable so the ripple stays inside the rounded corners. Padding comes
    // after clickable, so the whole row, padding included, reacts to taps.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(settingsRowShape)
            .background(palette.chipBg, settingsRowShape)
            .border(1.dp, palette.chipBorder, settingsRowShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint)
        Spacer(Modifier.width(10.dp))
        Text(title, color = if (onClick != null) palette.textPrimary else palette.textSecondary, fontSize = 14.sp)
    }
}

/*
 * Shows a TV settings menu, or a centered progress spinner while the page's auth state is loading.
 * Any status other than LOADING, including an error, shows a column of focusable chip rows. Three
 * rows pass their clicks to caller callbacks, one changes the device type through the page's view
 * model, and a logout row appears only when the auth data is true. Every chip pairs one
 * MutableInteractionSource with both `clickable` and `focusable`, so the row's focus state drives
 * its border, icon tint and text colour. There is no click indication, so this focus styling is
 * the only visual feedback on a TV remote.
 */
package com.example.tvpresentation.screen.main.pages.settings

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.ResultModel
import com.example.tvpresentation.palette
import com.example.tvpresentation.screen.main.MainScreenViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * Both view models default to Koin-resolved instances, and the three click callbacks default to
 * no-ops. A caller that omits a callback gets a row that takes focus but does nothing when
 * clicked.
 */
@Composable
fun SettingsPage(
    modifier: Modifier,
    onStatisticsClick: () -> Unit = {},
    onAchievementsClick: () -> Unit = {},
    onRequestContentClick: () -> Unit = {},
    model: SettingsPageViewModel = koinViewModel(),
    mainModel: MainScreenViewModel = koinViewModel()
) {
    val context = LocalContext.current
    // `collectAsState` recomposes the page each time `authState` emits. The `when` below
    // re-evaluates on each emission, so the page switches between the spinner and the menu as the
    // status changes.
    val state = model.authState.collectAsState()
    when {
        state.value.status == ResultModel.Status.LOADING -> {
            // This branch builds a fresh Modifier instead of using the `modifier` parameter.
            // Padding or size passed in by the caller therefore applies only to the menu, not to
            // the loading view.
            Box(
                modifier = Modifier.fillMaxSize().background(palette.background),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = palette.chipAccent, strokeWidth = 2.dp)
            }
        }
        else -> {
            Box(
                modifier = modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // `widthIn(max = 420.dp)` caps the column, and each row's `fillMaxWidth` then
                // stretches to that width. All chips end up the same width, at most 420 dp minus
                // the 16 dp padding on each side.
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .widthIn(max = 420.dp)
                        .padding(16.dp)
                ) {
                    SettingsRow(
                        icon = Icons.Default.List,
                        title = "Статистика просмотров",
                        onClick = onStatisticsClick
                    )
                    SettingsRow(
                        icon = Icons.Default.Star,
                        title = "Достижения",
                        onClick = onAchievementsClick
                    )
                    SettingsRow(
                        icon = Icons.Default.AddCircleOutline,
                        title = "Запросить контент",
                        onClick = onRequestContentClick
                    )

                    // `remember` keeps the same interaction source across recompositions. The same
                    // source is handed to `clickable` and `focusable`, so focus changes from
                    // either modifier reach `collectIsFocusedAsState`.
                    val interactionSource = remember { MutableInteractionSource() }
                    val isFocused by interactionSource.collectIsFocusedAsState()
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(chipShape)
                            .background(palette.chipBg, chipShape)
                            .border(
                                width = if (isFocused) 1.5.dp else 1.dp,
                                color = if (isFocused) palette.chipAccent else palette.chipBorder,
                                shape = chipShape
                            )
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = {
                                    model.setDevice()
                                    Toast.makeText(context, "Перезайдите в приложение", Toast.LENGTH_LONG).show()
                                }
                            )
                            .focusable(interactionSource = interactionSource)
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.DevicesOther,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (isFocused) palette.chipAccent else palette.textSecondary
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = "Изменить тип устройства",
                            color = if (isFocused) Color.White else palette.textSecondary,
                            fontSize = 14.sp
                        )
                    }

                    // `data` is compared with `== true`, so both null and false hide the logout
                    // row. This holds, for example, when a non-loading status arrives with no
                    // data.
                    if (state.value.data == true) {
                        // This source is remembered only while the `if` branch is composed. If the
                        // row disappears and later reappears, a new source is created and focus
                        // tracking starts fresh.
                        val logoutInteraction = remember { MutableInteractionSource() }
                        val logoutFocused by logoutInteraction.collectIsFocusedAsState()
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(chipShape)
                                .background(palette.chipBg, chipShape)
                                .border(
                                    width = if (logoutFocused) 1.5.dp else 1.dp,
                                    color = if (logoutFocused) Color(0xFFFF6B6B) else palette.chipBorder,
                                    shape = chipShape
                                )
                                .clickable(
                                    interactionSource = logoutInteraction,
                                    indication = null,
                                    onClick = {
                                        model.logoutUser { mainModel.checkAuth() }
                                        model.checkAuth()
                                    }
                                )
                                .focusable(interactionSource = logoutInteraction)
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.ExitToApp,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (logoutFocused) Color(0xFFFF6B6B) else palette.textSecondary
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = "Выйти из аккаунта",
                                color = if (logoutFocused) Color(0xFFFF6B6B) else palette.textSecondary,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * All chips in this file share this shape, so their clipping, background fill and border line up
 * on the same 10 dp corners.
 */
private val chipShape = RoundedCornerShape(10.dp)

/**
 * Renders the same chip layout as the device and logout rows, with the icon, label and click
 * action supplied by the caller. Each call remembers its own interaction source, so focus on one
 * row never restyles another.
 */
@Composable
private fun SettingsRow(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(chipShape)
            .background(palette.chipBg, chipShape)
            .border(
                width = if (isFocused) 1.5.dp else 1.dp,
                color = if (isFocused) palette.chipAccent else palette.chipBorder,
                shape = chipShape
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .focusable(interactionSource = interactionSource)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // The icon has a null content description, so accessibility services read only the title
        // text of the row.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (isFocused) palette.chipAccent else palette.textSecondary
        )
        Spacer(Modifier.width(10.dp))
        // Unfocused text uses the secondary palette colour and turns white on focus. Together with
        // the accent border, this is how the currently selected row stands out.
        Text(
            text = title,
            color = if (isFocused) Color.White else palette.textSecondary,
            fontSize = 14.sp
        )
    }
}

package com.example.phonepresentation.components

import androidx.compose.runtime.Composable

// Label of the confirm button in the achievement overlay
@kotlin.jvm.JvmField
internal val achievementConfirmButtonContent: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = @androidx.compose.runtime.ComposableTarget(applier = "androidx.compose.ui.UiComposable") { 
                    // Top-level val, so one lambda instance is reused across compositions; the
                    // RowScope receiver lays the text out in the button's row.
                    androidx.compose.material3.Text(text = "Отлично!")
                }
// Title of the achievement overlay
@kotlin.jvm.JvmField
internal val achievementTitleContent: @Composable (() -> Unit) = @androidx.compose.runtime.ComposableTarget(applier = "androidx.compose.ui.UiComposable") { 
                androidx.compose.material3.Text(text = "Новое достижение!")
            }

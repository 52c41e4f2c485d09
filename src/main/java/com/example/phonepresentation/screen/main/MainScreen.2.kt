package com.example.phonepresentation.screen.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.phonepresentation.palette

/**
 * Steps run download first, then uninstall: once the app is removed this screen is gone, so the
 * browser must already hold the APK, and its notification finishes the install.
 */
@Composable
internal fun ReinstallGuide(
    version: String,
    onOpenLatest: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(modifier = Modifier.padding(top = 16.dp)) {
        Text("⚠️ Требуется переустановка", color = Color(0xFFFFAA00),
            fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            "Это обновление содержит изменения безопасности и требует переустановки " +
                "приложения. Следуйте шагам ниже:",
            modifier = Modifier.padding(top = 6.dp),
            color = palette.textSecondary, fontSize = 13.sp,
        )
        // Padding comes before background, so the 14.dp gap above stays uncoloured and only the
        // button itself gets the rounded fill.
        TextButton(
            onClick = onOpenLatest,
            modifier = Modifier
                .fillMaxWidth().padding(top = 14.dp)
                .background(palette.chipAccent, RoundedCornerShape(10.dp)),
        ) { Text("📥 1. Скачать APK (браузер)", color = Color.White,
            fontWeight = FontWeight.Bold) }
        Text("Нажмите — браузер начнёт скачивание APK в фоне.",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            color = palette.textSecondary, fontSize = 12.sp)

        // Same modifier order as step one; the red fill marks the destructive step.
        TextButton(
            onClick = onOpenSettings,
            modifier = Modifier
                .fillMaxWidth().padding(top = 10.dp)
                .background(Color(0xFFCC3333), RoundedCornerShape(10.dp)),
        ) { Text("🗑 2. Удалить приложение (Настройки)", color = Color.White,
            fontWeight = FontWeight.Bold) }
        Text("После удаления откройте уведомление браузера и нажмите «Установить».",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            color = palette.textSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun WhatsNewDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // Padding precedes border, so the border traces the card inside the 16.dp margin; the
        // shape uses the same 16.dp radius so border and card corners line up.
        Card(
            modifier = Modifier
                .fillMaxWidth().padding(16.dp)
                .border(1.dp, palette.chipBorder, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = palette.chipBg),
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                Text("Что нового", color = Color.White, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("Изменения с последней установленной версии",
                    color = palette.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // The button and a dialog dismissal (outside tap, back) both call onDismiss, so
                // the caller handles one close path.
                TextButton(
                    onClick = onDismiss, modifier = Modifier.align(Alignment.End),
                ) { Text("Понятно, дальше", color = palette.chipAccent,
                    fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

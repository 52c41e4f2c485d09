package com.example.phonepresentation.screen.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.phonepresentation.palette

// Card content of the "What's new" dialog: title, version and the list of changes.
@Composable
private fun ColumnScope.WhatsNewDialogContent(onClick: () -> Unit) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Что нового",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = palette.textPrimary
        )
        Text(
            text = "Версия 0.1.4",
            modifier = Modifier.padding(top = 2.dp),
            fontSize = 13.sp,
            color = palette.chipAccent
        )
        // Items appear in call order. Each adds its own 14dp top padding, which also separates the
        // first item from the version line.
        WhatsNewItem("📺", "Иконка на Android TV", "Исправлено отображение логотипа и баннера приложения на ТВ")
        WhatsNewItem("🎬", "Рекомендации TMDB", "На главной появилась секция «Популярно в мире» по данным TMDB")
        WhatsNewItem("🗑️", "Удаление истории просмотров", "Можно вручную удалять отдельные фильмы из истории")
        WhatsNewItem("🏠", "Новый главный экран ТВ", "Переработан дизайн: горизонтальные секции и каталог вынесен отдельно")
        WhatsNewItem("👆", "Быстрый просмотр", "Удержание карточки открывает превью: описание, рейтинг и качество видео (WEBRip, TS и др.)")
        // Modifier order matters: padding comes before background, so the 16dp gap above the
        // button stays transparent and only the full-width button area gets the rounded accent
        // fill.
        TextButton(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .background(
                    color = palette.chipAccent,
                    shape = RoundedCornerShape(10.dp)
                ),
            content = { Text("Закрыть") },
            onClick = onClick
        )
    }
}

// One entry of the change list: an emoji icon beside a title and a short description.
@Composable
private fun WhatsNewItem(icon: String, title: String, description: String) {
    // Top alignment keeps the icon beside the title even when the description wraps to several
    // lines.
    Row(
        modifier = Modifier.padding(top = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 26sp line height keeps the icon row the same height whatever the emoji font's
        // metrics; the 2dp top offset lines it up with the title.
        Text(
            text = icon,
            fontSize = 22.sp,
            lineHeight = 26.sp,
            modifier = Modifier.padding(top = 2.dp)
        )
        Spacer(Modifier.width(10.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = palette.textPrimary
            )
            Text(
                text = description,
                modifier = Modifier.padding(top = 2.dp),
                fontSize = 13.sp,
                color = palette.textSecondary
            )
        }
    }
}

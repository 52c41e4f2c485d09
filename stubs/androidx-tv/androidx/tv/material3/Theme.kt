// Stand-in for androidx.tv:tv-material (not served by the registry): the theme members the code calls,
// handing on to compose material3 (colour scheme and typography are material3's).
package androidx.tv.material3

import androidx.compose.runtime.Composable

typealias ColorScheme = androidx.compose.material3.ColorScheme
typealias Typography = androidx.compose.material3.Typography

fun darkColorScheme(): ColorScheme = androidx.compose.material3.darkColorScheme()

@Composable
fun MaterialTheme(
    colorScheme: ColorScheme = androidx.compose.material3.MaterialTheme.colorScheme,
    typography: Typography = androidx.compose.material3.MaterialTheme.typography,
    content: @Composable () -> Unit,
) {
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)
}

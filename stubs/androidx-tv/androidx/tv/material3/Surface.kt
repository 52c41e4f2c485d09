// Stand-in for androidx.tv:tv-material (not served by the registry): Border, Glow and the focusable, clickable
// surface under this stand-in's Button, Card and NavigationDrawerItem. As on TV, a surface picks its shape, colours,
// scale, border and glow by its state (focused, pressed, disabled), and provides its content colour to Text and Icon.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Immutable
class Border(
    val border: BorderStroke,
    val inset: Dp = 0.dp,
    val shape: Shape = RoundedCornerShape(4.dp),
) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent), 0.dp, RectangleShape)
    }
}

@Immutable
class Glow(val elevationColor: Color, val elevation: Dp) {
    companion object {
        val None = Glow(Color.Transparent, 0.dp)
    }
}

/** A surface's look in one state. */
internal class SurfaceLook(
    val shape: Shape,
    val containerColor: Color,
    val contentColor: Color,
    val scale: Float = 1f,
    val border: Border = Border.None,
    val glow: Glow = Glow.None,
)

internal class SurfaceStates(val focused: State<Boolean>, val pressed: State<Boolean>)

@Composable
internal fun rememberSurfaceStates(source: MutableInteractionSource): SurfaceStates =
    SurfaceStates(source.collectIsFocusedAsState(), source.collectIsPressedAsState())

/** The look's modifiers (scale, glow, container, border), then clicks and focus through [source]. */
internal fun Modifier.tvSurface(
    look: SurfaceLook,
    source: MutableInteractionSource,
    enabled: Boolean,
    role: Role?,
    onClick: () -> Unit,
): Modifier {
    var m = this.graphicsLayer { scaleX = look.scale; scaleY = look.scale }
    if (look.glow.elevation > 0.dp) {
        m = m.shadow(
            elevation = look.glow.elevation,
            shape = look.shape,
            clip = false,
            ambientColor = look.glow.elevationColor,
            spotColor = look.glow.elevationColor,
        )
    }
    m = m.clip(look.shape).background(look.containerColor, look.shape)
    if (look.border.border.width > 0.dp) {
        m = m.border(look.border.border, look.border.shape)
    }
    return m.clickable(interactionSource = source, indication = null, enabled = enabled, role = role, onClick = onClick)
}

@Composable
internal fun ProvideContentColor(color: Color, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalContentColor provides color, content = content)
}

@Composable
internal fun rememberSource(source: MutableInteractionSource?): MutableInteractionSource =
    source ?: remember { MutableInteractionSource() }

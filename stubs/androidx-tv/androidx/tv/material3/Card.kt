// Stand-in for androidx.tv:tv-material (not served by the registry): Card with the CardDefaults members the code
// calls, on compose foundation. Shape, colours, scale, border and glow follow focus, as on TV.
package androidx.tv.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

@Immutable
class CardShape(val shape: Shape, val focusedShape: Shape, val pressedShape: Shape)

@Immutable
class CardColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val pressedContainerColor: Color,
    val pressedContentColor: Color,
)

@Immutable
class CardScale(val scale: Float, val focusedScale: Float, val pressedScale: Float)

@Immutable
class CardBorder(val border: Border, val focusedBorder: Border, val pressedBorder: Border)

@Immutable
class CardGlow(val glow: Glow, val focusedGlow: Glow, val pressedGlow: Glow)

object CardDefaults {
    fun shape(
        shape: Shape = RoundedCornerShape(8.dp),
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
    ) = CardShape(shape, focusedShape, pressedShape)

    @Composable
    fun colors(
        containerColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = CardColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor, pressedContainerColor, pressedContentColor,
    )

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = scale) =
        CardScale(scale, focusedScale, pressedScale)

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = border,
        pressedBorder: Border = focusedBorder,
    ) = CardBorder(border, focusedBorder, pressedBorder)

    fun glow(glow: Glow = Glow.None, focusedGlow: Glow = glow, pressedGlow: Glow = glow) =
        CardGlow(glow, focusedGlow, pressedGlow)
}

@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: CardShape = CardDefaults.shape(),
    colors: CardColors = CardDefaults.colors(),
    scale: CardScale = CardDefaults.scale(),
    border: CardBorder = CardDefaults.border(),
    glow: CardGlow = CardDefaults.glow(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val source = rememberSource(interactionSource)
    val states = rememberSurfaceStates(source)
    val look = when {
        states.pressed.value -> SurfaceLook(shape.pressedShape, colors.pressedContainerColor, colors.pressedContentColor, scale.pressedScale, border.pressedBorder, glow.pressedGlow)
        states.focused.value -> SurfaceLook(shape.focusedShape, colors.focusedContainerColor, colors.focusedContentColor, scale.focusedScale, border.focusedBorder, glow.focusedGlow)
        else -> SurfaceLook(shape.shape, colors.containerColor, colors.contentColor, scale.scale, border.border, glow.glow)
    }
    // Every card here is enabled and has no semantic role, and there is no onLongClick;
    // tv-material's Card takes an onLongClick beside onClick.
    Column(modifier = modifier.tvSurface(look, source, true, null, onClick)) {
        ProvideContentColor(look.contentColor) { content() }
    }
}

// Stand-in for androidx.tv:tv-material (not served by the registry): Button, OutlinedButton and IconButton with
// the ButtonDefaults / IconButtonDefaults members the code calls, on compose foundation. Shape, colours and
// border follow focus, as on TV; the content colour reaches Text and Icon inside.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Immutable
class ButtonShape(val shape: Shape, val focusedShape: Shape, val pressedShape: Shape, val disabledShape: Shape)

@Immutable
class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val pressedContainerColor: Color,
    val pressedContentColor: Color,
    val disabledContainerColor: Color,
    val disabledContentColor: Color,
)

@Immutable
class ButtonBorder(val border: Border, val focusedBorder: Border, val pressedBorder: Border, val disabledBorder: Border)

@Immutable
class ButtonScale(val scale: Float, val focusedScale: Float, val pressedScale: Float)

object ButtonDefaults {
    val ContentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp)

    fun shape(
        shape: Shape = RoundedCornerShape(50),
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
        disabledShape: Shape = shape,
    ) = ButtonShape(shape, focusedShape, pressedShape, disabledShape)

    @Composable
    fun colors(
        containerColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        contentColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.surface,
        focusedContainerColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.inverseOnSurface,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor.copy(alpha = containerColor.alpha * 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = contentColor.alpha * 0.6f),
    ) = ButtonColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor, disabledContainerColor, disabledContentColor,
    )

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = border,
        pressedBorder: Border = focusedBorder,
        disabledBorder: Border = border,
    ) = ButtonBorder(border, focusedBorder, pressedBorder, disabledBorder)

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = scale) =
        ButtonScale(scale, focusedScale, pressedScale)
}

/**
 * This stub's Button takes no glow, so it never casts one, and takes no onLongClick; tv-material's
 * Button takes a ButtonGlow and an onLongClick.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ButtonScale = ButtonDefaults.scale(),
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors = ButtonDefaults.colors(),
    border: ButtonBorder = ButtonDefaults.border(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    ButtonSurface(onClick, modifier, enabled, scale, shape, colors, border, contentPadding, interactionSource, content)
}

@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ButtonScale = ButtonDefaults.scale(),
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors = ButtonDefaults.colors(containerColor = Color.Transparent),
    border: ButtonBorder = ButtonDefaults.border(
        border = Border(BorderStroke(2.dp, androidx.compose.material3.MaterialTheme.colorScheme.outline), shape = RoundedCornerShape(50)),
    ),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    ButtonSurface(onClick, modifier, enabled, scale, shape, colors, border, contentPadding, interactionSource, content)
}

@Composable
private fun ButtonSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    scale: ButtonScale,
    shape: ButtonShape,
    colors: ButtonColors,
    border: ButtonBorder,
    contentPadding: PaddingValues,
    interactionSource: MutableInteractionSource?,
    content: @Composable RowScope.() -> Unit,
) {
    val source = rememberSource(interactionSource)
    val states = rememberSurfaceStates(source)
    val look = buttonLook(enabled, states, scale, shape, colors, border)
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = 40.dp)
            .tvSurface(look, source, enabled, Role.Button, onClick)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProvideContentColor(look.contentColor) { content() }
    }
}

private fun buttonLook(
    enabled: Boolean,
    states: SurfaceStates,
    scale: ButtonScale,
    shape: ButtonShape,
    colors: ButtonColors,
    border: ButtonBorder,
): SurfaceLook = when {
    // A disabled button here always gets scale 1 and its disabled look, whether focused or not;
    // tv-material's ButtonScale has its own disabledScale and focusedDisabledScale.
    !enabled -> SurfaceLook(shape.disabledShape, colors.disabledContainerColor, colors.disabledContentColor, 1f, border.disabledBorder)
    states.pressed.value -> SurfaceLook(shape.pressedShape, colors.pressedContainerColor, colors.pressedContentColor, scale.pressedScale, border.pressedBorder)
    states.focused.value -> SurfaceLook(shape.focusedShape, colors.focusedContainerColor, colors.focusedContentColor, scale.focusedScale, border.focusedBorder)
    else -> SurfaceLook(shape.shape, colors.containerColor, colors.contentColor, scale.scale, border.border)
}

object IconButtonDefaults {
    @Composable
    fun colors(
        containerColor: Color = Color.Transparent,
        contentColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.inverseOnSurface,
    ) = ButtonDefaults.colors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = IconButtonDefaults.colors(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = rememberSource(interactionSource)
    val states = rememberSurfaceStates(source)
    // Scale, circle shape and empty border are fixed here; tv-material's IconButton takes scale,
    // shape, border and glow as parameters.
    val look = buttonLook(
        enabled, states, ButtonDefaults.scale(), ButtonDefaults.shape(CircleShape), colors, ButtonDefaults.border(),
    )
    Box(
        modifier = modifier.size(40.dp).tvSurface(look, source, enabled, Role.Button, onClick),
        contentAlignment = Alignment.Center,
    ) {
        ProvideContentColor(look.contentColor) { content() }
    }
}

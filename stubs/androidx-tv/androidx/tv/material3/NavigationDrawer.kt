// Stand-in for androidx.tv:tv-material (not served by the registry): ModalNavigationDrawer, NavigationDrawerItem
// and their defaults, on compose foundation. As on TV: the drawer lies over the content at the start edge; it opens
// while focus is inside it and closes when focus leaves or DrawerState.setValue(Closed) is called; closed, its
// items show only their leading content, open, also their content, with the scrim brush over the page behind.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

enum class DrawerValue { Closed, Open }

@Stable
class DrawerState(initialValue: DrawerValue = DrawerValue.Closed) {
    var currentValue by mutableStateOf(initialValue)
        private set

    fun setValue(drawerValue: DrawerValue) {
        currentValue = drawerValue
    }
}

@Composable
fun rememberDrawerState(initialValue: DrawerValue): DrawerState = remember { DrawerState(initialValue) }

/** Receiver of the drawer's content: whether the drawer is open (it has focus). */
interface NavigationDrawerScope {
    val hasFocus: Boolean
}

private class NavigationDrawerScopeImpl(override val hasFocus: Boolean) : NavigationDrawerScope

@Composable
fun ModalNavigationDrawer(
    drawerContent: @Composable NavigationDrawerScope.(DrawerValue) -> Unit,
    modifier: Modifier = Modifier,
    drawerState: DrawerState = rememberDrawerState(DrawerValue.Closed),
    scrimBrush: Brush = SolidColor(Color.Black.copy(alpha = 0.5f)),
    content: @Composable () -> Unit,
) {
    Box(modifier.fillMaxSize()) {
        content()
        val open = drawerState.currentValue == DrawerValue.Open
        if (open) {
            Box(Modifier.fillMaxSize().background(scrimBrush))
        }
        Box(
            Modifier
                .fillMaxHeight()
                .onFocusChanged { drawerState.setValue(if (it.hasFocus) DrawerValue.Open else DrawerValue.Closed) },
        ) {
            NavigationDrawerScopeImpl(open).drawerContent(drawerState.currentValue)
        }
    }
}

@Immutable
class NavigationDrawerItemShape(val shape: Shape, val focusedShape: Shape, val selectedShape: Shape)

@Immutable
class NavigationDrawerItemColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val selectedContainerColor: Color,
    val selectedContentColor: Color,
    val disabledContainerColor: Color,
    val disabledContentColor: Color,
)

@Immutable
class NavigationDrawerItemBorder(val border: Border, val focusedBorder: Border, val selectedBorder: Border)

object NavigationDrawerItemDefaults {
    fun shape(
        shape: Shape = RoundedCornerShape(50),
        focusedShape: Shape = shape,
        selectedShape: Shape = shape,
    ) = NavigationDrawerItemShape(shape, focusedShape, selectedShape)

    @Composable
    fun colors(
        containerColor: Color = Color.Transparent,
        contentColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.inverseSurface,
        focusedContentColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.inverseOnSurface,
        selectedContainerColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.4f),
        selectedContentColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.onSecondaryContainer,
        disabledContainerColor: Color = Color.Transparent,
        disabledContentColor: Color = contentColor.copy(alpha = contentColor.alpha * 0.6f),
    ) = NavigationDrawerItemColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        selectedContainerColor, selectedContentColor, disabledContainerColor, disabledContentColor,
    )

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = border,
        selectedBorder: Border = border,
    ) = NavigationDrawerItemBorder(border, focusedBorder, selectedBorder)
}

/**
 * This stub's item takes no trailingContent, supportingContent, scale or glow, so it keeps scale 1
 * on focus; tv-material's NavigationDrawerItem takes all of these.
 */
@Composable
fun NavigationDrawerScope.NavigationDrawerItem(
    selected: Boolean,
    onClick: () -> Unit,
    leadingContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: NavigationDrawerItemShape = NavigationDrawerItemDefaults.shape(),
    colors: NavigationDrawerItemColors = NavigationDrawerItemDefaults.colors(),
    border: NavigationDrawerItemBorder = NavigationDrawerItemDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit,
) {
    val source = rememberSource(interactionSource)
    val states = rememberSurfaceStates(source)
    val look = when {
        !enabled -> SurfaceLook(shape.shape, colors.disabledContainerColor, colors.disabledContentColor, 1f, border.border)
        // Focus is checked before selection here, so a focused selected item shows the plain
        // focused colours; tv-material's item colours also carry focusedSelected values for that
        // case.
        states.focused.value -> SurfaceLook(shape.focusedShape, colors.focusedContainerColor, colors.focusedContentColor, 1f, border.focusedBorder)
        selected -> SurfaceLook(shape.selectedShape, colors.selectedContainerColor, colors.selectedContentColor, 1f, border.selectedBorder)
        else -> SurfaceLook(shape.shape, colors.containerColor, colors.contentColor, 1f, border.border)
    }
    Row(
        modifier = modifier
            .then(if (hasFocus) Modifier.width(200.dp) else Modifier)
            .heightIn(min = 48.dp)
            .clip(look.shape)
            .semantics { this.selected = selected }
            .tvSurface(look, source, enabled, Role.Tab, onClick)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProvideContentColor(look.contentColor) {
            leadingContent()
            if (hasFocus) {
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) { content() }
            }
        }
    }
}

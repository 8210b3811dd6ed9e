package com.example.inkblotengine.demo

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.inkblotengine.BuildConfig
import com.example.inkblotengine.R
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.ShiftingInkblot
import com.example.inkblotengine.engine.internal.InkblotDebugInfo
import com.example.inkblotengine.engine.internal.InkblotHost

/**
 * Idle settings-gear alpha — a quiet resting affordance. Pressed/focused switches to 1.0.
 */
private const val GEAR_IDLE_ALPHA = 0.35f

/**
 * The gear's 48dp touch target — kept explicit so the tap area is guaranteed even at a quieter glyph.
 */
private val GEAR_TOUCH_TARGET: Dp = 48.dp

/**
 * The app's main screen: the renderer fills the whole screen and the settings gear sits in the
 * top-end corner over it, below the status bar. No nav bar, no title.
 * Tapping the gear calls [onOpenSettings]; [isCoveredBySettings] tells us the settings screen
 * covers this pane, purely to hide the hidden pane from accessibility.
 *
 * Debug: `InkblotHost` drives both the visible renderer and [debugSink] (which must then be
 * non-null). Release: plain `ShiftingInkblot`, `debugSink` ignored.
 */
@Composable
internal fun DemoMainScreen(
    config: InkblotRenderConfig,
    seed: Long,
    isPaused: Boolean,
    debugSink: ((InkblotDebugInfo) -> Unit)?,
    isCoveredBySettings: Boolean,
    onOpenSettings: () -> Unit,
) {
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // lambda.
    val settingsLabel: String = stringResource(R.string.demo_settings)
    // Remembered so the same source survives recomposition; it is shared with the IconButton below
    // so the pressed and focused states can drive gearAlpha.
    val interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
    val isPressed: Boolean by interactionSource.collectIsPressedAsState()
    val isFocused: Boolean by interactionSource.collectIsFocusedAsState()
    // At rest the gear is a mild affordance, not an invisible overlay — full alpha the moment
    // the user actually presses/focuses it. A plain alpha value, not an animation.
    val gearAlpha: Float =
        if (isPressed || isFocused) 1f else GEAR_IDLE_ALPHA
    // `isCoveredBySettings` — purely to hide this hidden-but-composed-underneath screen from
    // accessibility while the settings screen is showing.
    val accessibilityModifier: Modifier =
        if (isCoveredBySettings) {
            // clearAndSetSemantics also drops every descendant's semantics, so the gear and the
            // renderer description vanish from accessibility together.
            Modifier.clearAndSetSemantics { hideFromAccessibility() }
        } else {
            Modifier
        }

    Box(
        modifier = Modifier.fillMaxSize().then(accessibilityModifier),
        contentAlignment = Alignment.TopStart,
    ) {
        RendererPane(
            modifier = Modifier.fillMaxSize(),
            config = config,
            seed = seed,
            isPaused = isPaused,
            debugSink = debugSink,
        )
        // Declared after the renderer so the Box draws it on top, and it receives touches in its
        // corner before the renderer does.
        IconButton(
            onClick = onOpenSettings,
            modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    // Status-bar insets, so the gear never sits under the status bar.
                    .statusBarsPadding()
                    .size(GEAR_TOUCH_TARGET)
                    .semantics { this.contentDescription = settingsLabel },
            // Expose the real pressed/focused states to the alpha above — `IconButton` would
            // otherwise be handed its own fresh `MutableInteractionSource`, invisible out here.
            interactionSource = interactionSource,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_settings),
                // Decorative — the button's own contentDescription (settingsLabel) carries the meaning.
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = gearAlpha),
            )
        }
    }
}

/**
 * Fills the given modifier and centres the renderer; the pause flag only suppresses time-driven
 * animation.
 */
@Composable
internal fun RendererPane(
    modifier: Modifier,
    config: InkblotRenderConfig,
    seed: Long,
    isPaused: Boolean,
    debugSink: ((InkblotDebugInfo) -> Unit)?,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // Resolved outside the semantics lambda, which cannot call composable functions.
        val rendererDescription: String = stringResource(R.string.demo_renderer_description)
        // Both branches share this modifier, so the test tag and description match in debug and
        // release builds.
        val rendererModifier: Modifier =
            Modifier
                .fillMaxSize()
                .testTag(RENDERER_TAG)
                .semantics { this.contentDescription = rendererDescription }
        if (BuildConfig.DEBUG) {
            // In debug builds a null debugSink fails here with IllegalStateException, so callers
            // must always pass one when BuildConfig.DEBUG is true.
            InkblotHost(
                modifier = rendererModifier,
                config = config,
                seed = seed,
                isPaused = isPaused,
                debugSink = checkNotNull(debugSink),
            )
        } else {
            // Release path: debugSink is never read, so null is accepted.
            ShiftingInkblot(
                modifier = rendererModifier,
                config = config,
                seed = seed,
                isPaused = isPaused,
            )
        }
    }
}

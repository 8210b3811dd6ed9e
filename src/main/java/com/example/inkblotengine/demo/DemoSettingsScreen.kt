/*
 * Builds the demo's scrollable settings screen with Compose. It shows the current animation
 * parameters and passes each user edit out through a callback. The screen keeps no state of its
 * own, apart from a scroll state it remembers when none is passed in. DemoSettingsScreen reads
 * every label from string resources, then lays out a header row, the ink and glow color pickers,
 * range sliders, a shimmer switch and two action buttons, plus a monospace debug readout in debug
 * builds. Private helpers build each kind of row, and file-level values hold the hue range, track
 * height, swatch size and spectrum brush.
 */
package com.example.inkblotengine.demo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.example.inkblotengine.BuildConfig
import com.example.inkblotengine.R
import com.example.inkblotengine.engine.InkblotShimmerType
import com.example.inkblotengine.engine.internal.InkblotDebugInfo
import com.example.inkblotengine.engine.internal.render.InkblotBackend

import kotlin.math.roundToInt

/**
 * Stateless entry point: every shown value arrives as a parameter and every change leaves through
 * a callback. The caller must pass the updated value back in before a slider or switch visibly
 * moves.
 */
@Composable
internal fun DemoSettingsScreen(
    colorPosition: Float,
    glowColorSelection: GlowColorSelection,
    speed: Float,
    distortion: Float,
    glow: Float,
    shimmerType: InkblotShimmerType,
    shimmerOpacity: Float,
    shimmerSpeed: Float,
    isPaused: Boolean,
    debugInfo: InkblotDebugInfo?,
    scrollState: ScrollState?,
    onBack: () -> Unit,
    onColorPositionChange: (Float) -> Unit,
    onGlowColorPositionChange: (Float) -> Unit,
    onSpeedChange: (Float) -> Unit,
    onDistortionChange: (Float) -> Unit,
    onGlowChange: (Float) -> Unit,
    onShimmerTypeChange: (InkblotShimmerType) -> Unit,
    onShimmerOpacityChange: (Float) -> Unit,
    onShimmerSpeedChange: (Float) -> Unit,
    onPauseChange: () -> Unit,
    onRandomizeSeed: () -> Unit
) {
    val settings = stringResource(R.string.demo_settings)
    val back = stringResource(R.string.demo_back)
    val inkColor = stringResource(R.string.demo_ink_color)
    val glowColor = stringResource(R.string.demo_glow_color)
    val speedLabel = stringResource(R.string.demo_speed)
    val distortionLabel = stringResource(R.string.demo_distortion)
    val glowLabel = stringResource(R.string.demo_glow)
    val shimmer = stringResource(R.string.demo_shimmer)
    val shimmerOpacityLabel = stringResource(R.string.demo_shimmer_opacity)
    val shimmerSpeedLabel = stringResource(R.string.demo_shimmer_speed)
    // The button label names the action a tap will perform. While paused it reads as resume,
    // otherwise as pause, and onPauseChange takes no argument because it only toggles.
    val pause = stringResource(
        if (isPaused) {
            R.string.demo_resume
        } else {
            R.string.demo_pause
        }
    )
    val randomizeSeed = stringResource(R.string.demo_randomize_seed)
    // A caller-supplied scroll state lets the caller read or drive the scroll position, for
    // example from a test. When it is null, a state is remembered for this composition.
    val controlsScrollState = scrollState ?: rememberScrollState()
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground
    ) {
        // Modifier order matters here: the system-bar insets come before verticalScroll, so the
        // scroll viewport sits inside the bars. The 16/12 dp padding comes after, so it scrolls
        // with the content. The test tag lands on the scrolling node.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(controlsScrollState)
                .testTag(SETTINGS_SCROLL_TAG)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack) {
                    Text(text = back)
                }
                // weight(1f) gives the title all the row width left over after the back button.
                Text(
                    text = settings,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            // Hue picker whose value runs over COLOR_POSITION_RANGE, 0 to 360 degrees.
            InkColorSliderControl(
                label = inkColor,
                value = colorPosition,
                onValueChange = onColorPositionChange
            )
            // The glow control gets a whole selection object, but it reports the raw slider float
            // back to the caller.
            GlowColorSliderControl(
                label = glowColor,
                selection = glowColorSelection,
                onValueChange = onGlowColorPositionChange
            )
            // Each SliderControl gets its own fixed range. Speed runs 0.25 to 2 and distortion 0
            // to 2, and this screen clamps neither value before handing it on.
            SliderControl(
                label = speedLabel,
                value = speed,
                range = 0.25f..2f,
                onValueChange = onSpeedChange
            )
            SliderControl(
                label = distortionLabel,
                value = distortion,
                range = 0f..2f,
                onValueChange = onDistortionChange
            )
            SliderControl(
                label = glowLabel,
                value = glow,
                range = 0f..3f,
                onValueChange = onGlowChange
            )
            // The shimmer setting is shown as a two-state switch, not a slider.
            ShimmerTypeControl(
                shimmerType = shimmerType,
                label = shimmer,
                onShimmerTypeChange = onShimmerTypeChange
            )
            SliderControl(
                label = shimmerOpacityLabel,
                value = shimmerOpacity,
                range = 0f..1f,
                onValueChange = onShimmerOpacityChange
            )
            SliderControl(
                label = shimmerSpeedLabel,
                value = shimmerSpeed,
                range = 0.25f..3f,
                onValueChange = onShimmerSpeedChange
            )
            // Equal weights split the row evenly between the two buttons, with 8 dp between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                DemoButton(
                    label = pause,
                    onClick = onPauseChange,
                    modifier = Modifier.weight(1f)
                )
                DemoButton(
                    label = randomizeSeed,
                    onClick = onRandomizeSeed,
                    modifier = Modifier.weight(1f)
                )
            }
            // The readout is compiled into the UI only when BuildConfig.DEBUG is true. Even then,
            // a null debugInfo shows nothing.
            if (BuildConfig.DEBUG) {
                debugInfo?.let { info ->
                    Text(
                        text = info.debugText(),
                        modifier = Modifier.testTag(DEBUG_INFO_TAG),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.76f),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Maps the shimmer type onto a switch. Only SmokeVeins counts as on, so any other type shows as
 * off and unchecked. Turning the switch on sends SmokeVeins, and turning it off always sends None.
 */
@Composable
private fun ShimmerTypeControl(
    shimmerType: InkblotShimmerType,
    label: String,
    onShimmerTypeChange: (InkblotShimmerType) -> Unit
) {
    val valueLabel = stringResource(
        if (shimmerType == InkblotShimmerType.SmokeVeins) {
            R.string.demo_shimmer_smoke_veins
        } else {
            R.string.demo_shimmer_off
        }
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The visible text shows the formatted value name. The plain label serves only as the
        // switch's accessibility description.
        Text(
            text = stringResource(R.string.demo_shimmer_type_value, valueLabel),
            modifier = Modifier.weight(1f)
        )
        Switch(
            checked = shimmerType == InkblotShimmerType.SmokeVeins,
            onCheckedChange = { enabled ->
                onShimmerTypeChange(
                    if (enabled) {
                        InkblotShimmerType.SmokeVeins
                    } else {
                        InkblotShimmerType.None
                    }
                )
            },
            modifier = Modifier.semantics { contentDescription = label }
        )
    }
}

/**
 * Hue slider whose thumb is painted with the hue it points at. For example, a value of 120 gives a
 * fully saturated green thumb. The text shows the value rounded, so 119.6 reads as 120.
 */
@Composable
private fun InkColorSliderControl(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit
) {
    // The slider range of 0 to 360 matches the hue domain that Color.hsv takes, with saturation
    // and value fixed at full.
    val sliderColors = SliderDefaults.colors(
        thumbColor = Color.hsv(
            hue = value,
            saturation = 1f,
            value = 1f
        )
    )
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = stringResource(R.string.demo_color_value, label, value.roundToInt()))
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = label },
            colors = sliderColors,
            // The track shows the full hue spectrum instead of an active/inactive fill.
            track = SliderTracks.colorSpectrum,
            valueRange = COLOR_POSITION_RANGE
        )
    }
}

/**
 * Shows the chosen glow palette as two swatches above a slider. The slider position comes from
 * selection.index as a float. The callback gets the unrounded float, so turning it into an index
 * is left to the caller.
 */
@Composable
private fun GlowColorSliderControl(
    label: String,
    selection: GlowColorSelection,
    onValueChange: (Float) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The header shows the selection's index, not the raw slider float.
        Text(
            text = stringResource(
                R.string.demo_glow_color_value,
                selection.index
            )
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each swatch adds a suffix to the label in its description, so screen readers can
            // tell primary from accent.
            Box(
                modifier = Modifier
                    .size(SWATCH_SIZE)
                    .background(selection.palette.primary)
                    .semantics { contentDescription = "$label primary" }
            )
            Box(
                modifier = Modifier
                    .size(SWATCH_SIZE)
                    .background(selection.palette.accent)
                    .semantics { contentDescription = "$label accent" }
            )
        }
        // Because the position comes from the integer index, the thumb snaps back to a whole index
        // once the caller feeds the new selection back.
        Slider(
            value = selection.index.toFloat(),
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = label },
            valueRange = GLOW_COLOR_POSITION_RANGE
        )
    }
}

/**
 * Thin wrapper, so both action buttons share one shape and take their weight from the caller's
 * modifier.
 */
@Composable
private fun DemoButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier
) {
    Button(onClick = onClick, modifier = modifier) {
        Text(text = label)
    }
}

/**
 * Generic labelled slider. The raw float goes to the format resource as is, so how many decimals
 * show is decided by that string.
 */
@Composable
private fun SliderControl(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = stringResource(R.string.demo_control_value, label, value))
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = label },
            valueRange = range
        )
    }
}

/**
 * A composable extension because it calls stringResource. It turns the engine's debug fields into
 * one localized line.
 */
@Composable
private fun InkblotDebugInfo.debugText(): String {
    // The when covers every InkblotBackend entry shown, so the two cases map it fully to a label.
    val backendLabel = stringResource(
        when (backend) {
            InkblotBackend.Agsl -> R.string.demo_backend_agsl
            InkblotBackend.Canvas -> R.string.demo_backend_canvas
        }
    )
    // A null shimmerBackend means no shimmer renderer is active, and it is shown with the same off
    // label the shimmer switch uses.
    val shimmerBackendLabel = shimmerBackend?.let { value ->
        stringResource(
            when (value) {
                InkblotBackend.Agsl -> R.string.demo_backend_agsl
                InkblotBackend.Canvas -> R.string.demo_backend_canvas
            }
        )
    } ?: stringResource(R.string.demo_shimmer_off)
    val state = stringResource(
        if (isPaused) {
            R.string.demo_state_paused
        } else {
            R.string.demo_state_running
        }
    )
    // Shape indices are shown 1-based, so currentShapeIndex 0 appears as 1. rawProgress and
    // effectiveSeed are passed through unformatted for the resource to format.
    return stringResource(
        R.string.demo_debug_text,
        backendLabel,
        shimmerBackendLabel,
        currentShapeIndex + 1,
        nextShapeIndex + 1,
        rawProgress,
        effectiveSeed,
        state
    )
}

/**
 * Hue degrees, shared by the ink slider's range and the spectrum brush's layout.
 */
private val COLOR_POSITION_RANGE = 0f..360f
/**
 * Internal so track code outside this file can use the same height.
 */
internal val COLOR_TRACK_HEIGHT = 8.dp
private val SWATCH_SIZE = 32.dp

/**
 * Seven evenly spaced stops, one every 60 degrees, with red at both ends so the spectrum wraps.
 * Since horizontalGradient spreads the stops evenly, a point at fraction f of the width shows hue
 * f × 360. That lines up with the 0 to 360 slider, so a thumb at 180 sits over cyan.
 */
internal val COLOR_SPECTRUM_BRUSH = Brush.horizontalGradient(
    colors = listOf(
        Color.hsv(0f, 1f, 1f),
        Color.hsv(60f, 1f, 1f),
        Color.hsv(120f, 1f, 1f),
        Color.hsv(180f, 1f, 1f),
        Color.hsv(240f, 1f, 1f),
        Color.hsv(300f, 1f, 1f),
        Color.hsv(360f, 1f, 1f)
    )
)

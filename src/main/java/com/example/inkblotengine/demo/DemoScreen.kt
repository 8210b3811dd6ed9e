/*
 * Hosts the inkblot demo by holding every render setting, the current destination and the seed in
 * saveable state, and rebuilding an InkblotRenderConfig from them on each recomposition.
 * DemoMainScreen is always drawn, and DemoSettingsScreen is layered above it while Settings is the
 * destination. The settings callbacks write straight back into that state, so every change reaches
 * the renderer underneath on the next recomposition. In debug builds, renderer debug info passes
 * through an InkblotDebugThrottler into a state that the settings screen reads. nextDistinctSeed
 * backs the randomize action.
 */
package com.example.inkblotengine.demo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag

import com.example.inkblotengine.BuildConfig
import com.example.inkblotengine.engine.InkblotPalette
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.InkblotShimmerType
import com.example.inkblotengine.engine.internal.InkblotDebugInfo

import kotlin.random.Random

internal const val DEBUG_INFO_TAG = "Demo debug info"
internal const val RENDERER_TAG = "Inkblot renderer"
internal const val SETTINGS_SCROLL_TAG = "Settings controls"
internal const val SCREEN_TAG = "Demo screen"
/**
 * The palette is rotated by colorPosition minus this value. At the default position the rotation
 * is 0 degrees, and a position of 300 rotates the default palette by 30 degrees.
 */
internal const val DEFAULT_COLOR_POSITION = 270f
/**
 * The number of generator draws nextDistinctSeed tries before it falls back to flipping the sign
 * bit.
 */
private const val SEED_RETRY_LIMIT = 8
private const val DEBUG_PUBLICATION_INTERVAL_NANOS = 250_000_000L

internal val DemoColorScheme = darkColorScheme(
    primary = Color(0xFF9B51FF),
    onPrimary = Color.Black,
    secondary = Color(0xFF16C8FF),
    background = Color(0xFF030108),
    onBackground = Color(0xFFE8E0F2),
    surface = Color(0xFF030108),
    onSurface = Color(0xFFE8E0F2),
)

/**
 * The default seedGenerator is wrapped in remember so that the same lambda instance survives
 * recompositions. compactScrollState is forwarded unchanged to DemoSettingsScreen.
 */
@Composable
fun DemoScreen(
    seedGenerator: () -> Long = remember { { Random.nextLong() } },
    compactScrollState: ScrollState? = null,
) {
    // The destination is saved as its enum name, a String, so rememberSaveable can store it. Only
    // names of DemoDestination entries are ever written, so the valueOf call below always finds a
    // match.
    var destinationName by rememberSaveable { mutableStateOf(DemoDestination.Main.name) }
    var colorPosition by rememberSaveable { mutableStateOf(DEFAULT_COLOR_POSITION) }
    var glowColorPosition by rememberSaveable { mutableStateOf(DEFAULT_GLOW_COLOR_POSITION) }
    var speed by rememberSaveable { mutableStateOf(1f) }
    var distortion by rememberSaveable {
        mutableStateOf(1f)
    }
    var glow by rememberSaveable { mutableStateOf(1f) }
    var shimmerType by rememberSaveable { mutableStateOf(InkblotShimmerType.SmokeVeins) }
    var shimmerOpacity by rememberSaveable {
        mutableStateOf(0.55f)
    }
    var shimmerSpeed by rememberSaveable {
        mutableStateOf(1f)
    }
    var isPaused by rememberSaveable { mutableStateOf(false) }
    // The generator runs only on first composition. After that the saved value restores the same
    // seed across recreation until the user randomizes it.
    var explicitSeed by rememberSaveable { mutableStateOf(seedGenerator()) }
    val destination = DemoDestination.valueOf(destinationName)
    // The rotation is recomputed only when colorPosition changes. Other slider moves reuse the
    // cached palette.
    val palette = remember(colorPosition) {
        InkblotPalette.default.rotatedHueBy(degrees = colorPosition - DEFAULT_COLOR_POSITION)
    }
    val glowSelection = remember(glowColorPosition) {
        glowColorSelection(glowColorPosition)
    }
    val renderConfig = InkblotRenderConfig(
        speed = speed,
        glowIntensity = glow,
        distortionStrength = distortion,
        palette = palette,
        shimmerType = shimmerType,
        shimmerOpacity = shimmerOpacity,
        shimmerSpeed = shimmerSpeed,
        glowPalette = glowSelection.palette,
    )
    // BuildConfig.DEBUG is a compile-time constant, so the same branch runs on every composition
    // and the remember calls keep a stable order.
    val debugInfo = if (BuildConfig.DEBUG) remember { mutableStateOf<InkblotDebugInfo?>(null) } else null
    val onDebugInfo = if (BuildConfig.DEBUG) {
        // This check cannot fail, because debugInfo was created under the same DEBUG condition.
        val state = checkNotNull(debugInfo)
        val throttler = remember {
            InkblotDebugThrottler(
                publish = { state.value = it },
            )
        }
        // Keying on the remembered throttler keeps the callback's identity stable, so
        // DemoMainScreen receives the same lambda on every recomposition.
        remember(throttler) {
            { info: InkblotDebugInfo -> throttler.onDebugInfo(info) }
        }
    } else {
        null
    }

    // The handler is enabled only while Settings is shown, so on Main the system back action
    // behaves as usual.
    BackHandler(enabled = destination == DemoDestination.Settings) {
        destinationName = DemoDestination.Main.name
    }

    MaterialTheme(colorScheme = DemoColorScheme) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag(SCREEN_TAG),
            color = DemoColorScheme.background,
            contentColor = DemoColorScheme.onBackground,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The main screen stays composed underneath Settings, and the seed and config keep
                // flowing to it. It is only told that it is covered.
                DemoMainScreen(
                    config = renderConfig,
                    seed = explicitSeed,
                    isPaused = isPaused,
                    debugSink = onDebugInfo,
                    isCoveredBySettings = destination == DemoDestination.Settings,
                    onOpenSettings = { destinationName = DemoDestination.Settings.name },
                )

                // The settings screen is declared after the main screen in the same Box, so it
                // draws on top of it.
                if (destination == DemoDestination.Settings) {
                    DemoSettingsScreen(
                        colorPosition = colorPosition,
                        glowColorSelection = glowSelection,
                        speed = speed,
                        distortion = distortion,
                        glow = glow,
                        shimmerType = shimmerType,
                        shimmerOpacity = shimmerOpacity,
                        shimmerSpeed = shimmerSpeed,
                        isPaused = isPaused,
                        debugInfo = debugInfo?.value,
                        scrollState = compactScrollState,
                        onBack = { destinationName = DemoDestination.Main.name },
                        onColorPositionChange = { colorPosition = it },
                        onGlowColorPositionChange = { glowColorPosition = it },
                        onSpeedChange = { speed = it },
                        onDistortionChange = { distortion = it },
                        onGlowChange = { glow = it },
                        onShimmerTypeChange = { shimmerType = it },
                        onShimmerOpacityChange = { shimmerOpacity = it },
                        onShimmerSpeedChange = { shimmerSpeed = it },
                        onPauseChange = { isPaused = !isPaused },
                        onRandomizeSeed = {
                            explicitSeed = nextDistinctSeed(explicitSeed, seedGenerator)
                        },
                    )
                }
            }
        }
    }
}

/**
 * The function returns the first draw that differs from current. If all 8 draws equal current, for
 * example a generator that always returns 5 while current is 5, it returns 5 xor Long.MIN_VALUE,
 * which is -9223372036854775803.
 */
internal fun nextDistinctSeed(current: Long, seedGenerator: () -> Long): Long {
    repeat(SEED_RETRY_LIMIT) {
        val candidate = seedGenerator()
        if (candidate != current) return candidate
    }
    // Flipping the sign bit guarantees a seed different from the current one.
    return current xor Long.MIN_VALUE
}

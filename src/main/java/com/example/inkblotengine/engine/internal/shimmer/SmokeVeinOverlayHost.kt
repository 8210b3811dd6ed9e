/*
 * Drives a smoke-vein overlay by advancing a controller, keyed to the base state's seed, once per
 * frame and handing its snapshot to the renderer. The frame loop runs only while the lifecycle is
 * at least STARTED. It reads the latest speed and pause flag through updated-state holders, so
 * changes to them never restart the loop. Each frame writes either the advanced state or the
 * current snapshot into a Compose state, which recomposes and redraws. After each successful
 * composition, the current state also goes to the optional sink.
 */
package com.example.inkblotengine.engine.internal.shimmer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.example.inkblotengine.engine.InkblotGlowPalette
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.morph.FrameTimeTracker
import com.example.inkblotengine.engine.internal.render.shimmer.SmokeVeinRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

/**
 * XORed into the base seed so the smoke controller's seed differs from the base seed while staying
 * a fixed function of it.
 */
private const val SMOKE_SEED_SALT = 0x5F3759DF5F3759DFL

@Composable
internal fun SmokeVeinOverlayHost(
    modifier: Modifier,
    baseState: InkblotRenderState,
    shapeLibrary: InkblotShapeLibrary,
    renderer: SmokeVeinRenderer,
    opacity: Float,
    speed: Float,
    distortionStrength: Float,
    glowIntensity: Float,
    glowPalette: InkblotGlowPalette?,
    isPaused: Boolean,
    stateSink: ((SmokeVeinRenderState) -> Unit)? = null,
) {
    // A new controller, and with it fresh smoke state, is built only when the seed changes; it
    // starts with this composition's pause flag.
    val controller = remember(baseState.seed) {
        SmokeVeinController(seed = baseState.seed xor SMOKE_SEED_SALT).also { newController ->
            newController.setPaused(isPaused)
        }
    }
    // Keyed on the controller, so a new controller resets the state to that controller's first
    // snapshot.
    val renderState = remember(controller) { mutableStateOf(controller.snapshot()) }
    val currentSpeed by rememberUpdatedState(speed)
    val currentIsPaused by rememberUpdatedState(isPaused)
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle

    // Applies a pause change at once, even while frames are not ticking because the lifecycle is
    // below STARTED.
    LaunchedEffect(controller, isPaused) {
        controller.setPaused(isPaused)
        renderState.value = controller.snapshot()
    }

    // repeatOnLifecycle cancels this loop when the lifecycle drops below STARTED and reruns it on
    // return, each time with a new tracker.
    LaunchedEffect(controller, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            val tracker = FrameTimeTracker()

            while (true) {
                withFrameNanos { frameTimeNanos ->
                    val resolvedPaused = currentIsPaused
                    controller.setPaused(resolvedPaused)

                    val deltaSec = tracker.nextDeltaSeconds(frameTimeNanos, resolvedPaused)
                    // A delta of zero or less leaves time unadvanced and only republishes the
                    // controller's current snapshot.
                    renderState.value = if (deltaSec > 0f) {
                        controller.advance(
                            frameDeltaSeconds = deltaSec,
                            speed = currentSpeed,
                        )
                    } else {
                        controller.snapshot()
                    }
                }
            }
        }
    }

    val snapshot = renderState.value
    renderer.Render(
        baseState = baseState,
        smokeState = snapshot,
        shapeLibrary = shapeLibrary,
        modifier = modifier,
        opacity = opacity,
        distortionStrength = distortionStrength,
        glowIntensity = glowIntensity,
        glowPalette = glowPalette,
    )
    // Runs only after a successful composition, so the sink gets the same state that was just
    // rendered.
    SideEffect {
        stateSink?.invoke(renderState.value)
    }
}

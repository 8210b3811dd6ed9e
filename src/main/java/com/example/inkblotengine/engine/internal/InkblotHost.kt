/*
 * Draws an animated inkblot that morphs between shapes. A morph controller, created per effective
 * seed, produces render-state snapshots. A lifecycle-bound loop writes those snapshots into
 * Compose state, and a renderer backend draws them, with an optional smoke-vein overlay on top.
 * The shape library is remembered per Resources and disposed when it is replaced or leaves
 * composition. The loop reads config, pause flag and frame sink through updated-state holders, so
 * it keeps running while always seeing their latest values.
 */
package com.example.inkblotengine.engine.internal

import android.content.res.Resources
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.InkblotShimmerType
import com.example.inkblotengine.engine.internal.config.sanitized
import com.example.inkblotengine.engine.internal.morph.InkblotMorphController
import com.example.inkblotengine.engine.internal.render.rememberInkblotRenderer
import com.example.inkblotengine.engine.internal.render.shimmer.rememberSmokeVeinRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import com.example.inkblotengine.engine.internal.shimmer.SmokeVeinOverlayHost
import com.example.inkblotengine.engine.internal.shimmer.SmokeVeinRenderState
import kotlin.random.Random

/**
 * Owns host-level animation state and delegates pixel mutation to a [com.example.inkblotengine.engine.internal.render.InkblotRenderer]
 * backend.
 */
@Composable
internal fun InkblotHost(
    modifier: Modifier,
    config: InkblotRenderConfig,
    seed: Long?,
    isPaused: Boolean,
    debugSink: ((InkblotDebugInfo) -> Unit)? = null,
    frameSink: (() -> Unit)? = null,
    smokeStateSink: ((SmokeVeinRenderState) -> Unit)? = null,
    shapeLibraryFactory: (Resources) -> InkblotShapeLibrary = { InkblotShapeLibrary(it) },
) {
    val resources = LocalResources.current
    // Keyed on resources, so a new Resources instance builds a new library; the DisposableEffect
    // below then disposes the old one.
    val shapeLibrary = remember(resources) { shapeLibraryFactory(resources) }
    // Falls back to a random seed that stays stable across recompositions.
    val rememberedRandomSeed = remember { Random.nextLong() }
    val effectiveSeed = seed ?: rememberedRandomSeed
    // A changed seed creates a fresh controller and drops the current morph progress. The paused
    // flag is applied before the first snapshot, so the initial state already reflects it.
    // shapeCount is read only when the controller is created.
    val controller = remember(effectiveSeed) {
        InkblotMorphController(seed = effectiveSeed, shapeCount = shapeLibrary.size).also {
            it.setPaused(isPaused)
        }
    }
    // Keyed on controller, so a new controller starts from its own snapshot instead of showing the
    // previous controller's last frame.
    var renderState by remember(controller) {
        mutableStateOf(controller.snapshot())
    }
    val safeConfig = config.sanitized()
    // These holders let the long-running loop below read new values without being restarted when
    // config, pause flag or frame sink change.
    val latestConfig = rememberUpdatedState(safeConfig)
    val latestPaused = rememberUpdatedState(isPaused)
    val latestFrameSink = rememberUpdatedState(frameSink)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val renderer = rememberInkblotRenderer()
    // The smoke renderer is only remembered while the shimmer type is SmokeVeins; switching type
    // adds or drops it.
    val smokeRenderer = if (safeConfig.shimmerType == InkblotShimmerType.SmokeVeins) {
        rememberSmokeVeinRenderer()
    } else {
        null
    }

    DisposableEffect(shapeLibrary) {
        onDispose {
            shapeLibrary.dispose()
        }
    }

    // Re-runs each time isPaused flips, pushing the flag into the controller and refreshing
    // renderState right away, without waiting for the loop to emit.
    LaunchedEffect(controller, isPaused) {
        controller.setPaused(isPaused)
        renderState = controller.snapshot()
    }

    LaunchedEffect(controller, lifecycle) {
        // The loop runs only while the lifecycle is at least STARTED. It is cancelled below that
        // state and restarted on return, and also restarted when controller or lifecycle change.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            runInkblotHostLoop(
                controller = controller,
                currentPaused = latestPaused,
                currentConfig = latestConfig,
                onRenderState = { renderState = it },
                currentFrameSink = latestFrameSink,
            )
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The overlay is composed after the base renderer in the same Box, so it draws on top;
        // both fill the Box.
        renderer.Render(
            state = renderState,
            shapeLibrary = shapeLibrary,
            config = safeConfig,
            modifier = Modifier.matchParentSize(),
        )

        smokeRenderer?.let { activeSmokeRenderer ->
            SmokeVeinOverlayHost(
                modifier = Modifier.matchParentSize(),
                baseState = renderState,
                shapeLibrary = shapeLibrary,
                renderer = activeSmokeRenderer,
                opacity = safeConfig.shimmerOpacity,
                speed = safeConfig.shimmerSpeed,
                distortionStrength = safeConfig.distortionStrength,
                glowIntensity = safeConfig.glowIntensity,
                glowPalette = safeConfig.glowPalette,
                isPaused = isPaused,
                stateSink = smokeStateSink,
            )
        }
    }

    // The debug info is rebuilt on every composition. SideEffect hands it to the sink only after
    // that composition is applied, so the sink never sees values from a discarded composition.
    if (debugSink != null) {
        val debugInfo = InkblotDebugInfo(
            backend = renderer.backend,
            currentShapeIndex = renderState.currentShapeIndex,
            nextShapeIndex = renderState.nextShapeIndex,
            rawProgress = renderState.rawProgress,
            easedProgress = renderState.easedProgress,
            effectiveSeed = renderState.seed,
            transitionDurationSeconds = renderState.transitionDurationSeconds,
            isPaused = renderState.isPaused,
            shimmerBackend = smokeRenderer?.backend,
        )
        SideEffect {
            debugSink(debugInfo)
        }
    }
}

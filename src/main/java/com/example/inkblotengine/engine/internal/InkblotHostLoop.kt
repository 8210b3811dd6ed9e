package com.example.inkblotengine.engine.internal

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.internal.morph.FrameTimeTracker
import com.example.inkblotengine.engine.internal.morph.InkblotMorphController

/**
 * InkblotHost's frame loop: every frame applies the newest pause flag, advances the morph at the
 * newest config speed, publishes the snapshot and calls the frame sink. Runs until cancelled.
 */
internal suspend fun runInkblotHostLoop(
    controller: InkblotMorphController,
    currentPaused: State<Boolean>,
    currentConfig: State<InkblotRenderConfig>,
    onRenderState: (InkblotRenderState) -> Unit,
    currentFrameSink: State<(() -> Unit)?>,
) {
    val tracker = FrameTimeTracker()
    while (true) {
        withFrameNanos { frameTimeNanos ->
            val paused = currentPaused.value
            controller.setPaused(paused)
            val deltaSeconds = tracker.nextDeltaSeconds(frameTimeNanos, paused)
            onRenderState(controller.advance(frameDeltaSeconds = deltaSeconds, speed = currentConfig.value.speed))
            currentFrameSink.value?.invoke()
        }
    }
}

/*
 * Throttles smoke-vein redraws: shouldRender compares each new input with the last one that
 * rendered, and also allows a render once 50 ms have passed since then. Only a render updates the
 * stored input and time, and reset clears both so the next call renders.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.canvas

import android.os.SystemClock

internal class SmokeVeinRenderCadence(
    private val monotonicNanos: () -> Long = SystemClock::elapsedRealtimeNanos
) {
    private var lastInput: SmokeVeinRenderInput? = null
    /**
     * Long.MIN_VALUE means no render yet; now minus it overflows, so the first decision rests on
     * the null input check instead.
     */
    private var lastRenderNanos: Long = Long.MIN_VALUE

    /**
     * Renders when any input changed (shape library and SDF buffers by identity)
     * or when the render interval has elapsed since the last render.
     */
    fun shouldRender(input: SmokeVeinRenderInput): Boolean {
        val now = monotonicNanos()
        val previous = lastInput
        val shouldRender = previous == null ||
            previous.shapeLibrary !== input.shapeLibrary ||
            previous.currentShapeIndex != input.currentShapeIndex ||
            previous.nextShapeIndex != input.nextShapeIndex ||
            previous.outputSize != input.outputSize ||
            previous.opacity != input.opacity ||
            previous.distortionStrength != input.distortionStrength ||
            previous.glowIntensity != input.glowIntensity ||
            previous.glowPalette != input.glowPalette ||
            previous.currentSdf !== input.currentSdf ||
            previous.nextSdf !== input.nextSdf ||
            now - lastRenderNanos >= RENDER_INTERVAL_NANOS

        if (shouldRender) {
            lastInput = input
            lastRenderNanos = now
        }
        return shouldRender
    }

    fun reset() {
        lastInput = null
        lastRenderNanos = Long.MIN_VALUE
    }

    private companion object {
        /**
         * 50,000,000 ns is 50 ms, so at most about 20 renders per second happen while nothing
         * changes.
         */
        const val RENDER_INTERVAL_NANOS = 50_000_000L
    }
}

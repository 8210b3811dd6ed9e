package com.example.inkblotengine.engine.internal.morph

/** Turns frame timestamps into frame deltas for the controllers. */
internal class FrameTimeTracker {
    private var lastFrameTimeNanos: Long? = null

    /**
     * Seconds since the previous frame; 0 on the first frame and while paused. Paused frames still
     * move the reference time, so the first frame after a resume does not jump.
     */
    fun nextDeltaSeconds(frameTimeNanos: Long, paused: Boolean): Float {
        val previous = lastFrameTimeNanos
        lastFrameTimeNanos = frameTimeNanos
        if (previous == null || paused) return 0f
        return (frameTimeNanos - previous).coerceAtLeast(0L) / NANOS_PER_SECOND
    }

    private companion object {
        const val NANOS_PER_SECOND = 1_000_000_000f
    }
}

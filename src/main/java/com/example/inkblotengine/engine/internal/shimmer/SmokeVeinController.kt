package com.example.inkblotengine.engine.internal.shimmer

/**
 * Deterministic elapsed-time source for the smoke shader.
 *
 * Elapsed time is accumulated instead of derived from wall-clock time, so
 * pause freezes the next delta and resume continues from the same smoke
 * pattern without a jump.
 */
internal class SmokeVeinController(private val seed: Long) {
    private var elapsedSeconds = 0.0
    private var isPaused = false

    fun setPaused(paused: Boolean) {
        isPaused = paused
    }

    /**
     * Advances the shader time once for a host frame.
     *
     * Invalid deltas never move the cursor backward; zero/negative deltas
     * freeze the smoke at the returned [SmokeVeinRenderState.elapsedSeconds].
     */
    fun advance(frameDeltaSeconds: Float, speed: Float): SmokeVeinRenderState {
        // Frame time spent paused is dropped, not carried over to the next call.
        if (isPaused) return snapshot()
        // A stalled frame counts as at most 0.1 s, and speed is capped at 3, so one call adds no
        // more than 0.3 s.
        val activeDeltaSeconds = safeDelta(frameDeltaSeconds) * safeSpeed(speed)
        if (activeDeltaSeconds == 0f) return snapshot()
        // Summing in Double keeps small deltas from being lost as the total grows.
        elapsedSeconds += activeDeltaSeconds.toDouble()
        return snapshot()
    }

    /** Returns the elapsed time that [advance] has accumulated so far. */
    fun snapshot(): SmokeVeinRenderState {
        return SmokeVeinRenderState(elapsedSeconds = elapsedSeconds, seed = seed, isPaused = isPaused)
    }

    private fun safeDelta(deltaSeconds: Float): Float {
        if (!deltaSeconds.isFinite() || deltaSeconds <= 0f) return 0f
        return deltaSeconds.coerceAtMost(MAX_DELTA_SECONDS)
    }

    private fun safeSpeed(speed: Float): Float {
        if (!speed.isFinite()) return 0f
        // Negative speeds clamp to 0, so elapsed time never decreases.
        return speed.coerceIn(0f, MAX_SPEED)
    }

    private companion object {
        const val MAX_DELTA_SECONDS: Float = 0.1f
        const val MAX_SPEED: Float = 3f
    }
}

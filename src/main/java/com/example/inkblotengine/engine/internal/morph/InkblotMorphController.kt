package com.example.inkblotengine.engine.internal.morph

import com.example.inkblotengine.engine.internal.InkblotRenderState
import kotlin.math.PI
import kotlin.random.Random

/**
 * Deterministic morph sequence: the seed alone decides the shape order and each transition's
 * duration. Time is accumulated per frame, so pause drops frames and resume continues from the
 * same progress.
 */
internal class InkblotMorphController(private val seed: Long, private val shapeCount: Int) {
    private val random = Random(seed)
    private var currentShapeIndex = random.nextInt(shapeCount)
    private var nextShapeIndex = nextShapeAfter(currentShapeIndex)
    private var transitionDurationSeconds = nextDurationSeconds()
    private var transitionElapsedSeconds = 0.0
    private var elapsedSeconds = 0.0
    private var isPaused = false

    fun setPaused(paused: Boolean) {
        isPaused = paused
    }

    /** Advances the morph once for a host frame; speed scales the frame's time. */
    fun advance(frameDeltaSeconds: Float, speed: Float): InkblotRenderState {
        // Frame time spent paused is dropped, not carried over to the next call.
        if (isPaused) return snapshot()
        val activeDeltaSeconds = safeDelta(frameDeltaSeconds) * safeSpeed(speed)
        if (activeDeltaSeconds == 0f) return snapshot()
        elapsedSeconds += activeDeltaSeconds.toDouble()
        transitionElapsedSeconds += activeDeltaSeconds.toDouble()
        // At the end of a transition the next shape becomes current and a new next is drawn.
        while (transitionElapsedSeconds >= transitionDurationSeconds) {
            transitionElapsedSeconds -= transitionDurationSeconds
            currentShapeIndex = nextShapeIndex
            nextShapeIndex = nextShapeAfter(currentShapeIndex)
            transitionDurationSeconds = nextDurationSeconds()
        }
        return snapshot()
    }

    fun snapshot(): InkblotRenderState {
        val rawProgress = (transitionElapsedSeconds / transitionDurationSeconds).toFloat().coerceIn(0f, 1f)
        return InkblotRenderState(
            currentShapeIndex = currentShapeIndex,
            nextShapeIndex = nextShapeIndex,
            rawProgress = rawProgress,
            // Smoothstep easing: the morph starts and ends at rest.
            easedProgress = rawProgress * rawProgress * (3f - 2f * rawProgress),
            transitionDurationSeconds = transitionDurationSeconds,
            seed = seed,
            isPaused = isPaused,
            elapsedSeconds = elapsedSeconds,
            distortionPhase = ((elapsedSeconds * DISTORTION_PHASE_RATE) % TAU).toFloat(),
            palettePhase = ((elapsedSeconds * PALETTE_PHASE_RATE) % TAU).toFloat()
        )
    }

    private fun nextShapeAfter(shapeIndex: Int): Int {
        // Draws from the other shapeCount - 1 shapes, so the next shape never repeats the current.
        return (shapeIndex + 1 + random.nextInt(shapeCount - 1)) % shapeCount
    }

    private fun nextDurationSeconds(): Float =
        MIN_DURATION_SECONDS + random.nextFloat() * (MAX_DURATION_SECONDS - MIN_DURATION_SECONDS)

    private fun safeDelta(deltaSeconds: Float): Float {
        if (!deltaSeconds.isFinite() || deltaSeconds <= 0f) return 0f
        return deltaSeconds.coerceAtMost(MAX_DELTA_SECONDS)
    }

    private fun safeSpeed(speed: Float): Float {
        if (!speed.isFinite()) return 0f
        return speed.coerceIn(0f, MAX_SPEED)
    }

    private companion object {
        const val MIN_DURATION_SECONDS = 3f
        const val MAX_DURATION_SECONDS = 6f
        const val MAX_DELTA_SECONDS = 0.1f
        const val MAX_SPEED = 4f
        const val DISTORTION_PHASE_RATE = 0.35
        const val PALETTE_PHASE_RATE = 0.22
        const val TAU = 2.0 * PI
    }
}

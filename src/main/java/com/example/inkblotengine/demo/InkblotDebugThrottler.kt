/*
 * Forwards debug info to a callback at a limited rate. An update passes if any listed field
 * differs from the last published info, or if at least the minimum interval has passed since that
 * publish. Any other update is dropped without being stored, and the injected clock is read once
 * per call.
 */
package com.example.inkblotengine.demo

import com.example.inkblotengine.engine.internal.InkblotDebugInfo

internal class InkblotDebugThrottler(
    private val minIntervalNanos: Long = DEFAULT_MIN_INTERVAL_NANOS,
    private val nanoTime: () -> Long = System::nanoTime,
    private val publish: (InkblotDebugInfo) -> Unit
) {
    private var lastPublished: InkblotDebugInfo? = null
    private var lastPublishedAtNanos: Long? = null

    fun onDebugInfo(info: InkblotDebugInfo) {
        val previous = lastPublished
        val timestamp = nanoTime()
        val structuralChange = previous == null ||
            previous.backend != info.backend ||
            previous.shimmerBackend != info.shimmerBackend ||
            previous.currentShapeIndex != info.currentShapeIndex ||
            previous.nextShapeIndex != info.nextShapeIndex ||
            previous.effectiveSeed != info.effectiveSeed ||
            previous.isPaused != info.isPaused
        // This is true before the first publish, since there is no timestamp yet.
        val ratePermitsUpdate = lastPublishedAtNanos
            ?.let { timestamp - it >= minIntervalNanos } ?: true

        if (structuralChange || ratePermitsUpdate) {
            lastPublished = info
            lastPublishedAtNanos = timestamp
            publish(info)
        }
    }

    private companion object {
        /**
         * This is 250 milliseconds in nanoseconds.
         */
        const val DEFAULT_MIN_INTERVAL_NANOS = 250_000_000L
    }
}

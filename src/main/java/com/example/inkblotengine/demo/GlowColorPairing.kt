/*
 * Maps a slider position to a pair of glow colors. The position is rounded to one of 4096 steps
 * and split into a primary and an accent hue bucket, and each bucket becomes an HSL color on a
 * shared 64-step hue wheel.
 */
package com.example.inkblotengine.demo

import androidx.compose.ui.graphics.Color
import com.example.inkblotengine.engine.InkblotGlowPalette
import kotlin.math.roundToInt

internal const val DEFAULT_GLOW_COLOR_POSITION = 2540f
internal val GLOW_COLOR_POSITION_RANGE = 0f..4095f

private const val GLOW_COLOR_POSITION_STEPS = 4096
private const val GLOW_COLOR_BUCKET_COUNT = 64
private const val PRIMARY_HUE_STEP_DEGREES = 360f / GLOW_COLOR_BUCKET_COUNT
private const val SECONDARY_HUE_STEP = 37
private const val SECONDARY_HUE_OFFSET = 17

internal fun glowColorSelection(position: Float): GlowColorSelection {
    // Non-finite input falls back to the default position; out-of-range values are clamped to 0
    // through 4095.
    val safePosition = if (position.isFinite()) position else DEFAULT_GLOW_COLOR_POSITION
    val index = safePosition.roundToInt()
        .coerceIn(0, GLOW_COLOR_POSITION_STEPS - 1)
    val primaryBucket = index / GLOW_COLOR_BUCKET_COUNT
    val positionInBucket = index % GLOW_COLOR_BUCKET_COUNT
    // Because 37 is odd, the 64 offsets inside one primary bucket give 64 different accent
    // buckets; for example, 2540 gives primary 39, offset 44 and accent (663 + 1628) % 64 = 51.
    val accentBucket = (
        primaryBucket * SECONDARY_HUE_OFFSET +
            positionInBucket * SECONDARY_HUE_STEP
        ) % GLOW_COLOR_BUCKET_COUNT

    return GlowColorSelection(
        index = index,
        primaryBucket = primaryBucket,
        accentBucket = accentBucket,
        palette = InkblotGlowPalette(
            primary = bucketColor(primaryBucket, lightness = 0.58f),
            accent = bucketColor(accentBucket, lightness = 0.70f)
        )
    )
}

private fun bucketColor(
    bucket: Int,
    lightness: Float
): Color = Color.hsl(
    hue = bucket * PRIMARY_HUE_STEP_DEGREES,
    saturation = 0.86f,
    lightness = lightness
)

/*
 * Holds the rounded step, both hue buckets and their colors for one glow pairing.
 */
package com.example.inkblotengine.demo

import com.example.inkblotengine.engine.InkblotGlowPalette

internal data class GlowColorSelection(
    val index: Int,
    val primaryBucket: Int,
    val accentBucket: Int,
    val palette: InkblotGlowPalette
) {
    val bucketPair: Pair<Int, Int>
        get() = primaryBucket to accentBucket
}

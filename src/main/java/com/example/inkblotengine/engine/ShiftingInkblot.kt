/*
 * Exposes a composable that forwards its modifier, render config, optional seed and pause flag
 * unchanged to InkblotHost, which does all the drawing.
 */
package com.example.inkblotengine.engine

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.inkblotengine.engine.internal.InkblotHost

@Composable
fun ShiftingInkblot(
    modifier: Modifier = Modifier,
    config: InkblotRenderConfig = InkblotRenderConfig(),
    seed: Long? = null,
    isPaused: Boolean = false
) {
    InkblotHost(
        modifier = modifier,
        config = config,
        seed = seed,
        isPaused = isPaused
    )
}

@file:JvmName("SmokeVeinRendererKt")

package com.example.inkblotengine.engine.internal.render.shimmer

import android.os.Build

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.inkblotengine.engine.internal.render.shimmer.agsl.createAgslSmokeVeinRenderer
import com.example.inkblotengine.engine.internal.render.shimmer.canvas.CanvasSmokeVeinRenderer

@Composable
internal fun rememberSmokeVeinRenderer(): SmokeVeinRenderer {
    return remember {
        // AGSL needs API 33, so older devices fall back to Canvas. With no remember keys, the
        // choice is made once per composition.
        if (Build.VERSION.SDK_INT >= 33) {
            createAgslSmokeVeinRenderer()
        } else {
            CanvasSmokeVeinRenderer()
        }
    }
}

/*
 * Declares the contract for drawing one frame and picks its implementation by platform level.
 * rememberInkblotRenderer returns the AGSL renderer on API 33 and up and the Canvas one below it.
 * Callers then hand each frame's state, the shape library and the config to Render.
 */
package com.example.inkblotengine.engine.internal.render

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.agsl.AgslInkblotRenderer
import com.example.inkblotengine.engine.internal.render.canvas.CanvasInkblotRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

/** Draws one frame of the inkblot. */
internal interface InkblotRenderer {
    val backend: InkblotBackend

    @Composable
    fun Render(
        state: InkblotRenderState,
        shapeLibrary: InkblotShapeLibrary,
        modifier: Modifier,
        config: InkblotRenderConfig,
    )
}

@Composable
internal fun rememberInkblotRenderer(): InkblotRenderer {
    // remember keeps the chosen renderer for as long as this call stays in the composition, so
    // recomposition reuses the same instance.
    return remember {
        // AGSL needs API 33, so older devices fall back to Canvas.
        if (Build.VERSION.SDK_INT >= 33) {
            AgslInkblotRenderer()
        } else {
            CanvasInkblotRenderer()
        }
    }
}

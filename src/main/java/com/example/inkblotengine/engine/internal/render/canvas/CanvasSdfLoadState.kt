package com.example.inkblotengine.engine.internal.render.canvas

import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

internal sealed interface CanvasSdfLoadState {
    data object Loading : CanvasSdfLoadState

    /**
     * Ready and Failed record the library and index behind the result, so a result left over from
     * earlier keys can be told apart.
     */
    data class Ready(
        val shapeLibrary: InkblotShapeLibrary,
        val index: Int,
        val sdf: ByteArray
    ) : CanvasSdfLoadState

    data class Failed(
        val shapeLibrary: InkblotShapeLibrary,
        val index: Int,
        val error: IllegalStateException
    ) : CanvasSdfLoadState
}

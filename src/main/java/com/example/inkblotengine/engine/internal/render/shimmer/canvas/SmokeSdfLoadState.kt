/*
 * Tracks loading of one SDF byte buffer for a shape library and index. Ready holds the bytes and
 * Failed the error; both keep the library, index and loader that produced them.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.canvas

import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

internal sealed interface SmokeSdfLoadState {
    data object Loading : SmokeSdfLoadState

    data class Ready(
        val shapeLibrary: InkblotShapeLibrary,
        val index: Int,
        val loader: suspend (InkblotShapeLibrary, Int) -> ByteArray,
        val sdf: ByteArray
    ) : SmokeSdfLoadState

    data class Failed(
        val shapeLibrary: InkblotShapeLibrary,
        val index: Int,
        val loader: suspend (InkblotShapeLibrary, Int) -> ByteArray,
        val error: IllegalStateException
    ) : SmokeSdfLoadState
}

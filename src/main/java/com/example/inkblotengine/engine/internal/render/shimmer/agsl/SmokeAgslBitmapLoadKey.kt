/*
 * Identifies one bitmap load by library, index and loader. The library and loader are compared by
 * reference, so two distinct instances with equal values count as different keys.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.agsl

import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import android.graphics.Bitmap

/** Load key compared by identity of the library and the loader. */
internal class SmokeAgslBitmapLoadKey(
    private val shapeLibrary: InkblotShapeLibrary,
    private val index: Int,
    private val loader: suspend (InkblotShapeLibrary, Int) -> Bitmap
) {
    override fun equals(other: Any?): Boolean =
        other is SmokeAgslBitmapLoadKey &&
            other.shapeLibrary === shapeLibrary &&
            other.index == index &&
            other.loader === loader

    /**
     * Identity hashes keep the hash consistent with the === checks in equals.
     */
    override fun hashCode(): Int {
        var result = System.identityHashCode(shapeLibrary)
        result = 31 * result + index
        result = 31 * result + System.identityHashCode(loader)
        return result
    }
}

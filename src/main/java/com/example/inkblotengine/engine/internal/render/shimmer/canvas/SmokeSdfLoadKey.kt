/*
 * Identifies one SDF load request by library, index and loader, so it can serve as a map or set
 * key.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.canvas

import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

// Compares library and loader by identity.
internal class SmokeSdfLoadKey(
    private val shapeLibrary: InkblotShapeLibrary,
    private val index: Int,
    private val loader: suspend (InkblotShapeLibrary, Int) -> ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is SmokeSdfLoadKey &&
            other.shapeLibrary === shapeLibrary &&
            other.index == index &&
            other.loader === loader

    /**
     * Uses identity hashes to stay consistent with the identity checks in equals. Two equal keys
     * therefore always hash alike.
     */
    override fun hashCode(): Int =
        31 * (31 * System.identityHashCode(shapeLibrary) + index) +
            System.identityHashCode(loader)
}

/*
 * Holds SDF byte arrays by index for one owner, a shape library and loader pair compared by
 * identity. Call updateOwner before sdfFor or put whenever that pair may have changed, because it
 * clears all entries when a different pair arrives. sdfFor and put ignore any other pair,
 * returning null or dropping the value. At most four arrays are kept, and the least recently used
 * is evicted.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.canvas

import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

internal class SmokeSdfCache {
    // Access-ordered so the least recently used entry is evicted first.
    private val values = LinkedHashMap<Int, ByteArray>(CACHE_CAPACITY, 0.75f, true)
    private var ownerLibrary: InkblotShapeLibrary? = null
    private var ownerLoader: (suspend (InkblotShapeLibrary, Int) -> ByteArray)? = null

    fun updateOwner(
        shapeLibrary: InkblotShapeLibrary,
        loader: suspend (InkblotShapeLibrary, Int) -> ByteArray,
    ): Boolean {
        if (ownerLibrary === shapeLibrary && ownerLoader === loader) {
            return false
        }
        ownerLibrary = shapeLibrary
        ownerLoader = loader
        values.clear()
        return true
    }

    fun sdfFor(
        shapeLibrary: InkblotShapeLibrary,
        loader: suspend (InkblotShapeLibrary, Int) -> ByteArray,
        index: Int,
    ): ByteArray? {
        // Until updateOwner runs, both owners are null, so every lookup misses.
        if (ownerLibrary !== shapeLibrary || ownerLoader !== loader) {
            return null
        }
        return values[index]
    }

    fun put(
        shapeLibrary: InkblotShapeLibrary,
        loader: suspend (InkblotShapeLibrary, Int) -> ByteArray,
        index: Int,
        sdf: ByteArray,
    ) {
        if (ownerLibrary !== shapeLibrary || ownerLoader !== loader) {
            return
        }
        values[index] = sdf
        // Reads in sdfFor also refresh access order, so the first entry is the least recently read
        // or written. A fifth distinct put removes exactly one entry.
        while (values.size > CACHE_CAPACITY) {
            val iterator = values.entries.iterator()
            iterator.next()
            iterator.remove()
        }
    }

    private companion object {
        const val CACHE_CAPACITY = 4
    }
}

/*
 * Keeps up to four bitmaps keyed by index for one library-and-loader pair, matched by reference
 * identity. Until updateOwner sets that pair, bitmapFor returns null and put does nothing.
 * Afterwards, any call with a different pair is ignored in the same way, and switching the pair
 * drops every cached entry.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.agsl

import android.graphics.Bitmap
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

/**
 * LRU cache of loaded bitmaps for the current library and loader.
 * Does not own [Bitmap] lifetimes.
 */
internal class SmokeAgslBitmapCache {
    private var ownerLibrary: InkblotShapeLibrary? = null
    private var ownerLoader: (suspend (InkblotShapeLibrary, Int) -> Bitmap)? = null
    /**
     * The map is in access order, so each get or put moves that key to the end, and the iterator's
     * first entry is the least recently used one.
     */
    private val values = LinkedHashMap<Int, Bitmap>(CACHE_CAPACITY, 0.75f, true)

    fun updateOwner(
        shapeLibrary: InkblotShapeLibrary,
        loader: suspend (InkblotShapeLibrary, Int) -> Bitmap
    ) {
        if (ownerLibrary === shapeLibrary && ownerLoader === loader) return
        ownerLibrary = shapeLibrary
        ownerLoader = loader
        values.clear()
    }

    fun bitmapFor(
        shapeLibrary: InkblotShapeLibrary,
        loader: suspend (InkblotShapeLibrary, Int) -> Bitmap,
        index: Int
    ): Bitmap? {
        val map = values.takeIf { ownerLibrary === shapeLibrary && ownerLoader === loader }
        return map?.get(index)
    }

    fun put(
        shapeLibrary: InkblotShapeLibrary,
        loader: suspend (InkblotShapeLibrary, Int) -> Bitmap,
        index: Int,
        bitmap: Bitmap
    ) {
        if (ownerLibrary !== shapeLibrary || ownerLoader !== loader) return
        values[index] = bitmap
        // Evicts from the head: for example, putting a fifth distinct index removes the entry
        // touched longest ago.
        while (values.size > CACHE_CAPACITY) {
            val eldest = values.entries.iterator()
            eldest.next()
            eldest.remove()
        }
    }

    private companion object {
        const val CACHE_CAPACITY = 4
    }
}

/*
 * Serves thirty square shape drawables, each a 1024x1024 source bitmap and a 256x256 byte grid
 * taken from the red channel of a downscaled copy. The library decodes bitmaps on demand and keeps
 * only the four most recently used. It keeps each byte grid until dispose. One lock guards both
 * caches and the disposed flag. After dispose, both getters throw IllegalStateException, and a
 * second dispose does nothing.
 */
package com.example.inkblotengine.engine.internal.shape

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.LruCache
import com.example.inkblotengine.R

internal class InkblotShapeLibrary(private val resources: Resources) {
    private val cacheLock = Any()
    private val bitmapCache = LruCache<Int, Bitmap>(BITMAP_CACHE_SIZE)
    /**
     * One slot per shape index, filled on first request and not evicted before dispose; when full
     * it holds 30 × 65,536 bytes.
     */
    private val canvasSdfCache = Array<ByteArray?>(SHAPE_RESOURCE_IDS.size) { null }
    private var isDisposed = false

    val size: Int
        get() = SHAPE_RESOURCE_IDS.size

    fun resourceId(index: Int): Int {
        require(index in SHAPE_RESOURCE_IDS.indices) {
            "Inkblot shape index $index is outside 0..${SHAPE_RESOURCE_IDS.lastIndex}"
        }
        return SHAPE_RESOURCE_IDS[index]
    }

    /**
     * Returns the decoded source bitmap for the shape at [index],
     * decoding it on first use and keeping it in a small LRU cache.
     */
    fun bitmap(index: Int): Bitmap {
        synchronized(cacheLock) {
            checkNotDisposed()
            // LruCache counts entries here, so a fifth distinct index evicts the least recently
            // used bitmap. Each ARGB_8888 bitmap is 1024 × 1024 × 4 bytes (4 MiB), so the cache
            // holds at most 16 MiB.
            return bitmapCache[index] ?: decodeBitmap(index).also { bitmap ->
                bitmapCache.put(index, bitmap)
            }
        }
    }

    fun canvasSdf(index: Int): ByteArray {
        synchronized(cacheLock) {
            checkNotDisposed()
            // Validates the index before the array lookup, so a bad index raises
            // IllegalArgumentException with the range message instead of
            // ArrayIndexOutOfBoundsException.
            resourceId(index)
            return canvasSdfCache[index] ?: createCanvasSdf(index).also { sdf ->
                canvasSdfCache[index] = sdf
            }
        }
    }

    fun dispose() {
        synchronized(cacheLock) {
            if (isDisposed) return
            isDisposed = true
            bitmapCache.evictAll()
            canvasSdfCache.fill(null)
        }
    }

    private fun checkNotDisposed() {
        check(!isDisposed) { "InkblotShapeLibrary has been disposed" }
    }

    private fun decodeBitmap(index: Int): Bitmap {
        val resourceId = resourceId(index)
        val options = BitmapFactory.Options().apply {
            // Without this, density scaling could resize the decoded bitmap and fail the 1024x1024
            // check below on some screens.
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeResource(resources, resourceId, options)
            ?: error("Unable to decode inkblot shape at index $index (resource $resourceId)")
        check(bitmap.width == SOURCE_SIZE && bitmap.height == SOURCE_SIZE) {
            "Inkblot shape at index $index must be ${SOURCE_SIZE}x$SOURCE_SIZE, but was ${bitmap.width}x${bitmap.height}"
        }
        return bitmap
    }

    private fun createCanvasSdf(index: Int): ByteArray {
        // Re-enters cacheLock, which canvasSdf already holds; this works because synchronized
        // locks are reentrant.
        val sourceBitmap = bitmap(index)
        val scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, CANVAS_SIZE, CANVAS_SIZE, true)
        return try {
            val pixels = IntArray(CANVAS_SIZE * CANVAS_SIZE)
            // Pixels land row-major, so (x, y) is at y * 256 + x. toByte keeps the low 8 bits, so
            // a red value of 200 is stored as -56, and readers must mask with 0xFF.
            scaledBitmap.getPixels(pixels, 0, CANVAS_SIZE, 0, 0, CANVAS_SIZE, CANVAS_SIZE)
            // The distance value is stored in the red channel.
            ByteArray(pixels.size) { pixelIndex ->
                Color.red(pixels[pixelIndex]).toByte()
            }
        } finally {
            // Only the scaled copy is recycled, so the cached source stays usable. Because 1024
            // and 256 differ, createScaledBitmap returns a new bitmap rather than the source.
            scaledBitmap.recycle()
        }
    }

    private companion object {
        const val SOURCE_SIZE: Int = 1024
        const val CANVAS_SIZE: Int = 256
        const val BITMAP_CACHE_SIZE: Int = 4

        val SHAPE_RESOURCE_IDS = intArrayOf(
            R.drawable.inkblot_sdf_01,
            R.drawable.inkblot_sdf_02,
            R.drawable.inkblot_sdf_03,
            R.drawable.inkblot_sdf_04,
            R.drawable.inkblot_sdf_05,
            R.drawable.inkblot_sdf_06,
            R.drawable.inkblot_sdf_07,
            R.drawable.inkblot_sdf_08,
            R.drawable.inkblot_sdf_09,
            R.drawable.inkblot_sdf_10,
            R.drawable.inkblot_sdf_11,
            R.drawable.inkblot_sdf_12,
            R.drawable.inkblot_sdf_13,
            R.drawable.inkblot_sdf_14,
            R.drawable.inkblot_sdf_15,
            R.drawable.inkblot_sdf_16,
            R.drawable.inkblot_sdf_17,
            R.drawable.inkblot_sdf_18,
            R.drawable.inkblot_sdf_19,
            R.drawable.inkblot_sdf_20,
            R.drawable.inkblot_sdf_21,
            R.drawable.inkblot_sdf_22,
            R.drawable.inkblot_sdf_23,
            R.drawable.inkblot_sdf_24,
            R.drawable.inkblot_sdf_25,
            R.drawable.inkblot_sdf_26,
            R.drawable.inkblot_sdf_27,
            R.drawable.inkblot_sdf_28,
            R.drawable.inkblot_sdf_29,
            R.drawable.inkblot_sdf_30,
        )
    }
}

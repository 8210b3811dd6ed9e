/*
 * Checks three render helpers: the two owner-keyed caches for SDF bytes and AGSL bitmaps, the
 * cadence that decides when smoke veins re-render, and SDF downsampling. Cache cases run once per
 * cache through OwnedCache, which maps a loader index to one of two fixed lambdas. An owner is
 * therefore a library instance paired with a loader identity. Cadence cases move an injected
 * nanosecond clock through the field `now`.
 */
package com.example.inkblotengine.engine.internal.render

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.example.inkblotengine.engine.InkblotGlowPalette
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.SmokeAgslBitmapCache
import com.example.inkblotengine.engine.internal.render.shimmer.canvas.SmokeSdfCache
import com.example.inkblotengine.engine.internal.render.shimmer.canvas.SmokeVeinRenderCadence
import com.example.inkblotengine.engine.internal.render.shimmer.canvas.SmokeVeinRenderInput
import com.example.inkblotengine.engine.internal.render.shimmer.canvas.downsampleSdf
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenderRulesTest {
    private val resources = ApplicationProvider.getApplicationContext<Context>().resources
    private val library = InkblotShapeLibrary(resources)
    /**
     * A second instance over the same resources, used as a different owner from `library`.
     */
    private val otherLibrary = InkblotShapeLibrary(resources)

    /** Both owner-keyed LRU caches behind one face; loaders 0 and 1 are two distinct loaders. */
    private class OwnedCache(
        val name: String,
        val own: (InkblotShapeLibrary, Int) -> Unit,
        val put: (InkblotShapeLibrary, Int, Int, Any) -> Unit,
        val get: (InkblotShapeLibrary, Int, Int) -> Any?,
        val newValue: () -> Any
    )

    private fun forBothCaches(block: (OwnedCache) -> Unit) {
        val sdf = SmokeSdfCache()
        // Two separate lambda instances, so a loader index picks a distinct identity regardless of
        // what each lambda returns.
        val sdfLoaders = listOf<suspend (InkblotShapeLibrary, Int) -> ByteArray>(
            { _, _ -> ByteArray(0) }, { _, _ -> ByteArray(1) }
        )
        val bitmaps = SmokeAgslBitmapCache()
        // Each call makes a new 1x1 bitmap, so assertSame can tell values apart.
        val newBitmap = { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }
        val bitmapLoaders = listOf<suspend (InkblotShapeLibrary, Int) -> Bitmap>(
            { _, _ -> newBitmap() }, { _, _ -> newBitmap() }
        )
        // Each face casts values to its own cache's type, so newValue must match the cache it is
        // bundled with.
        block(OwnedCache("SmokeSdfCache",
            own = { l, o -> sdf.updateOwner(l, sdfLoaders[o]) },
            put = { l, o, i, v -> sdf.put(l, sdfLoaders[o], i, v as ByteArray) },
            get = { l, o, i -> sdf.sdfFor(l, sdfLoaders[o], i) },
            newValue = { ByteArray(1) }))
        block(OwnedCache("SmokeAgslBitmapCache",
            own = { l, o -> bitmaps.updateOwner(l, bitmapLoaders[o]) },
            put = { l, o, i, v -> bitmaps.put(l, bitmapLoaders[o], i, v as Bitmap) },
            get = { l, o, i -> bitmaps.bitmapFor(l, bitmapLoaders[o], i) },
            newValue = newBitmap))
    }

    @Test
    fun cachesKeepEntriesForSameOwnerAndClearOnOwnerChange() = forBothCaches { cache ->
        cache.own(library, 0)
        val value = cache.newValue()
        cache.put(library, 0, 3, value)
        cache.own(library, 0)
        // Re-asserting the same owner keeps its entries, and the stored value comes back as the
        // same instance.
        assertSame(cache.name, value, cache.get(library, 0, 3))
        // Reading with another library or loader than the owner's finds nothing.
        assertNull(cache.name, cache.get(otherLibrary, 0, 3))
        assertNull(cache.name, cache.get(library, 1, 3))

        // Switching to another loader or another library and back empties the cache, even though
        // the original owner returns.
        for ((library2, loader2) in listOf(library to 1, otherLibrary to 0)) {
            cache.put(library, 0, 3, value)
            cache.own(library2, loader2)
            cache.own(library, 0)
            assertNull("${cache.name} after owner $loader2", cache.get(library, 0, 3))
        }
    }

    @Test
    fun cachesDropPutsForStaleOwner() = forBothCaches { cache ->
        cache.own(library, 0)
        // Puts made under a loader or library that is not the current owner are dropped, so the
        // current owner's slot stays empty.
        cache.put(library, 1, 2, cache.newValue())
        cache.put(otherLibrary, 0, 2, cache.newValue())
        assertNull(cache.name, cache.get(library, 0, 2))
    }

    @Test
    fun cachesEvictLeastRecentlyUsedBeyondFour() = forBothCaches { cache ->
        cache.own(library, 0)
        val values = List(5) { cache.newValue() }
        // Four entries fit. The fifth put must evict the least recently used one.
        for (index in 0..3) cache.put(library, 0, index, values[index])
        // Reading entry 0 makes entry 1 the least recently used.
        assertSame(values[0], cache.get(library, 0, 0))
        cache.put(library, 0, 4, values[4])
        assertNull(cache.name, cache.get(library, 0, 1))
        for (index in listOf(0, 2, 3, 4)) {
            assertSame("${cache.name} entry $index", values[index], cache.get(library, 0, index))
        }
    }

    // --- SmokeVeinRenderCadence ---

    private var now = 1_000L
    /**
     * The clock counts nanoseconds, so 50 ms is 50_000_000.
     */
    private val cadence = SmokeVeinRenderCadence { now }
    private val baseInput = SmokeVeinRenderInput(
        library, currentShapeIndex = 1, nextShapeIndex = 2, outputSize = Size(200f, 100f), opacity = 0.5f,
        distortionStrength = 1f, glowIntensity = 1f, glowPalette = InkblotGlowPalette(Color.Red, Color.Blue),
        currentSdf = ByteArray(4), nextSdf = ByteArray(4)
    )

    @Test
    fun cadenceRendersFirstThenEvery50msFromLastRender() {
        // The first call always renders. 49_999_999 later is one short of 50 ms and skips, and one
        // more nanosecond reaches it exactly.
        assertTrue(cadence.shouldRender(baseInput))
        now += 49_999_999L
        assertFalse(cadence.shouldRender(baseInput))
        // The skipped call did not move the reference time; this render does.
        now += 1L
        assertTrue(cadence.shouldRender(baseInput))
        now += 49_999_999L
        assertFalse(cadence.shouldRender(baseInput))
    }

    @Test
    fun cadenceRendersOnAnyInputChange() {
        // Every field of the input takes part in the comparison: ordinary fields by equality, the
        // SDF arrays by identity.
        val changes = listOf(
            baseInput.copy(shapeLibrary = otherLibrary),
            baseInput.copy(currentShapeIndex = 5),
            baseInput.copy(nextShapeIndex = 6),
            baseInput.copy(outputSize = Size(200f, 101f)),
            baseInput.copy(opacity = 0.6f),
            baseInput.copy(distortionStrength = 1.5f),
            baseInput.copy(glowIntensity = 2f),
            baseInput.copy(glowPalette = null),
            // SDF buffers count by identity, even with equal contents.
            baseInput.copy(currentSdf = ByteArray(4)),
            baseInput.copy(nextSdf = ByteArray(4))
        )
        assertTrue(cadence.shouldRender(baseInput))
        for (change in changes) {
            // A changed input renders, an identical repeat does not, and returning to the base
            // also renders. The cadence therefore compares against the last rendered input.
            assertTrue("$change", cadence.shouldRender(change))
            assertFalse("$change repeated", cadence.shouldRender(change))
            assertTrue("back from $change", cadence.shouldRender(baseInput))
        }
        // An equal glow palette in a new instance is no change.
        assertFalse(cadence.shouldRender(baseInput.copy(glowPalette = InkblotGlowPalette(Color.Red, Color.Blue))))
    }

    @Test
    fun cadenceResetRendersAgain() {
        assertTrue(cadence.shouldRender(baseInput))
        assertFalse(cadence.shouldRender(baseInput))
        // reset forgets the last render, so the next call renders whatever the time and input.
        cadence.reset()
        assertTrue(cadence.shouldRender(baseInput))
        assertFalse(cadence.shouldRender(baseInput))
    }

    // --- downsampleSdf ---

    @Test
    fun downsamplePicksOddTexelOfEach2x2Block() {
        // Texel values vary with both column and row, so picking the wrong texel of a block would
        // give a different byte.
        val source = ByteArray(256 * 256) { i -> ((i % 256) * 7 + (i / 256) * 13).toByte() }
        // Output (x, y) reads column 2x+1, row 2y+1 of the 256-wide source, so output 0 comes from
        // source 257.
        val expected = ByteArray(128 * 128) { i -> source[(2 * (i / 128) + 1) * 256 + 2 * (i % 128) + 1] }
        assertArrayEquals(expected, downsampleSdf(source))
    }

    @Test
    fun downsampleRejectsWrongSize() {
        for (size in listOf(0, 128 * 128, 256 * 256 - 1, 256 * 256 + 1)) {
            // Anything but exactly 256 * 256 bytes throws IllegalStateException, including an
            // empty array, the 128 * 128 output size and sizes one off.
            assertThrows("$size", IllegalStateException::class.java) { downsampleSdf(ByteArray(size)) }
        }
    }
}

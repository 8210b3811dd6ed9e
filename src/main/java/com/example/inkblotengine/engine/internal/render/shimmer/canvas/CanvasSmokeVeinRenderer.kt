/*
 * Draws an animated smoke-vein effect on a Compose Canvas from the signed distance fields of the
 * current and next shape. Each shape's SDF loads asynchronously, is reduced from 256x256 to
 * 128x128 and is kept in a cache. A processor blends the two SDFs into pixels for a 128x128
 * bitmap, which is then scaled to the canvas size. Load results carry their library, index and
 * loader, so stale results are filtered out by identity checks. A cadence object decides on which
 * frames new pixels are computed; on the other frames the existing bitmap is drawn again.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.canvas

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize
import com.example.inkblotengine.engine.InkblotGlowPalette
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.InkblotBackend
import com.example.inkblotengine.engine.internal.render.shimmer.SmokeVeinRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import com.example.inkblotengine.engine.internal.shimmer.SmokeVeinRenderState
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The loader and the nanosecond clock are constructor parameters, so the SDF source and the
 * cadence's time base can be replaced.
 */
internal class CanvasSmokeVeinRenderer(
    private val loadSdf: suspend (InkblotShapeLibrary, Int) -> ByteArray = defaultSmokeCanvasSdfLoader,
    private val monotonicNanos: () -> Long = { SystemClock.elapsedRealtimeNanos() },
) : SmokeVeinRenderer {
    override val backend: InkblotBackend = InkblotBackend.Canvas

    @Composable
    override fun Render(
        baseState: InkblotRenderState,
        smokeState: SmokeVeinRenderState,
        shapeLibrary: InkblotShapeLibrary,
        modifier: Modifier,
        opacity: Float,
        distortionStrength: Float,
    ) {
        // Forwards to the full overload with a glow intensity of 1 and no glow palette.
        Render(
            baseState = baseState,
            smokeState = smokeState,
            shapeLibrary = shapeLibrary,
            modifier = modifier,
            opacity = opacity,
            distortionStrength = distortionStrength,
            glowIntensity = 1f,
            glowPalette = null,
        )
    }

    @Composable
    override fun Render(
        baseState: InkblotRenderState,
        smokeState: SmokeVeinRenderState,
        shapeLibrary: InkblotShapeLibrary,
        modifier: Modifier,
        opacity: Float,
        distortionStrength: Float,
        glowIntensity: Float,
        glowPalette: InkblotGlowPalette?,
    ) {
        // Index -1 makes this key depend only on the library and the loader. The processor and
        // bitmap are rebuilt whenever this key is unequal to the previous one, not when the shape
        // index changes.
        val outputOwner = SmokeSdfLoadKey(shapeLibrary, -1, loadSdf)
        val processor = remember(outputOwner) { SmokeVeinSdfProcessor(OUTPUT_SIZE) }
        val outputBitmap = remember(outputOwner) {
            Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888)
        }
        val outputImage = remember(outputBitmap) { outputBitmap.asImageBitmap() }
        // The cache is remembered without keys, so it survives owner changes. When updateOwner
        // returns true, the cadence is reset so that rendering does not continue on the old
        // owner's timing.
        val sdfCache = remember { SmokeSdfCache() }
        val cadence = remember(monotonicNanos) { SmokeVeinRenderCadence(monotonicNanos) }
        if (sdfCache.updateOwner(shapeLibrary, loadSdf)) {
            cadence.reset()
        }

        // Each load state stays Loading until its coroutine finishes. A state may still hold the
        // result for an earlier index, which is why every lookup below passes the index it
        // expects.
        val currentLoad = loadSmokeSdf(shapeLibrary, baseState.currentShapeIndex, loadSdf)
        val nextLoad = loadSmokeSdf(shapeLibrary, baseState.nextShapeIndex, loadSdf)
        // A failure is thrown into composition only when it belongs to the current library, index
        // and loader. A leftover failure from an earlier key is ignored.
        currentLoad.failureFor(shapeLibrary, baseState.currentShapeIndex, loadSdf)?.let { throw it }
        nextLoad.failureFor(shapeLibrary, baseState.nextShapeIndex, loadSdf)?.let { throw it }
        currentLoad.sdfFor(shapeLibrary, baseState.currentShapeIndex, loadSdf)?.let {
            sdfCache.put(shapeLibrary, loadSdf, baseState.currentShapeIndex, it)
        }
        nextLoad.sdfFor(shapeLibrary, baseState.nextShapeIndex, loadSdf)?.let {
            sdfCache.put(shapeLibrary, loadSdf, baseState.nextShapeIndex, it)
        }

        // The cache is checked first, then either load state whose index matches. For example,
        // after advancing from shapes 3→4 to 4→5, nextLoad may still hold shape 4 and can supply
        // the current SDF.
        val currentSdf = sdfCache.sdfFor(shapeLibrary, loadSdf, baseState.currentShapeIndex)
            ?: currentLoad.sdfFor(shapeLibrary, baseState.currentShapeIndex, loadSdf)
            ?: nextLoad.sdfFor(shapeLibrary, baseState.currentShapeIndex, loadSdf)
        val nextSdf = sdfCache.sdfFor(shapeLibrary, loadSdf, baseState.nextShapeIndex)
            ?: nextLoad.sdfFor(shapeLibrary, baseState.nextShapeIndex, loadSdf)
            ?: currentLoad.sdfFor(shapeLibrary, baseState.nextShapeIndex, loadSdf)

        // The bitmap is recycled when it leaves composition or when the owner key replaces it.
        DisposableEffect(outputBitmap) {
            onDispose { outputBitmap.recycle() }
        }

        Canvas(modifier = modifier) {
            // Zero or negative sizes leave nothing to draw into.
            if (size.width <= 0f || size.height <= 0f) {
                return@Canvas
            }
            // Skip infinite or NaN sizes before rounding them to pixels.
            if (!size.width.isFinite() || !size.height.isFinite()) {
                return@Canvas
            }
            val outputSize = IntSize(size.width.roundToInt(), size.height.roundToInt())
            // Rounding can still give zero, for example a width of 0.4 becomes 0.
            if (outputSize.width <= 0 || outputSize.height <= 0) {
                return@Canvas
            }

            // Nothing new is rendered until the current SDF exists. A missing next SDF is replaced
            // by the current one, so the shape blends with itself.
            val primarySdf = currentSdf
            // When the cadence declines, the bitmap keeps the pixels from the last accepted frame,
            // and drawImage below shows them again.
            if (primarySdf != null && cadence.shouldRender(
                    SmokeVeinRenderInput(
                        shapeLibrary = shapeLibrary,
                        currentShapeIndex = baseState.currentShapeIndex,
                        nextShapeIndex = baseState.nextShapeIndex,
                        outputSize = size,
                        opacity = opacity,
                        distortionStrength = distortionStrength,
                        glowIntensity = glowIntensity,
                        glowPalette = glowPalette,
                        currentSdf = primarySdf,
                        nextSdf = nextSdf ?: primarySdf,
                    ),
                )
            ) {
                val pixels = processor.render(
                    first = primarySdf,
                    second = nextSdf ?: primarySdf,
                    baseState = baseState,
                    smokeState = smokeState,
                    opacity = opacity,
                    distortionStrength = distortionStrength,
                    glowIntensity = glowIntensity,
                    glowPalette = glowPalette,
                )
                // The stride is OUTPUT_SIZE, so this call covers the whole 128x128 bitmap in one
                // write.
                outputBitmap.setPixels(pixels, 0, OUTPUT_SIZE, 0, 0, OUTPUT_SIZE, OUTPUT_SIZE)
            }

            // The fixed 128x128 image is stretched to the rounded canvas size, with medium
            // filtering smoothing the upscale.
            drawImage(
                image = outputImage,
                dstSize = outputSize,
                filterQuality = FilterQuality.Medium,
            )
        }
    }
}

/**
 * Runs the library's canvasSdf on the Default dispatcher, off the main thread.
 */
internal val defaultSmokeCanvasSdfLoader: suspend (InkblotShapeLibrary, Int) -> ByteArray =
    { shapeLibrary, index ->
        withContext(Dispatchers.Default) {
            shapeLibrary.canvasSdf(index)
        }
    }

/**
 * The produced state is keyed on library, index and loader, so a change to any of them restarts
 * the load.
 */
@Composable
internal fun loadSmokeSdf(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loadSdf: suspend (InkblotShapeLibrary, Int) -> ByteArray,
): SmokeSdfLoadState {
    val key = SmokeSdfLoadKey(shapeLibrary, index, loadSdf)
    return produceState<SmokeSdfLoadState>(
        initialValue = SmokeSdfLoadState.Loading,
        key1 = key,
    ) {
        // The loading and the downsampling both run on Default. A source of the wrong size makes
        // downsampleSdf throw, and that error becomes Failed here.
        value = try {
            val downsampledSdf = withContext(Dispatchers.Default) {
                downsampleSdf(loadSdf(shapeLibrary, index))
            }
            SmokeSdfLoadState.Ready(
                shapeLibrary = shapeLibrary,
                index = index,
                loader = loadSdf,
                sdf = downsampledSdf,
            )
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that a key change stops the old load instead of being
            // recorded as a failure.
            throw cancellation
        } catch (throwable: Throwable) {
            SmokeSdfLoadState.Failed(
                shapeLibrary = shapeLibrary,
                index = index,
                loader = loadSdf,
                error = IllegalStateException(
                    "Unable to prepare smoke-vein Canvas SDF at index $index",
                    throwable,
                ),
            )
        }
    }.value
}

/**
 * Returns the SDF only when this state is Ready and matches the same library and loader instances
 * and the same index; otherwise it returns null.
 */
internal fun SmokeSdfLoadState.sdfFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loader: suspend (InkblotShapeLibrary, Int) -> ByteArray,
): ByteArray? {
    val ready = this as? SmokeSdfLoadState.Ready ?: return null
    return ready.sdf.takeIf {
        ready.shapeLibrary === shapeLibrary &&
            ready.index == index &&
            ready.loader === loader
    }
}

/**
 * Mirrors sdfFor for Failed states: the error is returned only when library, index and loader all
 * match.
 */
internal fun SmokeSdfLoadState.failureFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loader: suspend (InkblotShapeLibrary, Int) -> ByteArray,
): IllegalStateException? {
    val failed = this as? SmokeSdfLoadState.Failed ?: return null
    return failed.error.takeIf {
        failed.shapeLibrary === shapeLibrary &&
            failed.index == index &&
            failed.loader === loader
    }
}

// Shrinks the source SDF by taking one texel from each DOWNSAMPLE_RATIO x DOWNSAMPLE_RATIO block.
internal fun downsampleSdf(source: ByteArray): ByteArray {
    // The source must hold exactly 256*256 = 65536 values, or an IllegalStateException is raised.
    check(source.size == SOURCE_SDF_SIZE * SOURCE_SDF_SIZE) {
        "Smoke-vein Canvas SDF has ${source.size} values; expected ${SOURCE_SDF_SIZE * SOURCE_SDF_SIZE}"
    }

    val target = ByteArray(OUTPUT_SIZE * OUTPUT_SIZE)
    repeat(target.size) { index ->
        val outputX = index % OUTPUT_SIZE
        val outputY = index / OUTPUT_SIZE
        // With a ratio of 2 and an offset of 1, output (0,0) reads source (1,1), and output
        // (127,127) reads (255,255), which is index 255*256+255 = 65535, the last element.
        val sourceX = outputX * DOWNSAMPLE_RATIO + DOWNSAMPLE_CENTER_OFFSET
        val sourceY = outputY * DOWNSAMPLE_RATIO + DOWNSAMPLE_CENTER_OFFSET
        target[index] = source[(sourceY * SOURCE_SDF_SIZE) + sourceX]
    }
    return target
}

/**
 * SOURCE_SDF_SIZE must be an exact multiple of OUTPUT_SIZE for the integer ratio to cover the
 * source. OUTPUT_SIZE also sets the size of the processor and the bitmap.
 */
private const val SOURCE_SDF_SIZE = 256
private const val OUTPUT_SIZE = 128
private const val DOWNSAMPLE_RATIO = SOURCE_SDF_SIZE / OUTPUT_SIZE
private const val DOWNSAMPLE_CENTER_OFFSET = DOWNSAMPLE_RATIO / 2

package com.example.inkblotengine.engine.internal.render.shimmer.canvas

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import kotlin.math.roundToInt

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
        // remember rebuilds the processor and bitmap whenever this key is not equal to the
        // previous one. The shape index is fixed at -1, so this key does not depend on which
        // shapes are showing.
        val outputOwner = SmokeSdfLoadKey(shapeLibrary, -1, loadSdf)
        val processor = remember(outputOwner) { SmokeVeinSdfProcessor(128) }
        val outputBitmap = remember(outputOwner) {
            // The bitmap must stay 128x128 to match the processor size and the stride used in
            // setPixels below.
            Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
        }
        val outputImage = remember(outputBitmap) { outputBitmap.asImageBitmap() }
        val sdfCache = remember { SmokeSdfCache() }
        val cadence = remember(monotonicNanos) { SmokeVeinRenderCadence(monotonicNanos) }
        // A new owner makes earlier render decisions stale, so the cadence is reset.
        if (sdfCache.updateOwner(shapeLibrary, loadSdf)) {
            cadence.reset()
        }

        val currentLoad = loadSmokeSdf(shapeLibrary, baseState.currentShapeIndex, loadSdf)
        val nextLoad = loadSmokeSdf(shapeLibrary, baseState.nextShapeIndex, loadSdf)
        // Load failures for either index are rethrown during composition, before anything is
        // cached.
        currentLoad.failureFor(shapeLibrary, baseState.currentShapeIndex, loadSdf)?.let { throw it }
        nextLoad.failureFor(shapeLibrary, baseState.nextShapeIndex, loadSdf)?.let { throw it }
        sdfFor(currentLoad, shapeLibrary, baseState.currentShapeIndex, loadSdf)?.let {
            sdfCache.put(shapeLibrary, loadSdf, baseState.currentShapeIndex, it)
        }
        sdfFor(nextLoad, shapeLibrary, baseState.nextShapeIndex, loadSdf)?.let {
            sdfCache.put(shapeLibrary, loadSdf, baseState.nextShapeIndex, it)
        }

        // Order: cached SDF, then this index's own load, then the other load queried for this
        // index.
        val currentSdf = sdfCache.sdfFor(shapeLibrary, loadSdf, baseState.currentShapeIndex)
            ?: sdfFor(currentLoad, shapeLibrary, baseState.currentShapeIndex, loadSdf)
            ?: sdfFor(nextLoad, shapeLibrary, baseState.currentShapeIndex, loadSdf)
        val nextSdf = sdfCache.sdfFor(shapeLibrary, loadSdf, baseState.nextShapeIndex)
            ?: sdfFor(nextLoad, shapeLibrary, baseState.nextShapeIndex, loadSdf)
            ?: sdfFor(currentLoad, shapeLibrary, baseState.nextShapeIndex, loadSdf)

        // This bitmap is recycled when it is replaced or leaves composition; outputImage wraps it
        // and must not outlive it.
        DisposableEffect(outputBitmap) {
            onDispose { outputBitmap.recycle() }
        }

        Canvas(modifier = modifier) {
            if (size.width <= 0f || size.height <= 0f) {
                return@Canvas
            }
            // Skip infinite or NaN sizes before rounding them to pixels.
            if (!size.width.isFinite() || !size.height.isFinite()) {
                return@Canvas
            }
            val outputSize = IntSize(size.width.roundToInt(), size.height.roundToInt())
            // Rounding can still give zero, e.g. a width of 0.4 rounds to 0.
            if (outputSize.width <= 0 || outputSize.height <= 0) {
                return@Canvas
            }

            val primarySdf = currentSdf
            // When this is skipped, the previous bitmap contents are drawn again. Before the first
            // render they are transparent.
            if (primarySdf != null && cadence.shouldRender(
                    SmokeVeinRenderInput(
                        shapeLibrary = shapeLibrary,
                        currentShapeIndex = baseState.currentShapeIndex,
                        nextShapeIndex = baseState.nextShapeIndex,
                        size = size,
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
                    currentSdf = primarySdf,
                    nextSdf = nextSdf ?: primarySdf,
                    baseState = baseState,
                    smokeState = smokeState,
                    opacity = opacity,
                    distortionStrength = distortionStrength,
                    glowIntensity = glowIntensity,
                    glowPalette = glowPalette,
                )
                // pixels must hold 128 * 128 = 16384 ARGB values.
                outputBitmap.setPixels(pixels, 0, 128, 0, 0, 128, 128)
            }

            // The 128px bitmap is scaled to the canvas, e.g. 4x for 512x512.
            drawImage(
                image = outputImage,
                dstSize = outputSize,
                filterQuality = FilterQuality.Medium,
            )
        }
    }
}

package com.example.inkblotengine.engine.internal.render.shimmer.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val defaultSmokeCanvasSdfLoader: suspend (InkblotShapeLibrary, Int) -> ByteArray =
    { shapeLibrary, index ->
        withContext(Dispatchers.Default) {
            shapeLibrary.canvasSdf(index)
        }
    }

@Composable
internal fun loadSmokeSdf(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loadSdf: suspend (InkblotShapeLibrary, Int) -> ByteArray,
): SmokeSdfLoadState {
    // Library and loader are compared by identity, so a new lambda or library instance restarts
    // the load even when the index is unchanged.
    val key = SmokeSdfLoadKey(shapeLibrary, index, loadSdf)
    return produceState(
        initialValue = SmokeSdfLoadState.Loading as SmokeSdfLoadState,
        key1 = key,
    ) {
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
            // Rethrown so a load dropped for a changed key ends without being stored as Failed.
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

internal fun SmokeSdfLoadState.sdfFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loader: suspend (InkblotShapeLibrary, Int) -> ByteArray,
): ByteArray? {
    val ready = this as? SmokeSdfLoadState.Ready ?: return null
    // The state may still hold a result from earlier arguments, so the SDF is returned only when
    // all three match by identity.
    return ready.sdf.takeIf {
        ready.shapeLibrary === shapeLibrary &&
            ready.index == index &&
            ready.loader === loader
    }
}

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
    // Input must be exactly 256 x 256 = 65536 bytes; other sizes throw, and loadSmokeSdf reports
    // that as Failed.
    check(source.size == SOURCE_SDF_SIZE * SOURCE_SDF_SIZE) {
        "Smoke-vein Canvas SDF has ${source.size} values; expected ${SOURCE_SDF_SIZE * SOURCE_SDF_SIZE}"
    }

    val target = ByteArray(OUTPUT_SIZE * OUTPUT_SIZE)
    repeat(target.size) { index ->
        val outputX = index % OUTPUT_SIZE
        val outputY = index / OUTPUT_SIZE
        // With ratio 2 and offset 1, output (0,0) reads source (1,1) and output (127,127) reads
        // (255,255), the last in-range texel.
        val sourceX = outputX * DOWNSAMPLE_RATIO + DOWNSAMPLE_CENTER_OFFSET
        val sourceY = outputY * DOWNSAMPLE_RATIO + DOWNSAMPLE_CENTER_OFFSET
        target[index] = source[(sourceY * SOURCE_SDF_SIZE) + sourceX]
    }
    return target
}

private const val SOURCE_SDF_SIZE = 256
private const val OUTPUT_SIZE = 128
private const val DOWNSAMPLE_RATIO = SOURCE_SDF_SIZE / OUTPUT_SIZE
private const val DOWNSAMPLE_CENTER_OFFSET = DOWNSAMPLE_RATIO / 2

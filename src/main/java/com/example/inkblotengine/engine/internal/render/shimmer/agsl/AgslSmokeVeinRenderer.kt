/*
 * Draws the smoke-vein layer on Android 13+ with an AGSL runtime shader that morphs between two
 * grayscale shape bitmaps and fills the resulting shape with animated smoke and vein texture.
 * Composition loads the current and next shape bitmaps asynchronously through produceState. It
 * accepts only results made for the exact library, index and loader, keeps them in a per-renderer
 * cache and wraps them in linear-filtered BitmapShaders. The Canvas draw callback then only writes
 * uniforms from the render state and fills the whole area with a ShaderBrush over the same
 * RuntimeShader. A load failure for the requested current or next index is rethrown during
 * composition, and nothing is drawn while no bitmap is available for the current index.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.agsl

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.example.inkblotengine.engine.InkblotGlowPalette
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.InkblotBackend
import com.example.inkblotengine.engine.internal.render.inkblotDistortionProfile
import com.example.inkblotengine.engine.internal.render.shimmer.SmokeVeinRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import com.example.inkblotengine.engine.internal.shimmer.SmokeVeinRenderState
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android 13+ AGSL renderer for the smoke-vein layer.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal class AgslSmokeVeinRenderer(
    private val loadBitmap: suspend (InkblotShapeLibrary, Int) -> Bitmap =
        defaultSmokeAgslBitmapLoader
) : SmokeVeinRenderer {
    override val backend: InkblotBackend = InkblotBackend.Agsl

    /**
     * Holds the AGSL source compiled once per remembered RuntimeShader in Render.
     */
    private companion object {
        /**
         * Red channel v of the mixed shapes maps to a distance (v*255-128)/96: byte 128 is the
         * edge, 0 gives about -1.33 (inside), and samples outside 0..1 return 1.5. Pixels at 0.85
         * or more (byte ≥ about 210) are transparent. Smoke uses polar coordinates with abs(x), so
         * it is left-right mirrored and drifts outward as outward = radius*12 - time*0.10 grows.
         * Veins fade in between -0.20 and -0.04, so they sit near the shape edge. Output colour is
         * premultiplied by alpha.
         */
        const val SHADER_SOURCE = """
    uniform shader shapeA;
    uniform shader shapeB;
    uniform float2 resolution;
    uniform float textureSize;
    uniform float easedProgress;
    uniform float lobeSeparation;
    uniform float lobeRotation;
    uniform float organicWarpScale;
    uniform float twinMix;
    uniform float twinScale;
    uniform float opacity;
    uniform float glowIntensity;
    uniform float hasGlowPalette;
    uniform float smokeTime;
    uniform float2 distortionPhase;
    uniform float4 seedParts;

    layout(color) uniform half4 glowPrimaryColor;
    layout(color) uniform half4 glowAccentColor;

    float hash21(float2 point) {
        point = fract(point * float2(123.34, 456.21));
        point += dot(point, point + 45.32);
        return fract(point.x * point.y);
    }

    float noise21(float2 point) {
        float2 cell = floor(point);
        float2 local = fract(point);
        float2 eased = local * local * (3.0 - 2.0 * local);
        float bottom = mix(hash21(cell), hash21(cell + float2(1.0, 0.0)), eased.x);
        float top = mix(hash21(cell + float2(0.0, 1.0)), hash21(cell + float2(1.0, 1.0)), eased.x);
        return mix(bottom, top, eased.y);
    }

    float fbm(float2 point) {
        float value = noise21(point) * 0.5;
        point = point * 2.03 + float2(17.1, 9.2);
        value += noise21(point) * 0.3;
        point = point * 2.07 + float2(8.3, 15.7);
        return value + noise21(point) * 0.2;
    }

    float periodicNoise21(float2 point) {
        float2 cell = floor(point);
        float2 local = fract(point);
        float2 eased = local * local * (3.0 - 2.0 * local);
        float2 bottomLeft = mod(cell, 64.0);
        float2 bottomRight = mod(cell + float2(1.0, 0.0), 64.0);
        float2 topLeft = mod(cell + float2(0.0, 1.0), 64.0);
        float2 topRight = mod(cell + float2(1.0, 1.0), 64.0);
        float bottom = mix(hash21(bottomLeft), hash21(bottomRight), eased.x);
        float top = mix(hash21(topLeft), hash21(topRight), eased.x);
        return mix(bottom, top, eased.y);
    }

    float periodicFbm(float2 point) {
        return periodicNoise21(point) * 0.68 +
            periodicNoise21(point * 2.0 + float2(17.1, 9.2)) * 0.32;
    }

    float sampleMorphedDistance(float2 sampleUv) {
        if (sampleUv.x < 0.0 || sampleUv.x > 1.0 || sampleUv.y < 0.0 || sampleUv.y > 1.0) {
            return 1.5;
        }
        // BitmapShader coordinates address texel centers.
        float2 sampleCoordinate = sampleUv * (textureSize - 1.0) + 0.5;
        float grayscaleA = shapeA.eval(sampleCoordinate).r;
        float grayscaleB = shapeB.eval(sampleCoordinate).r;
        return (mix(grayscaleA, grayscaleB, clamp(easedProgress, 0.0, 1.0)) * 255.0 - 128.0) / 96.0;
    }

    float sampleTwin(float2 uv, float direction, float2 organicWarp) {
        float2 offset = uv - float2(0.5 + direction * lobeSeparation, 0.5);
        float angle = -direction * lobeRotation;
        float cosine = cos(angle);
        float sine = sin(angle);
        float2 local = float2(
            cosine * offset.x - sine * offset.y,
            sine * offset.x + cosine * offset.y
        ) / twinScale;
        if (direction > 0.0) local.x = -local.x;
        return sampleMorphedDistance(local + 0.5 + organicWarp);
    }

    float smoothUnion(float first, float second) {
        float difference = abs(first - second);
        float blend = clamp((0.05 - difference) / 0.05, 0.0, 1.0);
        return min(first, second) - blend * blend * 0.05 * 0.25;
    }

    float seededSplotchGate(float2 point, float2 seedMix) {
        float combined = 0.0;
        for (int gate = 0; gate < 4; ++gate) {
            float gateIndex = float(gate);
            float gateSeed = hash21(seedMix * 43.0 + float2(gateIndex * 7.13, gateIndex * 11.71));
            float angle = gateSeed * 6.2831855;
            float centerRadius = 0.05 + hash21(seedMix * 29.0 + float2(gateIndex + 3.1, 5.7)) * 0.30;
            float2 center = float2(cos(angle), sin(angle)) * centerRadius;
            float majorRadius = 0.23 + hash21(seedMix * 31.0 + float2(gateIndex + 9.2, 1.7)) * 0.32;
            float minorRadius = 0.12 + hash21(seedMix * 37.0 + float2(gateIndex + 2.8, 13.4)) * 0.19;
            float rotation = angle + hash21(seedMix * 41.0 + float2(gateIndex + 6.6, 8.3)) * 6.2831855;
            float cosine = cos(rotation);
            float sine = sin(rotation);
            float2 local = point - center;
            float along = (local.x * cosine + local.y * sine) / majorRadius;
            float across = (-local.x * sine + local.y * cosine) / minorRadius;
            float ellipseDistance = sqrt(max(along * along + across * across, 0.0));
            combined = max(combined, 1.0 - smoothstep(0.60, 1.25, ellipseDistance));
        }
        return clamp(combined, 0.0, 1.0);
    }

    half4 main(float2 fragCoord) {
        float2 uv = fragCoord / resolution;
        if (uv.x < 0.0 || uv.y < 0.0 || uv.x >= 1.0 || uv.y >= 1.0) {
            return half4(0.0);
        }

        float2 centered = uv * 2.0 - 1.0;
        float2 polarPoint = uv - 0.5;
        float4 normalizedSeed = seedParts * (1.0 / 65535.0);
        float2 seedMix = float2(
            dot(normalizedSeed, float4(0.1031, 0.11369, 0.13787, 0.17331)),
            dot(normalizedSeed, float4(0.26917, 0.31703, 0.36731, 0.41957))
        );
        float2 seedOffset = (fract(seedMix * float2(5.3983, 5.4427)) - 0.5) * 12.0;

        // Both complete twins sample the same deformation field during separation.
        float2 geometryCentered = mix(centered, float2(-abs(centered.x), centered.y), twinMix);
        float2 largeWarp = float2(
            fbm(geometryCentered * 1.15 + float2(seedOffset.x, 0.0) + distortionPhase * float2(0.19, 0.13)),
            fbm(geometryCentered.yx * 1.15 + float2(0.0, seedOffset.y) + float2(-distortionPhase.y, distortionPhase.x) * 0.17)
        ) - 0.5;
        float2 mediumWarp = float2(
            fbm(geometryCentered * 2.4 + float2(seedOffset.x * 0.7, seedOffset.y * 1.3) + float2(-distortionPhase.y, distortionPhase.x) * 0.23),
            fbm(geometryCentered.yx * 2.4 + float2(seedOffset.y * 1.1, -seedOffset.x * 0.5) + distortionPhase * float2(0.21, -0.18))
        ) - 0.5;
        float2 organicWarp =
            (largeWarp * 0.050 + mediumWarp * 0.020) * clamp(organicWarpScale, 0.0, 1.0);

        float signedDistance = sampleMorphedDistance(uv + organicWarp);
        if (twinMix > 0.0) {
            float left = sampleTwin(uv, -1.0, organicWarp);
            float right = sampleTwin(uv, 1.0, organicWarp);
            signedDistance = mix(signedDistance, smoothUnion(left, right), twinMix);
        }
        if (signedDistance >= 0.85) return half4(0.0);
        float envelope = 1.0 - smoothstep(0.0, 0.85, max(signedDistance, 0.0));
        float radius = sqrt(max(dot(polarPoint, polarPoint), 0.0));
        float angle = atan(polarPoint.y, abs(polarPoint.x));
        float outward = radius * 12.0 - smokeTime * 0.10;
        float angularDrift = angle + smokeTime * 0.10;
        float warpX = periodicFbm(float2(outward * 0.7, angularDrift * 0.9)) - 0.5;
        float warpY = periodicFbm(float2(outward * 1.1 + 11.7, angularDrift * 0.6)) - 0.5;
        float smoke =
            periodicFbm(float2(outward + warpX * 1.6, angularDrift + warpY * 1.3)) * 0.68 +
            periodicFbm(float2(outward * 2.1 - warpY, angularDrift * 1.7 + warpX)) * 0.32;
        float splotchGate = seededSplotchGate(polarPoint, seedMix);
        float holeGate = smoothstep(
            0.28,
            0.64,
            periodicFbm(float2(outward * 0.40 + 11.7, angularDrift * 0.30 - 11.7))
        );
        float density =
            smoothstep(0.36, 0.72, smoke) * splotchGate * holeGate;

        float veinNoise = periodicFbm(
            float2(outward * 3.7 + warpY * 1.1, angularDrift * 2.5 + warpX * 1.1)
        );
        float ridge = 1.0 - abs(veinNoise * 2.0 - 1.0);
        float branchGate = smoothstep(
            0.42,
            0.68,
            periodicFbm(float2(outward * 0.80 - warpX, angularDrift * 1.10 + warpY))
        );
        float veinEnvelope = smoothstep(-0.20, -0.04, signedDistance);
        float veins =
            smoothstep(0.78, 0.96, ridge) *
            max(density, 0.24 * splotchGate) *
            branchGate *
            veinEnvelope;

        float safeOpacity = clamp(opacity, 0.0, 1.0);
        float normalizedGlow = clamp(glowIntensity, 0.0, 3.0) / 3.0;
        float glowScale =
            normalizedGlow * normalizedGlow * (3.0 - 2.0 * normalizedGlow);
        float paletteSelection = clamp(hasGlowPalette, 0.0, 1.0);
        float effectiveOpacity = safeOpacity * mix(1.0, glowScale, paletteSelection);
        float alpha = clamp(
            envelope * effectiveOpacity * (density * 0.32 + veins * 0.80),
            0.0,
            1.0
        );
        if (alpha <= 0.0) {
            return half4(0.0);
        }

        float legacyMix = clamp(density * 0.28 + veins, 0.0, 1.0);
        float3 legacyColor = mix(
            float3(0.62, 0.83, 1.0),
            float3(0.96, 0.985, 1.0),
            legacyMix
        );
        float veinBias = smoothstep(0.005, 0.04, veins);
        float pairedMix = clamp(density * 0.20 + veinBias * 0.92, 0.0, 1.0);
        float3 pairedColor = mix(
            float3(glowPrimaryColor.rgb),
            float3(glowAccentColor.rgb),
            pairedMix
        );
        pairedColor = mix(pairedColor, float3(1.0), veinBias * 0.38);
        float3 color = clamp(mix(legacyColor, pairedColor, paletteSelection), 0.0, 1.0);
        return half4(half3(color * alpha), half(alpha));
    }
    """
    }

    /**
     * Delegates with glowIntensity 1 and no palette, so the shader takes the legacy colours and
     * hasGlowPalette 0 leaves opacity unscaled by glow.
     */
    @Composable
    override fun Render(
        baseState: InkblotRenderState,
        smokeState: SmokeVeinRenderState,
        shapeLibrary: InkblotShapeLibrary,
        modifier: Modifier,
        opacity: Float,
        distortionStrength: Float
    ) {
        Render(
            baseState = baseState,
            smokeState = smokeState,
            shapeLibrary = shapeLibrary,
            modifier = modifier,
            opacity = opacity,
            distortionStrength = distortionStrength,
            glowIntensity = 1f,
            glowPalette = null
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
        glowPalette: InkblotGlowPalette?
    ) {
        // Compiled once per composition instance; a compile failure surfaces as
        // IllegalStateException carrying the original cause.
        val shader = remember {
            try {
                RuntimeShader(SHADER_SOURCE)
            } catch (exception: IllegalArgumentException) {
                // RuntimeShader signals compile errors with IAE.
                throw IllegalStateException("Failed to compile smoke-vein AGSL source", exception)
            }
        }
        // The brush wraps the same shader object, so uniform writes in the draw callback reach the
        // drawn rect without rebuilding the brush.
        val brush = remember(shader) { ShaderBrush(shader) }
        // Survives recompositions; it is told the current library and loader on every pass before
        // any put or lookup below.
        val bitmapCache = remember { SmokeAgslBitmapCache() }
        bitmapCache.updateOwner(shapeLibrary, loadBitmap)

        // Current and next loads run independently, each keyed by library, index and loader, so
        // changing one index restarts only that load.
        val currentBitmapLoad = loadSmokeAgslBitmap(
            shapeLibrary = shapeLibrary,
            index = baseState.currentShapeIndex,
            loadBitmap = loadBitmap
        )
        val nextBitmapLoad = loadSmokeAgslBitmap(
            shapeLibrary = shapeLibrary,
            index = baseState.nextShapeIndex,
            loadBitmap = loadBitmap
        )
        // Only a failure produced for this exact request is thrown; a Failed value left over from
        // a previous index or library is ignored.
        currentBitmapLoad.failureFor(
            shapeLibrary = shapeLibrary,
            index = baseState.currentShapeIndex,
            loader = loadBitmap
        )?.let { throw it }
        nextBitmapLoad.failureFor(
            shapeLibrary = shapeLibrary,
            index = baseState.nextShapeIndex,
            loader = loadBitmap
        )?.let { throw it }

        // Fresh bitmaps matching the requested index are stored in the cache so later passes can
        // use them while a new load for that index is still running.
        val currentBitmap = currentBitmapLoad.bitmapFor(
            shapeLibrary = shapeLibrary,
            index = baseState.currentShapeIndex,
            loader = loadBitmap
        )
        currentBitmap?.let {
            bitmapCache.put(shapeLibrary, loadBitmap, baseState.currentShapeIndex, it)
        }
        val nextBitmap = nextBitmapLoad.bitmapFor(
            shapeLibrary = shapeLibrary,
            index = baseState.nextShapeIndex,
            loader = loadBitmap
        )
        nextBitmap?.let {
            bitmapCache.put(shapeLibrary, loadBitmap, baseState.nextShapeIndex, it)
        }

        // Lookup order is cache, own load, then the other load. Example: after advancing from 3→4
        // to 4→5, the current load for 4 restarts as Loading, but the next load may still hold
        // Ready for index 4 until its new load finishes, and that result matches here.
        val fallbackCurrentBitmap =
            bitmapCache.bitmapFor(shapeLibrary, loadBitmap, baseState.currentShapeIndex)
                ?: currentBitmapLoad.bitmapFor(
                    shapeLibrary = shapeLibrary,
                    index = baseState.currentShapeIndex,
                    loader = loadBitmap
                )
                ?: nextBitmapLoad.bitmapFor(
                    shapeLibrary = shapeLibrary,
                    index = baseState.currentShapeIndex,
                    loader = loadBitmap
                )
        // Mirrors the current-bitmap fallback, with the current load as the last resort for the
        // next index.
        val fallbackNextBitmap =
            bitmapCache.bitmapFor(shapeLibrary, loadBitmap, baseState.nextShapeIndex)
                ?: nextBitmapLoad.bitmapFor(
                    shapeLibrary = shapeLibrary,
                    index = baseState.nextShapeIndex,
                    loader = loadBitmap
                )
                ?: currentBitmapLoad.bitmapFor(
                    shapeLibrary = shapeLibrary,
                    index = baseState.nextShapeIndex,
                    loader = loadBitmap
                )

        // Resource loading and ImageShader construction are composition
        // work. The DrawScope callback below only updates cached uniforms.
        val inputs = fallbackCurrentBitmap?.let { bitmap ->
            rememberSmokeAgslInputs(
                currentBitmap = bitmap,
                nextBitmap = fallbackNextBitmap ?: bitmap,
                currentIndex = baseState.currentShapeIndex,
                nextIndex = fallbackNextBitmap
                    ?.let { baseState.nextShapeIndex }
                    ?: baseState.currentShapeIndex
            )
        }

        // Changing library or loader discards the remembered draw lambda and Canvas, so nothing
        // tied to the old source is reused.
        key(shapeLibrary, loadBitmap) {
            // The lambda captures plain values rather than reading State, so new uniforms reach
            // the draw only when a key changes and a new lambda is created.
            val drawSmoke: DrawScope.() -> Unit = remember(
                inputs,
                distortionStrength,
                shader,
                baseState,
                opacity,
                glowIntensity,
                glowPalette,
                smokeState,
                brush
            ) {
                {
                    val readyInputs = inputs
                    // Drawing is skipped while inputs are missing or the size is zero, negative or
                    // non-finite, so resolution never divides by zero in the shader.
                    if (
                        readyInputs != null &&
                        size.width > 0f &&
                        size.height > 0f &&
                        abs(size.width).isFinite() &&
                        abs(size.height).isFinite()
                    ) {
                        try {
                            // The profile supplies lobe separation, rotation, warp scale, twin mix
                            // and twin scale for the uniforms below; its internals are not shown.
                            val distortion = inkblotDistortionProfile(distortionStrength)
                            // Both inputs are always set, possibly to the same shader when the
                            // next bitmap is not ready, because the shader samples shapeA and
                            // shapeB unconditionally.
                            shader.setInputBuffer("shapeA", readyInputs.current)
                            shader.setInputBuffer("shapeB", readyInputs.next)
                            shader.setFloatUniform("resolution", size.width, size.height)
                            // Must match the 1024x1024 size enforced when input shaders are built;
                            // the shader maps uv 0 to texel 0.5 and uv 1 to texel 1023.5.
                            shader.setFloatUniform("textureSize", SOURCE_SIZE.toFloat())
                            shader.setFloatUniform(
                                "easedProgress",
                                baseState.easedProgress
                            )
                            shader.setFloatUniform("lobeSeparation", distortion.separationUv)
                            shader.setFloatUniform("lobeRotation", distortion.rotationRadians)
                            shader.setFloatUniform(
                                "organicWarpScale",
                                distortion.organicWarpScale
                            )
                            shader.setFloatUniform("twinMix", distortion.twinMix)
                            shader.setFloatUniform("twinScale", distortion.twinScale)
                            shader.setFloatUniform("opacity", opacity)
                            shader.setFloatUniform("glowIntensity", glowIntensity)
                            shader.setFloatUniform(
                                "hasGlowPalette",
                                if (glowPalette == null) 0f else 1f
                            )
                            // Wrapping at 6400 s shifts time*0.10 by 640, which every noise lookup
                            // scales to a whole multiple of 64 cells (for example 0.7*640 = 448 =
                            // 7*64). The periodic noise repeats every 64 cells, so the loop point
                            // shows no jump. The value also stays under 6400, which keeps float
                            // resolution below a millisecond.
                            shader.setFloatUniform(
                                "smokeTime",
                                (smokeState.elapsedSeconds % LOOP_PERIOD_SECONDS).toFloat()
                            )
                            // Passing cos and sin puts the phase on the unit circle, so the
                            // shader's warp stays continuous when the phase wraps by 2π.
                            shader.setFloatUniform(
                                "distortionPhase",
                                cos(baseState.distortionPhase).toFloat(),
                                sin(baseState.distortionPhase).toFloat()
                            )
                            // Split the 64-bit seed into four 16-bit words, each
                            // exactly representable as a float.
                            shader.setFloatUniform(
                                "seedParts",
                                (smokeState.seed and SEED_PART_MASK).toFloat(),
                                ((smokeState.seed ushr SEED_PART_BITS) and SEED_PART_MASK).toFloat(),
                                ((smokeState.seed ushr 2 * SEED_PART_BITS) and SEED_PART_MASK).toFloat(),
                                ((smokeState.seed ushr 3 * SEED_PART_BITS) and SEED_PART_MASK).toFloat()
                            )
                            // Colours are always bound; without a palette the legacy values are
                            // sent, and the shader ignores them because paletteSelection is 0.
                            shader.setColorUniform(
                                "glowPrimaryColor",
                                (glowPalette?.primary ?: LEGACY_PRIMARY_COLOR).toArgb()
                            )
                            shader.setColorUniform(
                                "glowAccentColor",
                                (glowPalette?.accent ?: LEGACY_ACCENT_COLOR).toArgb()
                            )
                        } catch (exception: IllegalArgumentException) {
                            // Any rejected name or value while binding or writing uniforms is
                            // rethrown with both shape indices for context.
                            throw IllegalStateException(
                                "Failed to bind smoke-vein AGSL inputs or update uniforms for " +
                                    "shapes ${baseState.currentShapeIndex} -> " +
                                    "${baseState.nextShapeIndex}",
                                exception
                            )
                        }
                        // Covers the whole canvas; the shader returns transparent pixels outside
                        // the shape and for zero alpha.
                        drawRect(brush = brush)
                    }
                }
            }

            Canvas(modifier = modifier, onDraw = drawSmoke)
        }
    }

}

/**
 * Chosen so that LOOP_PERIOD_SECONDS*0.10 = 640 = 10*64, the periodic noise cell period.
 */
private const val LOOP_PERIOD_SECONDS = 6400.0
private const val SEED_PART_BITS = 16
/**
 * Low 16 bits. With ushr the shifts are logical, so a negative seed still yields words in
 * 0..65535; for example, seed -1 gives four parts of 65535, which the shader scales to 1.0.
 */
private const val SEED_PART_MASK = 65535L
/**
 * Required width and height of every shape bitmap, also sent to the shader as textureSize.
 */
private const val SOURCE_SIZE = 1024

// Decodes the shape bitmap on the default dispatcher.
internal val defaultSmokeAgslBitmapLoader: suspend (InkblotShapeLibrary, Int) -> Bitmap = { shapeLibrary, index ->
    withContext(Dispatchers.Default) {
        // Runs on the Default dispatcher; if the produceState key changes, this suspend call is
        // cancelled with its producer.
        shapeLibrary.bitmap(index)
    }
}

/**
 * Matches the shader's built-in legacy start colour (0x9E, 0xD4, 0xFF ≈ 0.62, 0.83, 1.0).
 */
internal val LEGACY_PRIMARY_COLOR = Color(0xFF9ED4FF)
/**
 * Matches the shader's legacy end colour (≈ 0.96, 0.985, 1.0).
 */
internal val LEGACY_ACCENT_COLOR = Color(0xFFF5FBFF)

/**
 * Builds one BitmapShader per bitmap and pairs them. The shaders are rebuilt only when a bitmap
 * instance changes. The indices only label errors, so an index change with the same bitmap reuses
 * the existing shader.
 */
@Composable
internal fun rememberSmokeAgslInputs(
    currentBitmap: Bitmap,
    nextBitmap: Bitmap,
    currentIndex: Int,
    nextIndex: Int,
): SmokeAgslInputs {
    val currentInput = remember(currentBitmap) {
        currentBitmap.createSmokeInputShader(currentIndex)
    }
    val nextInput = remember(nextBitmap) {
        nextBitmap.createSmokeInputShader(nextIndex)
    }
    // Keyed on both shaders so the pair object stays stable across recompositions, which keeps the
    // draw lambda's inputs key unchanged.
    return remember(currentInput, nextInput) {
        SmokeAgslInputs(currentInput, nextInput)
    }
}

/**
 * Rejects any bitmap that is not exactly 1024 square. CLAMP tiling and linear filtering give
 * smooth interpolated distances between texels. Any RuntimeException, including the size check's
 * own, is rethrown with the shape index.
 */
private fun Bitmap.createSmokeInputShader(index: Int): BitmapShader {
    return try {
        check(width == SOURCE_SIZE && height == SOURCE_SIZE) {
            "Smoke-vein AGSL shape at index $index must be ${SOURCE_SIZE}x${SOURCE_SIZE}, but was ${width}x$height"
        }
        BitmapShader(this, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also { shader ->
            shader.setFilterMode(BitmapShader.FILTER_MODE_LINEAR)
        }
    } catch (error: RuntimeException) {
        throw IllegalStateException("Failed to create smoke-vein AGSL input shader for shape $index", error)
    }
}

/**
 * Uses the default Dispatchers.Default loader.
 */
internal fun createAgslSmokeVeinRenderer(): SmokeVeinRenderer = AgslSmokeVeinRenderer()

/**
 * produceState keeps its value across key changes, so after a new key the previous Ready or Failed
 * result stays visible until the new load completes. That is why callers go through bitmapFor and
 * failureFor.
 */
@Composable
internal fun loadSmokeAgslBitmap(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loadBitmap: suspend (InkblotShapeLibrary, Int) -> Bitmap,
): SmokeAgslBitmapLoadState {
    return produceState<SmokeAgslBitmapLoadState>(
        initialValue = SmokeAgslBitmapLoadState.Loading,
        key1 = SmokeAgslBitmapLoadKey(shapeLibrary, index, loadBitmap),
    ) {
        value = try {
            val bitmap = loadBitmap(shapeLibrary, index)
            SmokeAgslBitmapLoadState.Ready(shapeLibrary, index, loadBitmap, bitmap)
        } catch (cancellation: CancellationException) {
            // Cancellation from a key change or from leaving composition is rethrown so a
            // restarted load is never recorded as Failed.
            throw cancellation
        } catch (error: Throwable) {
            // Any other error is stored, not thrown, along with its key; Render decides whether it
            // applies to the current request.
            SmokeAgslBitmapLoadState.Failed(
                shapeLibrary,
                index,
                loadBitmap,
                IllegalStateException("Unable to prepare smoke-vein AGSL bitmap at index $index", error),
            )
        }
    }.value
}

// A result only counts when it was produced for the same library, index and loader.
internal fun SmokeAgslBitmapLoadState.bitmapFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loader: suspend (InkblotShapeLibrary, Int) -> Bitmap,
): Bitmap? {
    // Library and loader are compared by identity and index by equality, so a stale Ready from
    // another key yields null.
    return (this as? SmokeAgslBitmapLoadState.Ready)
        ?.takeIf { it.shapeLibrary === shapeLibrary && it.index == index && it.loader === loader }
        ?.bitmap
}

/**
 * Same matching rule as bitmapFor, applied to Failed results; Loading, Ready or mismatched states
 * give null.
 */
internal fun SmokeAgslBitmapLoadState.failureFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loader: suspend (InkblotShapeLibrary, Int) -> Bitmap,
): IllegalStateException? {
    return (this as? SmokeAgslBitmapLoadState.Failed)
        ?.takeIf { it.shapeLibrary === shapeLibrary && it.index == index && it.loader === loader }
        ?.error
}

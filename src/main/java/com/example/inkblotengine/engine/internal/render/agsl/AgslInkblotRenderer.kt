/*
 * Draws an inkblot that morphs between two shape bitmaps by running one AGSL runtime shader over
 * the whole canvas. Render compiles the shader once, requests the current and next shape bitmaps
 * through the injected loader, throws any load failure that belongs to the requested library and
 * index, and binds the bitmaps as the shader's shapeA and shapeB inputs. On each draw it then
 * pushes timing, distortion, glow, seed and palette values as uniforms before filling the canvas
 * with the shader brush. The shader reads each bitmap's red channel as a signed distance, blends
 * the two by progress, and warps the result with seeded noise. It can also split the result into
 * two mirrored lobes before colouring the body, edge, glow and ripples.
 */
package com.example.inkblotengine.engine.internal.render.agsl

import android.graphics.Bitmap
import android.graphics.RuntimeShader
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.toArgb
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.InkblotBackend
import com.example.inkblotengine.engine.internal.render.InkblotRenderer
import com.example.inkblotengine.engine.internal.render.inkblotDistortionProfile
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.SmokeAgslBitmapLoadState
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.SmokeAgslInputs
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.defaultSmokeAgslBitmapLoader
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.loadSmokeAgslBitmap
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.rememberSmokeAgslInputs
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The bitmap loader is a constructor parameter so a different suspend loader can be supplied. By
 * default it is the same loader the smoke-vein overlay uses.
 */
internal class AgslInkblotRenderer(
    private val loadBitmap: suspend (InkblotShapeLibrary, Int) -> Bitmap = defaultAgslBitmapLoader,
) : InkblotRenderer {
    override val backend: InkblotBackend = InkblotBackend.Agsl

    /**
     * Both shape loads are requested before either result is inspected. Nothing is drawn until a
     * bitmap for the current shape index is available from either load.
     */
    @Composable
    override fun Render(
        state: InkblotRenderState,
        shapeLibrary: InkblotShapeLibrary,
        modifier: Modifier,
        config: InkblotRenderConfig,
    ) {
        // Remembered with no keys, so the AGSL source is compiled once for this call site and
        // reused across recompositions. Per-frame changes go through uniforms rather than by
        // recreating the shader.
        val runtimeShader = remember {
            try {
                // In the shader, a red value r becomes a signed distance of (r*255-128)/96. A
                // texel of 128 sits on the contour (0), 0 gives about -1.33 (deep inside) and 255
                // about 1.32 (outside). Any coordinate outside 0..1 returns 1.5, so the shape
                // fades out there. Sampling uses uv*(textureSize-1)+0.5, so uv 0 lands on 0.5 and
                // uv 1 on 1023.5. smoothUnion rounds the join of the lobes: equal distances lose
                // 0.0125, and distances 0.05 or more apart give a plain min.
                RuntimeShader(
                    """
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
    uniform float glowIntensity;
    uniform float glowPulse;
    uniform float coolPulse;
    uniform float hasGlowPalette;
    uniform float ripplePhase;
    uniform float visualIntensity;
    uniform float2 distortionPhase;
    uniform float2 palettePhase;
    uniform float4 seedParts;

    layout(color) uniform half4 interiorColor;
    layout(color) uniform half4 deepPurpleColor;
    layout(color) uniform half4 violetColor;
    layout(color) uniform half4 hotVioletColor;
    layout(color) uniform half4 electricBlueColor;
    layout(color) uniform half4 cyanColor;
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
        float2 smoothLocal = local * local * (3.0 - 2.0 * local);
        float bottom = mix(
            hash21(cell),
            hash21(cell + float2(1.0, 0.0)),
            smoothLocal.x
        );
        float top = mix(
            hash21(cell + float2(0.0, 1.0)),
            hash21(cell + float2(1.0, 1.0)),
            smoothLocal.x
        );
        return mix(bottom, top, smoothLocal.y);
    }

    float fbm(float2 point) {
        float value = noise21(point) * 0.5;
        point = point * 2.03 + float2(17.1, 9.2);
        value += noise21(point) * 0.3;
        point = point * 2.07 + float2(8.3, 15.7);
        value += noise21(point) * 0.2;
        return value;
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

    half4 main(float2 fragCoord) {
        float2 uv = fragCoord / resolution;
        if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {
            return half4(0.0);
        }
        float2 centered = uv * 2.0 - 1.0;
        float4 normalizedSeed = seedParts * (1.0 / 65535.0);
        float2 seedMix = float2(
            dot(normalizedSeed, float4(0.1031, 0.11369, 0.13787, 0.17331)),
            dot(normalizedSeed, float4(0.26917, 0.31703, 0.36731, 0.41957))
        );
        float2 seedOffset =
            (fract(seedMix * float2(5.3983, 5.4427)) - 0.5) * 12.0;

        // These uniforms are already periodic (cos(phase), sin(phase)) vectors.
        float2 distortionLoop = distortionPhase;
        float2 paletteLoop = palettePhase;

        // Both complete twins sample the same deformation field during separation.
        float2 geometryCentered = mix(centered, float2(-abs(centered.x), centered.y), twinMix);
        float2 largeWarp = float2(
            fbm(
                geometryCentered * 1.15 + float2(seedOffset.x, 0.0) +
                distortionLoop * float2(0.19, 0.13)
            ),
            fbm(
                geometryCentered.yx * 1.15 + float2(0.0, seedOffset.y) +
                float2(-distortionLoop.y, distortionLoop.x) * 0.17
            )
        ) - 0.5;
        float2 mediumWarp = float2(
            fbm(
                geometryCentered * 2.4 + float2(seedOffset.x * 0.7, seedOffset.y * 1.3) +
                float2(-distortionLoop.y, distortionLoop.x) * 0.23
            ),
            fbm(
                geometryCentered.yx * 2.4 + float2(seedOffset.y * 1.1, -seedOffset.x * 0.5) +
                distortionLoop * float2(0.21, -0.18)
            )
        ) - 0.5;
        float2 warp =
            (largeWarp * 0.050 + mediumWarp * 0.020) * organicWarpScale;
        float signedDistance = sampleMorphedDistance(uv + warp);
        if (twinMix > 0.0) {
            float left = sampleTwin(uv, -1.0, warp);
            float right = sampleTwin(uv, 1.0, warp);
            signedDistance = mix(signedDistance, smoothUnion(left, right), twinMix);
        }

        float fineNoise = fbm(
            geometryCentered * 7.0 + float2(seedOffset.x * 0.3, -seedOffset.y * 0.2) +
            distortionLoop * 0.31 + paletteLoop * 0.17
        );
        signedDistance +=
            (fineNoise - 0.5) * 0.045 * organicWarpScale;

        float inside = 1.0 - smoothstep(-0.022, 0.022, signedDistance);
        float contour = exp(-abs(signedDistance) * 16.0);
        float outsideDistance = max(signedDistance, 0.0);
        float outsideMask = step(0.0, signedDistance);
        float outsideEnvelope = 1.0 - smoothstep(0.85, 1.25, outsideDistance);
        float outsideGlow = outsideMask * exp(-outsideDistance * 1.8) * outsideEnvelope;
        float glowLevel = clamp(glowIntensity * glowPulse, 0.0, 3.0);
        float normalizedGlow = glowLevel / 3.0;
        float rippleStrength = normalizedGlow * normalizedGlow;
        float rippleCarrier =
            0.5 + 0.5 * cos(outsideDistance * 24.0 - ripplePhase);
        float sharpenedRipple =
            rippleCarrier * rippleCarrier * rippleCarrier * rippleCarrier;
        float ripple =
            outsideMask * sharpenedRipple * exp(-outsideDistance * 2.8) * outsideEnvelope;
        float colorVariation = fbm(
            centered * 3.2 + paletteLoop * 0.13 +
            float2(seedOffset.y * 0.4, seedOffset.x * 0.2)
        );

        float3 interior = float3(interiorColor.rgb);
        float3 deepPurple = float3(deepPurpleColor.rgb);
        float3 violet = float3(violetColor.rgb);
        float3 hotViolet = float3(hotVioletColor.rgb);
        float3 electricBlue = float3(electricBlueColor.rgb);
        float3 cyan = float3(cyanColor.rgb);

        float depth = clamp(-signedDistance, 0.0, 1.0);
        float3 bodyColor = mix(deepPurple, interior, depth);
        float3 violetBlue = mix(violet, electricBlue, colorVariation);
        float3 energized = mix(
            violetBlue,
            hotViolet,
            (1.0 - colorVariation) * 0.35
        );
        float3 legacyEdgeColor = mix(
            energized,
            cyan,
            colorVariation * colorVariation * 0.7
        );
        float3 pairedGlowColor = mix(
            float3(glowPrimaryColor.rgb),
            float3(glowAccentColor.rgb),
            colorVariation
        );
        pairedGlowColor =
            mix(
                pairedGlowColor,
                float3(0.22, 0.44, 1.0) *
                    (0.65 + colorVariation * 0.35 + coolPulse * 0.5),
                0.28 + coolPulse * 0.16
            );
        float3 edgeColor = mix(
            legacyEdgeColor,
            pairedGlowColor,
            clamp(hasGlowPalette, 0.0, 1.0)
        );
        float edgeMix = clamp(
            contour * (0.82 + glowLevel * 0.24) +
                ripple * rippleStrength * 0.45,
            0.0,
            1.0
        );
        float3 color = mix(bodyColor, edgeColor, edgeMix);
        color += edgeColor * (
            outsideGlow * glowLevel * 0.34 +
                ripple * rippleStrength * 0.38
        );
        color = clamp(color * visualIntensity, 0.0, 1.0);

        float alpha = clamp(
            inside + contour * glowLevel * 0.42 +
                outsideGlow * glowLevel * 0.56 +
                ripple * rippleStrength * 0.55,
            0.0,
            1.0
        );
        return half4(half3(color * alpha), half(alpha));
    }
    """,
                )
            } catch (failure: IllegalArgumentException) {
                // RuntimeShader reports source that fails to compile as IllegalArgumentException.
                // It is rethrown as IllegalStateException with the original as its cause.
                throw IllegalStateException("Failed to compile InkblotEngine AGSL source", failure)
            }
        }
        // Keyed on the shader, so the brush is rebuilt only if a new shader instance is created.
        val brush = remember(runtimeShader) { ShaderBrush(runtimeShader) }
        val currentLoad = loadAgslBitmap(shapeLibrary, state.currentShapeIndex, loadBitmap)
        val nextLoad = loadAgslBitmap(shapeLibrary, state.nextShapeIndex, loadBitmap)
        // Failures are thrown during composition, but only when the failed load belongs to this
        // library and index. A failure recorded for another index is ignored here.
        failureFor(currentLoad, shapeLibrary, state.currentShapeIndex)?.let { throw it }
        failureFor(nextLoad, shapeLibrary, state.nextShapeIndex)?.let { throw it }
        // A bitmap is accepted from either load slot as long as it was produced for the wanted
        // index. This covers, for example, currentShapeIndex equal to nextShapeIndex, or the next
        // slot already holding the current shape.
        val currentBitmap = bitmapFor(currentLoad, shapeLibrary, state.currentShapeIndex) ?: bitmapFor(
            nextLoad,
            shapeLibrary,
            state.currentShapeIndex,
        )
        // If neither slot holds a bitmap for the next index, nextBitmap stays null and the inputs
        // below fall back to the current bitmap.
        val nextBitmap = bitmapFor(nextLoad, shapeLibrary, state.nextShapeIndex) ?: bitmapFor(
            currentLoad,
            shapeLibrary,
            state.nextShapeIndex,
        )
        // Without a next bitmap, the current bitmap and index are bound to both shapeA and shapeB.
        // Any easedProgress then blends a shape with itself, so the image stays steady until the
        // next shape arrives.
        val inputs = currentBitmap?.let { current ->
            rememberAgslInputs(
                shader = runtimeShader,
                currentBitmap = current,
                nextBitmap = nextBitmap ?: current,
                currentIndex = state.currentShapeIndex,
                nextIndex = if (nextBitmap == null) state.currentShapeIndex else state.nextShapeIndex,
            )
        }
        // Every uniform is rewritten from the latest state and config inside the draw block, so
        // the shader always uses the values read at draw time.
        Canvas(modifier = modifier) {
            // Nothing is drawn until the shape bitmaps are bound to the shader.
            inputs ?: return@Canvas
            // A zero-size canvas would make uv = fragCoord / resolution divide by zero in the
            // shader.
            if (size.width <= 0f || size.height <= 0f) return@Canvas
            // Infinite or NaN sizes are skipped too, since the resolution uniform divides every
            // fragment coordinate.
            if (!size.width.isFinite() || !size.height.isFinite()) return@Canvas
            // RuntimeShader throws IllegalArgumentException when a uniform name or value count
            // does not match the source. The catch below turns that into an IllegalStateException
            // naming both shape indices.
            try {
                // Lobe separation, rotation, twin mix, twin scale and warp scale all come from
                // this profile. The shader only samples twins when twinMix is above 0. At twinMix
                // 1, the single morphed shape is fully replaced by the smooth union of the two
                // lobes, and both lobes share one warp field through -abs(centered.x).
                val distortionProfile = inkblotDistortionProfile(config.distortionStrength)
                val glowPalette = config.glowPalette
                runtimeShader.setFloatUniform("resolution", size.width, size.height)
                // Fixed to the 1024-pixel bitmap side that the texel-centre mapping in the shader
                // assumes.
                runtimeShader.setFloatUniform("textureSize", 1024f)
                // The shader clamps this to 0..1 and mixes shapeA's distance toward shapeB's, so 0
                // shows the current shape and 1 the next.
                runtimeShader.setFloatUniform("easedProgress", state.easedProgress)
                // Each lobe is centred at 0.5 ± separation in uv, rotated by ∓rotation and divided
                // by twinScale. The right lobe is also mirrored in x, so the two lobes are
                // reflections of each other.
                runtimeShader.setFloatUniform("lobeSeparation", distortionProfile.separationUv)
                runtimeShader.setFloatUniform("lobeRotation", distortionProfile.rotationRadians)
                runtimeShader.setFloatUniform(
                    "organicWarpScale",
                    distortionProfile.organicWarpScale,
                )
                runtimeShader.setFloatUniform("twinMix", distortionProfile.twinMix)
                runtimeShader.setFloatUniform("twinScale", distortionProfile.twinScale)
                // The shader multiplies this by glowPulse and clamps the result to 0..3, and
                // ripple strength is (level/3) squared. For example, intensity 2 at a pulse peak
                // of 1.15 gives level 2.3, normalized 0.767, and a ripple strength of about 0.59.
                runtimeShader.setFloatUniform("glowIntensity", config.glowIntensity)
                // Oscillates between 0.85 and 1.15 at 0.9 radians per second, so one pulse lasts
                // about 7 seconds.
                runtimeShader.setFloatUniform(
                    "glowPulse",
                    1f + 0.15f * sin((state.elapsedSeconds * 0.9).toFloat()),
                )
                // Ranges over 0..1. The shader uses it to pull the paired glow colour toward a
                // fixed blue by 0.28 to 0.44 and to brighten that blue.
                runtimeShader.setFloatUniform(
                    "coolPulse",
                    0.5f + 0.5f * sin((state.elapsedSeconds * 0.65 + 0.8).toFloat()),
                )
                // A float flag: 1 selects the paired glow colours for the edge, while 0 keeps the
                // edge colour derived from violet, blue, hot violet and cyan.
                runtimeShader.setFloatUniform(
                    "hasGlowPalette",
                    if (glowPalette == null) 0f else 1f,
                )
                // The wrap by 2π happens in double before conversion, so the float stays small as
                // elapsedSeconds grows, while cos in the shader gives the same ripple.
                runtimeShader.setFloatUniform(
                    "ripplePhase",
                    ((state.elapsedSeconds * 2.4) % (2.0 * PI)).toFloat(),
                )
                runtimeShader.setFloatUniform("visualIntensity", config.visualIntensity)
                // Sent as a unit vector rather than an angle, so the noise offsets trace a circle
                // and loop without a seam as the phase grows. The seed, by contrast, shifts all
                // noise by a fixed offset in -6..6.
                runtimeShader.setFloatUniform(
                    "distortionPhase",
                    cos(state.distortionPhase).toFloat(),
                    sin(state.distortionPhase).toFloat(),
                )
                // This phase moves only the colour-variation noise and, partly, the fine edge
                // noise. The distortion phase drives the geometry warps.
                runtimeShader.setFloatUniform(
                    "palettePhase",
                    cos(state.palettePhase).toFloat(),
                    sin(state.palettePhase).toFloat(),
                )
                // Pack the 64-bit seed into four sixteen-bit parts: every value
                // stays within 65,535, so each part is exact as a float uniform.
                runtimeShader.setFloatUniform(
                    "seedParts",
                    (state.seed and 0xFFFFL).toFloat(),
                    ((state.seed ushr 16) and 0xFFFFL).toFloat(),
                    ((state.seed ushr 32) and 0xFFFFL).toFloat(),
                    ((state.seed ushr 48) and 0xFFFFL).toFloat(),
                )
                // These uniforms are declared layout(color), so Android converts the ARGB ints
                // into the shader's working colour space. The body runs from deepPurple at the
                // contour to interior at depth 1.
                runtimeShader.setColorUniform("interiorColor", config.palette.interior.toArgb())
                runtimeShader.setColorUniform("deepPurpleColor", config.palette.deepPurple.toArgb())
                runtimeShader.setColorUniform("violetColor", config.palette.violet.toArgb())
                runtimeShader.setColorUniform("hotVioletColor", config.palette.hotViolet.toArgb())
                runtimeShader.setColorUniform("electricBlueColor", config.palette.electricBlue.toArgb())
                runtimeShader.setColorUniform("cyanColor", config.palette.cyanHighlight.toArgb())
                // Without a glow palette, primary and accent fall back to violet and the cyan
                // highlight. The uniforms are therefore always set, even though a flag of 0 leaves
                // them without effect.
                runtimeShader.setColorUniform(
                    "glowPrimaryColor",
                    (glowPalette?.primary ?: config.palette.violet).toArgb(),
                )
                runtimeShader.setColorUniform(
                    "glowAccentColor",
                    (glowPalette?.accent ?: config.palette.cyanHighlight).toArgb(),
                )
            } catch (failure: IllegalArgumentException) {
                throw IllegalStateException(
                    "Failed to update InkblotEngine AGSL uniforms for shapes " +
                        "${state.currentShapeIndex} -> ${state.nextShapeIndex}",
                    failure,
                )
            }
            // The shader brush fills the whole canvas. Fragments outside the resolution return
            // transparent, and every returned colour is already multiplied by its alpha.
            drawRect(brush)
        }
    }
}

// The shape's 1024x1024 bitmap, decoded off the main thread; the smoke-vein overlay loads the same.
internal val defaultAgslBitmapLoader: suspend (InkblotShapeLibrary, Int) -> Bitmap = defaultSmokeAgslBitmapLoader

/**
 * A thin composable wrapper, so this renderer shares the overlay's load state type and loading
 * logic.
 */
@Composable
internal fun loadAgslBitmap(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loader: suspend (InkblotShapeLibrary, Int) -> Bitmap,
): SmokeAgslBitmapLoadState = loadSmokeAgslBitmap(shapeLibrary, index, loader)

// A result only counts when it was produced for the same library and index.
internal fun bitmapFor(load: SmokeAgslBitmapLoadState, shapeLibrary: InkblotShapeLibrary, index: Int): Bitmap? =
    (load as? SmokeAgslBitmapLoadState.Ready)
        ?.takeIf { it.shapeLibrary === shapeLibrary && it.index == index }
        ?.bitmap

/**
 * Mirrors bitmapFor for the Failed state. The error is returned only when library identity and
 * index match, and any other state gives null.
 */
internal fun failureFor(
    load: SmokeAgslBitmapLoadState,
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
): IllegalStateException? =
    (load as? SmokeAgslBitmapLoadState.Failed)
        ?.takeIf { it.shapeLibrary === shapeLibrary && it.index == index }
        ?.error

/** Binds the two shape bitmaps to the shader's shapeA and shapeB, once per pair of bitmaps. */
@Composable
internal fun rememberAgslInputs(
    shader: RuntimeShader,
    currentBitmap: Bitmap,
    nextBitmap: Bitmap,
    currentIndex: Int,
    nextIndex: Int,
): SmokeAgslInputs {
    // Wraps the two bitmaps with their indices, and the identity of this object decides below
    // whether the buffers are rebound.
    val inputs = rememberSmokeAgslInputs(currentBitmap, nextBitmap, currentIndex, nextIndex)
    // Keyed on shader and inputs, so setInputBuffer runs only when a new shader or a new inputs
    // object appears, not on every recomposition.
    return remember(shader, inputs) {
        shader.setInputBuffer("shapeA", inputs.current)
        shader.setInputBuffer("shapeB", inputs.next)
        inputs
    }
}

/*
 * Holds AGSL source for a runtime shader that draws a smoky, veined fill inside a shape morphing
 * between two grayscale textures. Each pixel gets a signed distance from the textures blended by
 * easedProgress, read at a point moved by seeded fbm warp noise. When twinMix is above zero, the
 * shader also joins two mirrored, rotated copies of the shape and blends them in by twinMix. Smoke
 * density and vein ridges come from polar noise that scrolls with smokeTime and is masked by four
 * seeded ellipses. The color is either a fixed pale blue-white ramp or the two glow colors, chosen
 * by hasGlowPalette.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.agsl

/**
 * The texture red channel becomes a distance by (r*255-128)/96: a value of 128 gives 0, 255 gives
 * about 1.32, and 0 gives about -1.33. Any UV outside 0..1 reads as 1.5, so every pixel at 0.85 or
 * more returns transparent black. Veins only appear where the distance lies between about -0.20
 * and -0.04. The periodic noise wraps its lattice cells every 64 units. Glow intensity is clamped
 * to 0..3, scaled to 0..1 and eased, so 1.5 gives 0.5. The output color is premultiplied by alpha.
 */
internal const val SmokeVeinAgslSource = """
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

package com.example.inkblotengine.engine.internal.render

/** AGSL needs API 33; Canvas is the CPU fallback below it. */
internal enum class InkblotBackend {
    Agsl,
    Canvas
}

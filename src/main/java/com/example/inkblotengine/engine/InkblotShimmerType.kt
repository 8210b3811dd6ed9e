/*
 * Lists the shimmer styles a render config can select; None is its default.
 */
package com.example.inkblotengine.engine

enum class InkblotShimmerType {
    None,
    SmokeVeins
}

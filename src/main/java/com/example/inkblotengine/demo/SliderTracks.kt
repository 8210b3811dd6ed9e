/*
 * Supplies a slider track that ignores the slider's state and always draws the same full-width
 * rounded bar painted with a shared spectrum brush. The draw lambda is remembered, so
 * recompositions reuse one instance instead of allocating a new one.
 */
package com.example.inkblotengine.demo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Holds track composables as values, so they can be passed straight to a slider's track slot.
 */
internal object SliderTracks {

  // Slider track: a full-width pill filled with the colour spectrum.
  internal val colorSpectrum: @Composable (SliderState) -> Unit =
      { _: SliderState ->
              Canvas(
                  modifier = Modifier
                      .fillMaxWidth()
                      .height(COLOR_TRACK_HEIGHT),
                  onDraw = remember<DrawScope.() -> Unit> {
                      {
                          // A corner radius of half the canvas height makes the ends fully round;
                          // a 12px-tall track gets 6px corners.
                          drawRoundRect(
                              brush = COLOR_SPECTRUM_BRUSH,
                              cornerRadius = CornerRadius(size.height / 2f),
                          )
                      }
                  },
              )
      }
}

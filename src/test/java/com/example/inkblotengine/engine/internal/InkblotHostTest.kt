/*
 * Runs InkblotHost under Robolectric with SmokeVeins shimmer at shimmer speed 2. It reads morph
 * and smoke state through the two sink callbacks and toggles pause through Compose state. Each
 * screen.advance lets the composition run further, and the assertions compare sink values captured
 * before and after.
 */
package com.example.inkblotengine.engine.internal

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.inkblotengine.InkLabRule
import com.example.inkblotengine.InkLabScreen
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.InkblotShimmerType
import com.example.inkblotengine.engine.internal.shimmer.SmokeVeinRenderState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** InkblotHost's frame loops as the host joins them: morph, smoke overlay and pause. */
@RunWith(RobolectricTestRunner::class)
class InkblotHostTest {
    @get:Rule
    val app = InkLabRule()

    /**
     * This is Compose state, so assigning it recomposes InkblotHost with the new isPaused value.
     */
    private var paused by mutableStateOf(false)
    /**
     * Filled only by the sinks. Reading it before a sink has fired throws, which is why
     * hostInkblot advances before returning.
     */
    private lateinit var morph: InkblotDebugInfo
    private lateinit var smoke: SmokeVeinRenderState

    /** Seconds the morph has run into its first transition. */
    private val morphSeconds get() = morph.rawProgress * morph.transitionDurationSeconds

    private fun hostInkblot(): InkLabScreen {
        val screen = app.launch()
        screen.activity.setContent {
            InkblotHost(
                modifier = Modifier.fillMaxSize(),
                config = InkblotRenderConfig(shimmerType = InkblotShimmerType.SmokeVeins, shimmerSpeed = 2f),
                seed = 5L,
                isPaused = paused,
                debugSink = { morph = it },
                smokeStateSink = { smoke = it },
            )
        }
        // Five advances let both sinks deliver before any test reads morph or smoke.
        screen.advance(5)
        return screen
    }

    @Test
    fun pauseFreezesMorphAndSmokeAndResumeDoesNotJump() {
        val screen = hostInkblot()
        val morphStart = morphSeconds
        val smokeStart = smoke.elapsedSeconds
        screen.advance(20)
        val morphRun = morphSeconds - morphStart
        // The morph must gain more than 0.2 s over 20 advances, proving it is running.
        assertTrue(morphRun > 0.2f)
        // The smoke runs at its own speed, twice the morph's here.
        assertEquals(2.0, (smoke.elapsedSeconds - smokeStart) / morphRun, 0.05)

        paused = true
        // Two advances let the pause reach the frame loops before the frozen snapshots are taken.
        screen.advance(2)
        val frozen = morph
        val frozenSmoke = smoke
        screen.advance(40)
        assertEquals(frozen, morph)
        assertEquals(frozenSmoke, smoke)

        paused = false
        screen.advance(1)
        // After one advance on resume, the morph moves under 0.02 s and the twice-as-fast smoke
        // under 0.04 s. That is about one frame, not the 40 paused advances.
        assertTrue(morphSeconds - frozen.rawProgress * frozen.transitionDurationSeconds < 0.02f)
        assertTrue(smoke.elapsedSeconds - frozenSmoke.elapsedSeconds < 0.04)
    }
}

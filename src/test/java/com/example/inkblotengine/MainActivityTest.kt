/*
 * Runs the started app the way a user would. Each test launches MainActivity through InkLabRule,
 * usually opens settings through the gear, and then reads the settings screen's labels and parsed
 * debug text. Together the tests check the morph sequence, navigation, the shimmer switch,
 * pausing, state kept across recreation, and the backends the debug text reports.
 */
package com.example.inkblotengine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs as a user does them on the started app. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val app = InkLabRule()

    @Test
    fun startShowsRendererAndSettingsGear() {
        val screen = app.launch()

        assertNotNull(screen.findByTag("Inkblot renderer"))
        assertNotNull(screen.findByDescription("Settings"))
    }

    @Test
    fun inkblotMorphsIntoTheNextShape() {
        val screen = app.launch()
        screen.openSettings()
        val first = screen.debugInfo()
        // The controller draws the next shape only from the other shapes, so a transition never
        // points at its own shape.
        assertNotEquals(first.currentShape, first.nextShape)

        screen.advance(20)
        var info = screen.debugInfo()
        // Progress only has to grow if no shape swap happened during the 20 frames.
        if (info.currentShape == first.currentShape) assertTrue(info.progress > first.progress)
        // Allows up to 600 more frames of about 16 ms, about 9.6 s of clock, which is well past
        // the longest 6 s transition at speed 1.
        repeat(60) {
            if (info.currentShape == first.currentShape) {
                screen.advance(10)
                // fresh = false skips the 260 ms sleep, so the shown text may lag behind; the loop
                // just continues until the shown shape changes.
                info = screen.debugInfo(fresh = false)
            }
        }
        assertEquals(first.nextShape, info.currentShape)
        assertNotEquals(info.currentShape, info.nextShape)
    }

    @Test
    fun gearOpensSettingsAndBothBacksReturn() {
        val screen = app.launch()
        screen.openSettings()
        // The ink colour label shows that the settings screen is open.
        assertNotNull(screen.findByText("Ink color: 270"))
        // The renderer stays composed underneath but is hidden from accessibility.
        assertNull(screen.findByTag("Inkblot renderer"))

        screen.click(screen.findByText("Back")!!)
        assertNull(screen.findByText("Ink color: 270"))
        assertNotNull(screen.findByTag("Inkblot renderer"))

        screen.openSettings()
        // The system back goes through the activity's dispatcher. It must close settings without
        // finishing the activity.
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.advance(2)
        assertNull(screen.findByText("Ink color: 270"))
        assertFalse(screen.activity.isFinishing)
    }

    @Test
    fun shimmerSwitchTurnsSmokeVeinsOffAndOn() {
        val screen = app.launch()
        screen.openSettings()
        assertNotNull(screen.findByText("Shimmer: smoke veins"))
        // While the veins are on, the shimmer field names the backend drawing them; it reads "off"
        // once the switch is off.
        assertEquals("AGSL", screen.debugInfo().shimmer)

        screen.click(screen.findByDescription("Shimmer")!!)
        assertNotNull(screen.findByText("Shimmer: off"))
        assertEquals("off", screen.debugInfo().shimmer)

        screen.click(screen.findByDescription("Shimmer")!!)
        assertEquals("AGSL", screen.debugInfo().shimmer)
    }

    @Test
    fun pauseFreezesTheMorphUntilResumed() {
        val screen = app.launch()
        screen.openSettings()
        screen.click(screen.findByText("Pause")!!)
        val paused = screen.debugInfo()
        assertEquals("paused", paused.state)
        assertNotNull(screen.findByText("Resume"))

        screen.advance(60)
        // The controller drops frame time spent paused, so sixty frames must leave every debug
        // field unchanged, progress included.
        assertEquals(paused, screen.debugInfo())

        screen.click(screen.findByText("Resume")!!)
        screen.advance(30)
        val resumed = screen.debugInfo()
        assertEquals("running", resumed.state)
        // The tracker keeps moving its reference time during the pause, so these thirty frames
        // advance progress without a jump.
        assertNotEquals(paused.progress, resumed.progress)
        assertNotNull(screen.findByText("Pause"))
    }

    @Test
    fun randomizedSeedAndSettingsSurviveRecreation() {
        val screen = app.launch()
        screen.openSettings()
        val seed = screen.debugInfo().seed
        // Speed is changed before recreation so its label can be checked again afterwards.
        screen.setProgress(screen.findByDescription("Speed")!!, 1.5f)

        screen.click(screen.findByText("Randomize seed")!!)
        val newSeed = screen.debugInfo().seed
        assertNotEquals(seed, newSeed)

        // The activity saves its state, is destroyed and is rebuilt from that Bundle. The new seed
        // and the speed must both come back.
        screen.recreate()
        assertEquals(newSeed, screen.debugInfo().seed)
        assertNotNull(screen.findByText("Speed: 1.50"))
    }

    @Test
    fun debugInfoShowsBackendsShapesAndState() {
        val screen = app.launch()
        screen.openSettings()
        val info = screen.debugInfo()

        assertEquals("AGSL", info.backend)
        assertEquals("AGSL", info.shimmer)
        // Shape numbers in the debug text must lie in 1..30 and progress in 0..1.
        assertTrue(info.currentShape in 1..30 && info.nextShape in 1..30)
        assertTrue(info.progress in 0f..1f)
        assertEquals("running", info.state)
    }
}

package com.example.inkblotengine

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsRendererAndSettingsGear() {
        val screen = launchInkLab()

        assertNotNull(screen.findByTag("Inkblot renderer"))
        assertNotNull(screen.findByDescription("Settings"))
    }
}

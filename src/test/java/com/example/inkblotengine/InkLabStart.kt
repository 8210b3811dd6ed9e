package com.example.inkblotengine

import android.graphics.Bitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of README's start command (`mvn -Pstart test`): launches MainActivity through its
 * LAUNCHER intent with native graphics, lets about two seconds of frames run and saves a
 * screenshot of the window under target/. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InkLabStart {
    @Test
    fun start() {
        val screen = launchInkLab()
        screen.advance(125)
        val bitmap = screen.screenshot()
        val file = File(System.getProperty("inklab.screenshot", "target/inklab-start.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("InkLab screenshot: $file")
    }
}

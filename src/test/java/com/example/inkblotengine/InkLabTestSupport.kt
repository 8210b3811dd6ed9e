package com.example.inkblotengine

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Drives the started app the way a user does, through the Compose semantics tree of the
 * activity's window (there is no Compose test artifact here).
 */
class InkLabScreen(controller: ActivityController<MainActivity>) {
    var controller = controller
        private set

    val activity: MainActivity get() = controller.get()

    /** Runs [frames] frames of about 16 ms on the paused main looper. */
    fun advance(frames: Int = 1) {
        repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    /**
     * Lets the shapes load on their background threads and the frames that follow run: at least
     * 30 frames, and on until no coroutine worker has been busy for three frames in a row.
     */
    fun awaitBackgroundLoads() {
        var frames = 0
        var idleFrames = 0
        while ((frames < 30 || idleFrames < 3) && frames < 1000) {
            Thread.sleep(10)
            advance(1)
            frames++
            idleFrames = if (coroutineWorkerBusy()) 0 else idleFrames + 1
        }
    }

    /**
     * A load that ends after the test would post its result to the main looper while Robolectric
     * clears it, which leaves the main Choreographer waiting for a frame that never comes in the
     * tests that follow. So loads still running are let finish first.
     */
    fun close() {
        controller.pause().stop().destroy()
        awaitBackgroundLoads()
    }

    /** A worker of Dispatchers.Default that is not parked in its scheduler is running a load. */
    private fun coroutineWorkerBusy(): Boolean =
        Thread.getAllStackTraces().any { (thread, stack) ->
            thread.name.startsWith("DefaultDispatcher-worker") &&
                stack.none { it.className.endsWith("CoroutineScheduler\$Worker") && it.methodName == "park" }
        }

    /** A configuration change: the activity saves its state, goes and comes back with it. */
    fun recreate() {
        val state = Bundle()
        controller.pause().stop().saveInstanceState(state).destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, activity.intent).setup(state)
        advance(3)
    }

    fun nodes(): List<SemanticsNode> =
        composeRoot(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    fun findByTag(tag: String): SemanticsNode? =
        nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun findByDescription(description: String): SemanticsNode? =
        nodes().firstOrNull { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    fun findByText(text: String): SemanticsNode? = nodes().firstOrNull { textOf(it) == text }

    fun textOf(node: SemanticsNode): String =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

    fun openSettings() = click(findByDescription("Settings")!!)

    /**
     * The debug text after a fresh publication: the throttler lets one through once 250 ms of
     * real time have passed.
     */
    fun debugInfo(fresh: Boolean = true): DebugInfo {
        if (fresh) Thread.sleep(260)
        advance(2)
        return DebugInfo.parse(textOf(findByTag("Demo debug info")!!))
    }

    fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        advance(2)
    }

    fun setProgress(node: SemanticsNode, value: Float) {
        node.config[SemanticsActions.SetProgress].action!!.invoke(value)
        advance(2)
    }

    /**
     * The window as drawn, through PixelCopy's hardware path so AGSL shows; the test class must
     * run with GraphicsMode.Mode.NATIVE.
     */
    fun screenshot(): Bitmap {
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val window = activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        return bitmap
    }

    private fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) composeRoot(view.getChildAt(index))?.let { return it }
        }
        return null
    }
}

/**
 * Starts the app per test and closes it after: Compose's main dispatcher outlives a test, so the
 * frames and messages it has posted must run before Robolectric clears the main looper.
 */
class InkLabRule : ExternalResource() {
    private val screens = mutableListOf<InkLabScreen>()

    fun launch(): InkLabScreen = launchInkLab().also { screens += it }

    override fun after() {
        screens.forEach { it.close() }
    }
}

/** Starts the app through its LAUNCHER intent, as the launcher does, and lets a few frames run. */
fun launchInkLab(): InkLabScreen {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    val intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // The inkblot animates without end: frames run only as a test advances the clock.
    ShadowChoreographer.setPaused(true)
    val screen = InkLabScreen(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
    screen.awaitBackgroundLoads()
    return screen
}

/** The fields of the settings screen's debug text. */
data class DebugInfo(
    val backend: String,
    val shimmer: String,
    val currentShape: Int,
    val nextShape: Int,
    val progress: Float,
    val seed: Long,
    val state: String,
) {
    companion object {
        private val FORMAT = Regex(
            "Backend: (\\w+)\nShimmer: (\\w+)\nShape: (\\d+) → (\\d+)\nProgress: ([\\d.]+)\nSeed: (-?\\d+)\nState: (\\w+)"
        )

        fun parse(text: String): DebugInfo {
            val values = FORMAT.matchEntire(text)?.groupValues ?: error("Unexpected debug text: $text")
            return DebugInfo(
                values[1], values[2], values[3].toInt(), values[4].toInt(), values[5].toFloat(), values[6].toLong(), values[7]
            )
        }
    }
}

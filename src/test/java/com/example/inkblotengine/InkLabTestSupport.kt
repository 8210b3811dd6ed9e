package com.example.inkblotengine

import android.content.Intent
import android.os.Looper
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Drives the started app the way a user does, through the Compose semantics tree of the
 * activity's window (there is no Compose test artifact here).
 */
class InkLabScreen(private val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /** Runs [frames] frames of about 16 ms on the paused main looper. */
    fun advance(frames: Int = 1) {
        repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    fun recreate() {
        controller.recreate()
        advance(2)
    }

    fun nodes(): List<SemanticsNode> =
        composeRoot(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    fun findByTag(tag: String): SemanticsNode? =
        nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun findByDescription(description: String): SemanticsNode? =
        nodes().firstOrNull { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    fun findByText(text: String): SemanticsNode? = nodes().firstOrNull { text in textOf(it) }

    fun textOf(node: SemanticsNode): String =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

    /** Every text on screen, one per line. */
    fun allText(): String = nodes().map { textOf(it) }.filter { it.isNotEmpty() }.joinToString("\n")

    fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        advance(2)
    }

    fun setProgress(node: SemanticsNode, value: Float) {
        node.config[SemanticsActions.SetProgress].action!!.invoke(value)
        advance(2)
    }

    private fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) composeRoot(view.getChildAt(index))?.let { return it }
        }
        return null
    }
}

/** Starts the app through its LAUNCHER intent, as the launcher does, and lets a few frames run. */
fun launchInkLab(): InkLabScreen {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    val intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // The inkblot animates without end: frames run only as a test advances the clock.
    ShadowChoreographer.setPaused(true)
    val screen = InkLabScreen(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
    screen.advance(3)
    return screen
}

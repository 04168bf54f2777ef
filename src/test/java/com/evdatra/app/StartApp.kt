package com.evdatra.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.evdatra.backend.BackendStandIn
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start command (README): launches an activity under Robolectric, the app's host here, lets
 * the main looper settle, prints what the screen shows (views' text and Compose semantics text)
 * and saves a PNG of the window under target/. The backend stand-in serves the app's server calls.
 * Not a test: its name keeps it out of `mvn test`.
 *
 * Properties: evdatra.start.activity (class, default com.evdatra.app.MainActivity),
 * evdatra.start.action, evdatra.start.data, evdatra.start.extras ("key=value;key2=value2"),
 * evdatra.start.settleMs (default 5000), evdatra.start.png (default target/start.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The backend stand-in (stubs/backend) answers the app's server calls on 127.0.0.1.
        BackendStandIn.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The merged manifest's Firebase init provider (and its google-services values) is no part
        // of this build, so the host initialises Firebase as that provider would.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder().setApplicationId("1:000000000000:android:0000000000000000")
                    .setProjectId("evdatra-local").setApiKey("local-host").build()
            )
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(System.getProperty("evdatra.start.activity") ?: "com.evdatra.app.MainActivity") as Class<out Activity>
        val intent = Intent(context, cls)
        System.getProperty("evdatra.start.action")?.let { intent.action = it }
        System.getProperty("evdatra.start.data")?.let { intent.data = Uri.parse(it) }
        System.getProperty("evdatra.start.extras")?.split(';')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('=').trim(), it.substringAfter('='))
        }
        // Endless animations (the splash spinner) would otherwise keep the looper busy for ever:
        // frames run as the clock moves.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        val settle = (System.getProperty("evdatra.start.settleMs") ?: "5000").toLong()
        val looper = shadowOf(Looper.getMainLooper())
        var waited = 0L
        while (waited < settle) {
            looper.idleFor(Duration.ofMillis(100))
            // And 20 ms of real time, so that work on other threads (IO, delays, the stand-in) goes on.
            Thread.sleep(20)
            waited += 100
        }

        val root = activity.window.decorView
        println("== ${cls.name} (action=${intent.action}, data=${intent.dataString})")
        screenTexts(root).forEach { println("  $it") }

        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("evdatra.start.png") ?: "target/start.png")
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== window saved to ${png.absolutePath}")
    }

    /** Texts of the views and of the Compose semantics nodes under [view], in layout order. */
    private fun screenTexts(view: View): List<String> = when {
        view is ViewRootForTest -> nodeTexts(view.semanticsOwner.unmergedRootSemanticsNode) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) } else emptyList())
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodeTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { nodeTexts(it) }
}

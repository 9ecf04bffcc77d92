/*
 * Each loop turns the current intent into an activity, records it as the next numbered screen,
 * then polls for up to about five seconds for an intent that the activity starts. The walk ends
 * once screen five is passed or when nothing new starts.
 */
package com.pelreno.lemuroid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's host, not a test: it launches the manifest's launcher activity as Android
 * would, runs the main looper, follows each activity the app starts, prints the texts on each
 * screen and saves the screen as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 1
        while (intent != null && screen <= 5) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // Registers Picasso's provider under the package-prefixed authority before each
            // activity is built, so screens that load images through Picasso find it in place.
            Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            show(activity, screen++)
            intent = null
            // Five hundred rounds of idling plus a 10 ms sleep give the app about five seconds to
            // start another activity.
            for (i in 0 until 500) {
                shadowOf(Looper.getMainLooper()).idle()
                intent = shadowOf(activity).nextStartedActivity
                if (intent != null) break
                Thread.sleep(10)
            }
            // When nothing follows, the same activity is recorded again after the wait to catch
            // content that arrived late, and the loop ends. For example, a first screen that opens
            // a second gives shots 1 and 2; if the second starts nothing, it is saved again as 3.
            if (intent == null) show(activity, screen++)
        }
    }

    private fun show(activity: Activity, screen: Int) {
        val root = activity.window.decorView
        println("== Screen $screen: ${activity.javaClass.simpleName}")
        printTexts(root)
        // createBitmap throws on a zero size, which a window that was never laid out would give,
        // so each side is kept at least 1 pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$screen-${activity.javaClass.simpleName}.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.path}")
    }

    private fun printTexts(view: View) {
        // A hidden view hides its whole subtree, so its children are skipped too.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("   ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

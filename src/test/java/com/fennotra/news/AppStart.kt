/*
 * Robolectric run of the whole app. It starts the backend and prints its URL, optionally removes
 * the active network, and resolves the target intent. It then builds the activity through setup,
 * prints the visible texts and saves a PNG of the decor view.
 */
package com.fennotra.news

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (see README): the backend stand-in on localhost, then the launcher activity, or
 * -Dintent=<deep link or activity class>, online or with -Doffline=true; prints the screen's texts
 * and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        println("Backend stand-in: " + startBackend().url)
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("offline") == "true") {
            // With no active network, NetworkHelper.isOnline returns false and the app takes its
            // offline paths.
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        }
        val target = System.getProperty("intent").orEmpty()
        // An empty property opens the launcher activity. A value containing :// becomes a deep
        // link for this package, and anything else is taken as an activity class name.
        val intent = when {
            target.isEmpty() -> app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            target.contains("://") -> Intent(Intent.ACTION_VIEW, Uri.parse(target)).setPackage(app.packageName)
            else -> Intent().setClassName(app, target)
        }
        // Resolved to a concrete class because buildActivity needs one; the !! fails the run when
        // nothing matches.
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        waitUntil(3000) { false }
        val root = activity.window.decorView
        println("Screen: " + activity.javaClass.simpleName)
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }

    private fun printTexts(view: View) {
        // Hidden views are skipped together with their whole subtrees, and blank texts are not
        // printed.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

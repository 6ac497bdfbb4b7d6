/*
 * Loads images into ImageView instances. Styling is applied at once on the caller's thread. The
 * download and decode run on a cached thread pool through the shared OkHttp client, and the result
 * is posted back to the main looper.
 */
package com.fennotra.news.mixin

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.ViewOutlineProvider
import android.widget.ImageView
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

object ImageInteractor {
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Loads [url] (relative paths against the API base URL) off the main thread; calls [onLoaded] either way. */
    fun setImage(
        url: String?,
        view: ImageView,
        disableTransition: Boolean = false,
        centerCrop: Boolean = false,
        circle: Boolean = false,
        placeholder: Boolean = false,
        onLoaded: () -> kotlin.Unit = {}
    ) {
        if (centerCrop) view.scaleType = ImageView.ScaleType.CENTER_CROP
        if (circle) {
            view.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: android.view.View, outline: android.graphics.Outline) =
                    outline.setOval(0, 0, v.width, v.height)
            }
            view.clipToOutline = true
        }
        if (placeholder) view.setImageDrawable(ColorDrawable(Color.LTGRAY))
        // The base URL is read on the calling thread, before the work goes to the pool.
        val baseUrl = Interactors.baseUrl
        executor.execute {
            val bitmap = try {
                // A null url fails at the !! and is caught below like any other error, so the view
                // keeps its current image and onLoaded still runs. resolve joins a relative path
                // such as images/a.png onto the base URL's path.
                val request = Request.Builder().url(baseUrl.toHttpUrl().resolve(url!!)!!).build()
                Interactors.http.newCall(request).execute().use { response ->
                    if (response.isSuccessful) BitmapFactory.decodeStream(response.body!!.byteStream()) else null
                }
            } catch (e: Exception) {
                null
            }
            mainHandler.post {
                if (bitmap != null) view.setImageBitmap(bitmap)
                onLoaded()
            }
        }
    }
}

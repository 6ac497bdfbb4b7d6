/*
 * Shared helpers. Some run Retrofit calls and coroutine work off the main thread and deliver every
 * callback on it; the rest are small view and string extensions. enableSkeleton and
 * disableSkeleton work as a pair: the first wraps view foregrounds and the second restores them.
 */
package com.fennotra.news.mixin

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

private val mainHandler = Handler(Looper.getMainLooper())

/** Callbacks run on the main looper; a non-2xx response is an error. */
fun <T> Any.executeRequest(
    request: Call<T>,
    success: (T?) -> kotlin.Unit = {},
    error: (Throwable) -> kotlin.Unit = {}
) {
    request.enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            mainHandler.post {
                // A reply with a non-2xx status becomes an HttpException. A successful reply can
                // still have a null body, which reaches success as null.
                if (response.isSuccessful) success(response.body()) else error(HttpException(response))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            mainHandler.post { error(t) }
        }
    })
}

fun <T> Any.executeRequest(request: Call<T>, onSuccess: (T?) -> kotlin.Unit) =
    executeRequest(request, onSuccess, {})

/**
 * Fires the call with no-op callbacks, so its result and any failure are dropped.
 */
fun <T> Call<T>.executeRequest() = executeRequest(this)

/** Runs [block] on the IO dispatcher, then one callback on the main thread. */
fun <T> CoroutineScope.tryLaunch(
    block: suspend CoroutineScope.() -> T,
    onSuccess: (T) -> kotlin.Unit = {},
    onFailure: (Throwable) -> kotlin.Unit = {}
): Job = launch {
    val result = try {
        withContext(Interactors.iCoroutine.io, block)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        withContext(Interactors.iCoroutine.main) { onFailure(e) }
        // Returning here keeps onSuccess from running after a failure, so exactly one callback
        // runs unless the job is cancelled.
        return@launch
    }
    withContext(Interactors.iCoroutine.main) { onSuccess(result) }
}

@JvmName("tryLaunchIn")
fun <T> tryLaunch(
    scope: CoroutineScope,
    block: suspend CoroutineScope.() -> T,
    onSuccess: (T) -> kotlin.Unit,
    onFailure: (Throwable) -> kotlin.Unit = {}
): Job = scope.tryLaunch(block, onSuccess, onFailure)

fun <T> tryLaunch(
    scope: CoroutineScope,
    block: suspend CoroutineScope.() -> T,
    onSuccess: (T) -> kotlin.Unit,
    onFailure: () -> kotlin.Unit
): Job = scope.tryLaunch(block, onSuccess) { onFailure() }

fun <T> Single<T>.scheduleIOUI(): Single<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun Activity.postDelayed(ms: Long, action: () -> kotlin.Unit) {
    // Posts to a main-thread handler that is not tied to this activity or fragment, so the action
    // runs after the delay whatever the lifecycle state is.
    mainHandler.postDelayed(action, ms)
}

fun Fragment.postDelayed(ms: Long, action: () -> kotlin.Unit) {
    mainHandler.postDelayed(action, ms)
}

/**
 * Keeps the foreground it replaced so that disableSkeleton can put it back.
 */
private class SkeletonDrawable(val original: Drawable?) : ColorDrawable(0xFFE0E0E0.toInt())

/** Covers this view, or only the listed descendants, with a grey placeholder. */
fun View.enableSkeleton(includeViewIds: List<Int> = emptyList()) {
    val targets = if (includeViewIds.isEmpty()) listOf(this) else includeViewIds.mapNotNull { findViewById<View>(it) }
    for (view in targets) {
        // The type check stops a second call from wrapping an existing skeleton, which would lose
        // the saved original.
        if (view.foreground !is SkeletonDrawable) view.foreground = SkeletonDrawable(view.foreground)
    }
}

fun View.disableSkeleton() {
    (foreground as? SkeletonDrawable)?.let { foreground = it.original }
    // Recurses through the whole subtree, so a call on the root also removes skeletons placed on
    // listed descendants.
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).disableSkeleton()
}

/**
 * Changes only the first character, for example "news" becomes "News"; an empty string is returned
 * unchanged.
 */
fun String.capitalize(): String = replaceFirstChar { it.titlecase(Locale.getDefault()) }

object Utility {
    val myTimezone: TimeZone
        get() = TimeZone.getDefault()
}

package com.fennotra.news

import android.os.Looper
import com.fennotra.backend.BackendServer
import com.fennotra.news.view.wordbank.WordsLoader
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Starts a backend stand-in with fresh seed state and points the app's client at it. */
fun startBackend(): BackendServer =
    BackendServer().start().also { System.setProperty("fennotra.api.url", it.url) }

/**
 * Runs the main looper, moving its clock on, until [done] holds: the app's requests answer on real
 * threads and post back to it.
 */
fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/** The word loader is a singleton: no words, listeners or filters left from an earlier test. */
fun resetWordsLoader() = WordsLoader.run {
    clear()
    filterStrength.clear()
    filterCategory.clear()
    filterStarred = false
}

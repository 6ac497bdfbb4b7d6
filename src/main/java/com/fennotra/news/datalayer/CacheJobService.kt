/*
 * Downloads a cached resource's media into files/media and records the results in Realm, either as
 * a scheduled job or directly through cache. Both paths run download on one shared single-thread
 * daemon executor, so downloads never overlap. download finds the CachedVoxyResource by id and
 * decodes its stored JSON. It then fetches the video and each audio, links every audio file to the
 * resource id in StringAudio rows, and finally updates the resource's loadingState.
 */
package com.fennotra.news.datalayer

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.json
import com.fennotra.news.model.VoxyResource
import io.realm.Realm
import io.realm.kotlin.where
import java.io.File
import java.util.concurrent.Executors
import kotlinx.serialization.decodeFromString

/** Downloads a cached resource's video and audios into the app's files and records them in the store. */
class CacheJobService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // A job without the resource id extra reports that it has no work, so no jobFinished call
        // follows.
        val resourceId = params.extras.getString(EXTRA_RESOURCE_ID) ?: return false
        executor.execute {
            download(applicationContext, resourceId)
            jobFinished(params, false)
        }
        // Returning true tells the scheduler that the work continues on the executor until
        // jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters) = false

    companion object {
        const val EXTRA_RESOURCE_ID = "resourceId"
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "cache").apply { isDaemon = true } }

        fun cache(context: Context, resourceId: String) {
            val appContext = context.applicationContext
            executor.execute { download(appContext, resourceId) }
        }

        private fun download(context: Context, resourceId: String) = Realm.getDefaultInstance().use { realm ->
            fun setState(state: Int, video: String? = null) = realm.executeTransaction {
                it.where<CachedVoxyResource>().equalTo("id", resourceId).findFirst()?.apply {
                    loadingState = state
                    if (video != null) this.video = video
                }
            }
            val cached = realm.where<CachedVoxyResource>().equalTo("id", resourceId).findFirst() ?: return@use
            // A decode failure is held in the Result and only thrown inside the try below, so it
            // ends with state 2 rather than escaping.
            val resource = runCatching { json.decodeFromString<VoxyResource>(cached.resourceJson) }
            setState(1)
            try {
                val dir = File(context.filesDir, "media").apply { mkdirs() }
                val video = resource.getOrThrow().video?.let { fetch(it, dir) }
                // associateWith maps each audio URL to its saved path, and duplicate URLs collapse
                // into one entry.
                val audios = resource.getOrThrow().audios.associateWith { fetch(it, dir) }
                realm.executeTransaction { r ->
                    audios.forEach { (url, file) ->
                        val audio = r.where<StringAudio>().equalTo("url", url).findFirst() ?: StringAudio().apply { this.url = url }
                        audio.file = file
                        // The id check keeps resIds free of duplicates when the same audio is
                        // cached again for one resource.
                        if (resourceId !in audio.resIds) audio.resIds.add(resourceId)
                        r.copyToRealmOrUpdate(audio)
                    }
                }
                setState(4, video)
            } catch (e: Exception) {
                setState(2)
            }
        }

        private fun fetch(path: String, dir: File): String {
            val body = Interactors.client.download(path).execute().body() ?: error("Download failed: $path")
            // The file is named after the URL's last path segment, so a path ending in
            // clips/a1.mp3 is saved as media/a1.mp3.
            val file = File(dir, path.substringAfterLast('/'))
            body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            return file.path
        }
    }
}

/*
 * Sends queued activity-complete records to the server. This happens either through a JobScheduler
 * job that waits for any network, or at once through UserExperienceServiceNow. Both paths run
 * sendQueuedActivityCompletes on one shared single-thread executor, so two sends never overlap.
 */
package com.fennotra.news.datalayer

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.json
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.ActivityCompleteInfoCache
import io.realm.Realm
import io.realm.kotlin.where
import java.util.concurrent.Executors
import kotlinx.serialization.decodeFromString

private val syncExecutor = Executors.newSingleThreadExecutor { Thread(it, "user-experience").apply { isDaemon = true } }

/** Posts each queued activity-complete record; a sent record leaves the store, a failed one stays queued. */
private fun sendQueuedActivityCompletes() = Realm.getDefaultInstance().use { realm ->
    realm.copyFromRealm(realm.where<ActivityCompleteInfoCache>().findAll()).forEach { record ->
        val sent = runCatching {
            Interactors.client.activityComplete(json.decodeFromString<ActivityCompleteInfo>(record.json)).execute().isSuccessful
        }.getOrDefault(false)
        if (sent) realm.executeTransaction {
            it.where<ActivityCompleteInfoCache>().equalTo("id", record.id).findFirst()?.deleteFromRealm()
        }
    }
}

/** Sends the queued records once a network is available. */
class UserExperienceService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        syncExecutor.execute {
            sendQueuedActivityCompletes()
            jobFinished(params, false)
        }
        return true
    }

    /**
     * Returning true asks the scheduler to retry the job if it is stopped before jobFinished.
     */
    override fun onStopJob(params: JobParameters) = true

    companion object {
        /**
         * Because the id is fixed, scheduling again replaces any pending job of this service
         * instead of adding another.
         */
        private const val JOB_ID = 7001

        fun synchronize(context: Context) {
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, UserExperienceService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
        }
    }
}

/** Sends the queued records now, on a background thread. */
object UserExperienceServiceNow {
    fun synchronize(@Suppress("UNUSED_PARAMETER") context: Context) {
        syncExecutor.execute { sendQueuedActivityCompletes() }
    }
}

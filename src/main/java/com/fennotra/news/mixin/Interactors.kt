/*
 * Holds the app-wide networking pieces: the base URL, one OkHttpClient shared by Retrofit and
 * image loading, a Retrofit ApiClient built on demand, and simple holders for cached lists and
 * coroutine dispatchers. ApiClient declares the server endpoints in three styles (Single, suspend
 * functions and plain Call objects), which the Extensions helpers and the job services consume.
 * The client getter rebuilds only when the base URL changes, so code that reads client each time
 * picks up a new URL.
 */
package com.fennotra.news.mixin

import com.fennotra.news.AppController
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.Curriculum
import com.fennotra.news.model.Lesson
import com.fennotra.news.model.TimeOnTaskObject
import com.fennotra.news.model.Track
import com.fennotra.news.model.TrackSummary
import com.fennotra.news.model.UnitProgress
import com.fennotra.news.model.Units
import com.fennotra.news.model.VoxyResource
import com.fennotra.news.model.WordKnownObject
import com.fennotra.news.model.Words
import com.fennotra.news.view.catalog.CurriculumView
import io.reactivex.Single
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

object Interactors {
    /**
     * A fennotra.api.url system property overrides the string resource. The getter reads both on
     * every access.
     */
    val baseUrl: String
        get() = System.getProperty("fennotra.api.url")
            ?: AppController.get().getString(com.fennotra.news.R.string.api_base_url)

    val http = OkHttpClient()

    /**
     * Pairs the URL a client was built for with that client, so the getter can tell whether the
     * client is stale.
     */
    private var built: Pair<String, ApiClient>? = null

    /** Rebuilt only when the base URL setting changes. */
    val client: ApiClient
        /**
         * Synchronized so that concurrent callers do not build clients at the same time and all
         * see the latest built value.
         */
        @Synchronized get() {
            val url = baseUrl
            built?.let { if (it.first == url) return it.second }
            // Responses are parsed with the shared json configuration, and the RxJava 2 adapter
            // serves the Single return types; suspend and Call methods need no adapter.
            return Retrofit.Builder()
                .baseUrl(url)
                .client(http)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiClient::class.java)
                .also { built = url to it }
        }

    val cacheManager = CacheManager()

    val iCoroutine = ICoroutine()
}

class CacheManager {
    /**
     * Both lists start empty and are replaced as a whole by whoever loads units or summaries.
     */
    var activeUnits: List<UnitProgress> = emptyList()
    var activeTrackSummaries: List<TrackSummary> = emptyList()
}

class ICoroutine {
    val default: CoroutineDispatcher = Dispatchers.Default
    val main = Dispatchers.Main
    val io = Dispatchers.IO
}

interface ApiClient {
    @get:GET("api/tracks/active")
    val activeTrackSummary: Single<List<TrackSummary>>

    @POST("api/tracks/{id}/swap")
    fun swapTrack(@Path("id") id: String): Single<List<TrackSummary>>

    @POST("api/units/{id}/shuffle")
    suspend fun shuffleUnit(@Path("id") unitId: String): UnitProgress

    @GET("api/tracks/{id}")
    suspend fun getTrack(@Path("id") id: String): Track

    /**
     * Same endpoint as getTrack, returned as a Single for callers outside a coroutine.
     */
    @GET("api/tracks/{id}")
    fun getTrackRx(@Path("id") id: String): Single<Track>

    @GET("api/tracks/{id}/test")
    fun getTrackTestRx(@Path("id") id: String): Single<JsonObject>

    @GET("api/tracks/{id}/test")
    suspend fun getTrackTest(@Path("id") id: String): JsonObject

    @GET("api/practice/{id}")
    fun getPracticeResourceRx(@Path("id") id: String): Single<Lesson>

    @GET("api/practice/{id}")
    suspend fun getPracticeResource(@Path("id") id: String): Lesson

    @GET("api/units")
    fun getUnits(@Query("active") active: String): Call<Units>

    @POST("api/units/{id}/start")
    suspend fun startUnit(@Path("id") id: Int): UnitProgress

    @GET("api/units/active")
    suspend fun activeUnits(): List<UnitProgress>

    @GET("api/words")
    fun words(
        @Query("strength") strength: String,
        @Query("category") category: String,
        @Query("starred") isStarred: Boolean,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Call<Words>

    @POST("api/words/{key}/favourite")
    fun favourite(@Path("key") stringKey: String, @Query("value") value: Boolean): Call<kotlin.Unit>

    @POST("api/words/known")
    fun markAsKnown(@Body body: WordKnownObject): Call<kotlin.Unit>

    @POST("api/time-on-task")
    fun timeSpentOnTask(@Body body: TimeOnTaskObject): Call<kotlin.Unit>

    @GET("api/courses")
    suspend fun courses(): List<Curriculum>

    @GET("api/courses/{id}")
    suspend fun course(@Path("id") id: Int): CurriculumView

    @GET("api/real-media")
    suspend fun realMedia(@Query("media_type") mediaType: String?): List<VoxyResource>

    @POST("api/activity-complete")
    fun activityComplete(@Body body: ActivityCompleteInfo): Call<kotlin.Unit>

    @Streaming
    @GET
    fun download(@Url url: String): Call<ResponseBody>
}

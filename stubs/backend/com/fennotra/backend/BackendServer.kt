// Stands in for the app's backend API: an HTTP server on the loopback address whose state is kept in memory, loaded from a seed JSON.
package com.fennotra.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

class BackendState(seed: JsonObject) {
    val words: MutableList<JsonObject> = seed.list("words").toMutableList()
    val units: List<JsonObject> = seed.list("units")
    val tracks: MutableMap<String, JsonObject> = seed.list("tracks").associateBy { it.str("id") }.toMutableMap()
    val tests: JsonObject = seed["tests"] as? JsonObject ?: JsonObject(emptyMap())
    val courses: List<JsonObject> = seed.list("courses")
    val realMedia: List<JsonObject> = seed.list("realMedia")
    val activeUnitIds: MutableSet<Int> = units.filter { it.bool("isActive") }.map { it.int("id") }.toMutableSet()
    val knownRecords = mutableListOf<JsonObject>()
    val timeOnTask = mutableListOf<Int>()
    val activityComplete = mutableListOf<JsonObject>()
    val media: Set<String> = mutableSetOf<String>().also { collectMedia(seed, it) }

    fun word(stringKey: String): JsonObject? = words.firstOrNull { it.str("stringKey") == stringKey }

    private fun collectMedia(e: JsonElement, into: MutableSet<String>) {
        when (e) {
            is JsonObject -> e.values.forEach { collectMedia(it, into) }
            is JsonArray -> e.forEach { collectMedia(it, into) }
            is JsonPrimitive -> e.contentOrNull?.takeIf { e.isString && it.startsWith("media/") }?.let { into += it.removePrefix("media/") }
        }
    }
}

class BackendServer(seedJson: String = defaultSeed()) {
    val state = BackendState(Json.parseToJsonElement(seedJson).jsonObject)
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService
    val url: String
        get() = server.address.let { a -> "http://${a.address.hostAddress.let { if (':' in it) "[$it]" else it }}:${a.port}/" }

    fun start(port: Int = 0): BackendServer {
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = pool
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private class Reply(val type: String, val bytes: ByteArray)

    private val done = Reply("application/json", ByteArray(0))

    private fun handle(ex: HttpExchange) {
        try {
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val body = ex.requestBody.readBytes().decodeToString()
            val reply = synchronized(state) { route(ex.requestMethod, ex.requestURI.path.trim('/').split('/'), q, body) }
            if (reply == null) send(ex, 404, "application/json", """{"error":"not found"}""".encodeToByteArray())
            else send(ex, 200, reply.type, reply.bytes)
        } catch (e: Exception) {
            send(ex, 500, "text/plain", e.toString().encodeToByteArray())
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun route(m: String, p: List<String>, q: Map<String, String>, body: String): Reply? {
        fun on(method: String, pattern: String) = m == method &&
            pattern.split('/').let { s -> s.size == p.size && s.indices.all { s[it] == "*" || s[it] == p[it] } }
        val st = state
        val out: JsonElement? = when {
            on("GET", "media/*") -> return media(p[1])
            on("GET", "api/words") -> {
                val strengths = q["strength"].csv()
                val categories = q["category"].csv()
                val hits = st.words.filter {
                    (strengths.isEmpty() || it.str("strength").lowercase() in strengths) &&
                        (categories.isEmpty() || it.str("category").lowercase() in categories) &&
                        (q["starred"] != "true" || it.bool("favorite"))
                }
                val offset = q["offset"]?.toIntOrNull() ?: 0
                obj("words" to hits.drop(offset).take(q["limit"]?.toIntOrNull() ?: hits.size), "totalInFilter" to hits.size)
            }
            on("POST", "api/words/known") -> {
                val known = parse(body)
                st.knownRecords += known
                (known["knowledge"] as? JsonObject)?.keys?.forEach { key ->
                    val i = st.words.indexOfFirst { it.str("stringKey") == key }
                    if (i >= 0) st.words[i] = st.words[i].copy("views" to st.words[i].int("views") + 1)
                }
                return done
            }
            on("POST", "api/words/*/favourite") -> {
                val i = st.words.indexOfFirst { it.str("stringKey") == p[2] }
                if (i < 0) return null
                st.words[i] = st.words[i].copy("favorite" to (q["value"] == "true"))
                return done
            }
            on("POST", "api/time-on-task") -> {
                st.timeOnTask += parse(body).int("time")
                return done
            }
            on("GET", "api/units") -> obj("results" to st.units.map(::unitJson))
            on("GET", "api/units/active") -> JsonArray(st.units.filter { it.int("id") in st.activeUnitIds }.map(::progress))
            on("POST", "api/units/*/start") -> st.units.firstOrNull { it.int("id").toString() == p[2] }?.let { activate(it); progress(it) }
            on("POST", "api/units/*/shuffle") -> {
                val track = st.tracks[p[2]] ?: return null
                val lessons = track.list("lessons")
                if (lessons.isNotEmpty()) {
                    val rotated = lessons.drop(1) + lessons.first()
                    st.tracks[p[2]] = track.copy("lessons" to rotated, "currentLessonId" to rotated.first().str("id"))
                }
                st.units.firstOrNull { it.str("trackId") == p[2] }?.let(::progress)
            }
            on("GET", "api/tracks/active") -> summaries()
            on("POST", "api/tracks/*/swap") -> {
                st.units.firstOrNull { it.str("trackId") == p[2] }?.let(::activate)
                summaries()
            }
            on("GET", "api/tracks/*/test") -> st.tests[p[2]]
            on("GET", "api/tracks/*") -> st.tracks[p[2]]
            on("GET", "api/practice/*") -> st.realMedia.firstOrNull { it.str("id") == p[2] }?.let {
                obj("id" to p[2], "title" to it.str("title"), "isBonusLesson" to false, "resource" to it,
                    "activities" to listOf(obj("id" to "${p[2]}-a", "type" to it.str("mediaType"))))
            }
            on("GET", "api/courses") -> JsonArray(st.courses.map { JsonObject(it - "unitIds") })
            on("GET", "api/courses/*") -> st.courses.firstOrNull { it.int("id").toString() == p[2] }?.let { c ->
                val ids = (c["unitIds"] as? JsonArray)?.map { (it as JsonPrimitive).intOrNull } ?: emptyList()
                obj("curriculum" to JsonObject(c - "unitIds"), "units" to st.units.filter { it.int("id") in ids }.map(::unitJson))
            }
            on("GET", "api/real-media") -> q["media_type"].orEmpty().let { t ->
                JsonArray(st.realMedia.filter { t.isEmpty() || it.str("mediaType") == t })
            }
            on("POST", "api/activity-complete") -> {
                st.activityComplete += parse(body)
                return done
            }
            else -> null
        }
        return out?.let { Reply("application/json", absolute(it).toString().encodeToByteArray()) }
    }

    private fun unitJson(u: JsonObject) = JsonObject(u - "goalId" - "status").copy("isActive" to (u.int("id") in state.activeUnitIds))

    private fun currentLesson(track: JsonObject?): JsonObject? = track?.list("lessons")?.let { lessons ->
        lessons.firstOrNull { it.str("id") == track.str("currentLessonId") } ?: lessons.firstOrNull()
    }

    private fun progress(u: JsonObject) = obj(
        "unitId" to u.int("id"), "trackId" to u.str("trackId"), "unitTitle" to u.str("displayName"),
        "status" to u.str("status").ifEmpty { "ACTIVE" }, "currentLesson" to (currentLesson(state.tracks[u.str("trackId")]) ?: obj())
    )

    private fun activate(u: JsonObject) {
        state.activeUnitIds -= state.units.filter { it.int("goalId") == u.int("goalId") }.map { it.int("id") }.toSet()
        state.activeUnitIds += u.int("id")
    }

    private fun summaries() = JsonArray(state.units.filter { it.int("id") in state.activeUnitIds }.mapNotNull { u ->
        state.tracks[u.str("trackId")]?.let { t ->
            obj("id" to t.str("id"), "goalId" to u.int("goalId"), "title" to t.str("title"), "currentResource" to currentLesson(t)?.get("resource"))
        }
    })

    private fun absolute(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { (k, v) ->
            val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content
            if (k in urlFields && s != null && s.startsWith("media/")) JsonPrimitive(url + s) else absolute(v)
        })
        is JsonArray -> JsonArray(e.map(::absolute))
        else -> e
    }

    private fun media(name: String): Reply? {
        if (name !in state.media) return null
        return when (name.substringAfterLast('.').lowercase()) {
            "wav", "mp3", "m4a", "aac", "ogg" -> Reply("audio/wav", wav(name))
            "png", "jpg", "jpeg", "gif", "webp" -> Reply("image/png", png)
            "mp4" -> Reply("video/mp4", "media:$name".encodeToByteArray())
            else -> Reply("application/octet-stream", "media:$name".encodeToByteArray())
        }
    }

    private fun wav(name: String): ByteArray {
        val period = 4 + name.length % 12
        val samples = ByteArray(800) { i -> if (i / period % 2 == 0) 96.toByte() else 160.toByte() }
        fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        return "RIFF".encodeToByteArray() + le(36 + samples.size, 4) + "WAVEfmt ".encodeToByteArray() +
            le(16, 4) + le(1, 2) + le(1, 2) + le(8000, 4) + le(8000, 4) + le(1, 2) + le(8, 2) +
            "data".encodeToByteArray() + le(samples.size, 4) + samples
    }

    companion object {
        private val urlFields = setOf("audioUrl", "imageUrl", "thumbnailImage", "thumbnail", "backgroundImage")

        private val png: ByteArray by lazy {
            val image = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0x8FA3BF) }
            ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        fun defaultSeed(): String = BackendServer::class.java.getResource("/seed.json")!!.readText()
    }
}

private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull ?: 0
private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
private fun JsonObject.list(k: String) = (this[k] as? JsonArray)?.map { it as JsonObject } ?: emptyList()
private fun JsonObject.copy(vararg e: Pair<String, Any?>) = JsonObject(this + e.map { it.first to el(it.second) })
private fun obj(vararg e: Pair<String, Any?>) = JsonObject(emptyMap()).copy(*e)
private fun parse(body: String) = Json.parseToJsonElement(body).jsonObject
private fun String?.csv() = orEmpty().split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

private fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::el))
    else -> error("not JSON: $v")
}

fun main(args: Array<String>) {
    val seed = args.getOrNull(1)?.let { File(it).readText() } ?: BackendServer.defaultSeed()
    val server = BackendServer(seed).start(args.getOrNull(0)?.toIntOrNull() ?: 0)
    println(server.url)
    Thread.currentThread().join()
}

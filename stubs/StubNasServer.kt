// Stand-in for the NAS music service that cannot be had here, and for the app maker's update /
// remote-config source: a small HTTP server on 127.0.0.1 that computes every answer the app's
// client asks for from stubs/nas-data.json and its own in-memory state (tokens, favourites).
package com.galmetra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin

/** One request as the server saw it; header names are lower-case. */
data class Recorded(val path: String, val query: String?, val headers: Map<String, String>)

class StubNasServer(
    port: Int = 0,
    dataFile: File = File("stubs/nas-data.json"),
) : AutoCloseable {
    private class User(val guid: String, val name: String, val password: String)
    private class Album(val guid: String, val name: String, val coverId: String?, val artistGuids: List<String>)
    private class Track(
        val guid: String, val title: String, val duration: Long, val albumGuid: String, val artistGuids: List<String>,
        val coverId: String?, val trackNo: Long, val createdAt: Long, val isCue: Boolean,
    )
    private class Playlist(val guid: String, val name: String, val coverId: String?, val hideCount: Boolean, val entries: List<Pair<String, Long>>)
    private class Lyric(val guid: String, val trackGuid: String, val content: String, val isLRC: Boolean, val offset: Long)

    /** A list item with the values it can be sorted by. */
    private class Row(val json: JsonObject, val keys: Map<String, Comparable<*>>)

    /** An answer other than success: [status] is the HTTP status, [code]/[msg] go into the envelope. */
    private class ApiError(val status: Int, val code: Int, val msg: String) : Exception(msg)

    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val identity = data.obj("server")
    private val users = data.objects("users").map { User(it.str("guid")!!, it.str("name")!!, it.str("password")!!) }
    private val artists: Map<String, String> = data.objects("artists").associate { it.str("guid")!! to it.str("name")!! }
    private val albums = data.objects("albums").map { Album(it.str("guid")!!, it.str("name")!!, it.str("coverId"), it.strings("artistGuids")) }
    private val tracks = data.objects("tracks").map {
        Track(
            it.str("guid")!!, it.str("title")!!, it.long("duration") ?: 0, it.str("albumGuid").orEmpty(), it.strings("artistGuids"),
            it.str("coverId"), it.long("trackNo") ?: 0, it.long("createdAt") ?: 0, it.bool("isCue"),
        )
    }
    private val playlists = data.objects("playlists").map { p ->
        Playlist(p.str("guid")!!, p.str("name")!!, p.str("coverId"), p.bool("hideTrackCount"),
            p.objects("tracks").map { it.str("guid")!! to (it.long("addedAt") ?: 0) })
    }
    private val lyrics = data.objects("lyrics").map {
        Lyric(it.str("guid")!!, it.str("trackGuid")!!, it.str("content").orEmpty(), it.bool("isLRC"), it.long("offset") ?: 0)
    }
    private val coverColors: Map<String, Int> = data.obj("covers").mapValues { it.value.jsonPrimitive.content.removePrefix("#").toInt(16) }
    private val knownCovers: Set<String> = coverColors.keys + tracks.mapNotNull { it.coverId } +
        albums.mapNotNull { it.coverId } + playlists.mapNotNull { it.coverId }
    private val update = data.obj("update")
    private val remoteConfig = data.obj("remoteConfig")
    private val albumsByGuid = albums.associateBy { it.guid }
    private val tracksByGuid = tracks.associateBy { it.guid }

    @Volatile var accessCode: String? = data.str("accessCode")
    @Volatile var latestVersionCode: Int = update.long("latestVersionCode")?.toInt() ?: 0
    val failingPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val log = CopyOnWriteArrayList<Recorded>()
    val requests: List<Recorded> get() = log

    private val tokens = ConcurrentHashMap<String, String>() // token -> user guid
    private val favorites = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>() // user -> track -> time
    private val clock = AtomicLong()
    private val random = SecureRandom()
    private val requestedPort = port
    @Volatile private var server: HttpServer? = null
    @Volatile private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: requestedPort
    val address: String get() = "127.0.0.1:$port"

    fun start(): StubNasServer {
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-nas").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
        executor = pool
        server = http
        return this
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        executor?.awaitTermination(2, TimeUnit.SECONDS)
        server = null
        executor = null
    }

    fun expireTokens() = tokens.clear()

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            log += Recorded(path, ex.requestURI.rawQuery, ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(", ") })
            val query = parseQuery(ex.requestURI.rawQuery)
            when {
                path == "/access_code_verify" -> verifyAccessCode(ex)
                path == "/app/android-update.json" ->
                    sendJson(ex, 200, buildJsonObject { for ((k, v) in update) put(k, v); put("latestVersionCode", latestVersionCode) })
                path == "/app/remote-config.json" -> sendJson(ex, 200, remoteConfig)
                path.startsWith(API_PATH) -> api(ex, path.removePrefix(API_PATH), query)
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: ApiError) {
            runCatching { sendJson(ex, e.status, envelope(e.code, e.msg, JsonNull)) }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "text/plain", (e.message ?: "error").toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun verifyAccessCode(ex: HttpExchange) {
        val code = accessCode
        val sent = ex.requestHeaders.getFirst("x-access-code")
        if (!code.isNullOrEmpty() && sent != Base64.getEncoder().encodeToString(code.toByteArray(Charsets.UTF_8))) {
            throw ApiError(401, 401, if (sent == null) "需要访问码" else "访问码错误")
        }
        sendJson(ex, 200, JsonObject(emptyMap()))
    }

    private fun api(ex: HttpExchange, call: String, q: Map<String, String>) {
        if (call in failingPaths) return send(ex, 500, "text/plain", "failing: $call".toByteArray())
        val body = ex.requestBody.readBytes()
        when (call) {
            "sys/config" -> return ok(ex, identity)
            "user/password-login" -> return ok(ex, login(body))
        }
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
        val token = cookies.firstOrNull { it.startsWith("music-token=") }?.substringAfter('=') ?: throw ApiError(401, 401, "未登录")
        val user = tokens[token] ?: throw ApiError(401, 401, "登录已失效")
        val mine = favorites.computeIfAbsent(user) { ConcurrentHashMap() }
        fun row(t: Track, extra: Map<String, Comparable<*>> = emptyMap()) = Row(
            trackJson(t, mine.containsKey(t.guid)),
            mapOf("createdAt" to t.createdAt, "trackNo" to t.trackNo, "duration" to t.duration, "title" to t.title) + extra,
        )
        when (call) {
            "user/logout" -> { tokens.remove(token); ok(ex, JsonNull) }
            "track/list" -> ok(ex, page(q, tracks.map { row(it) }))
            "album/list" -> ok(ex, page(q, albums.map { albumRow(it) }))
            "artist/list" -> ok(ex, page(q, artists.keys.map { artistRow(it) }))
            "playlist/list" -> ok(ex, page(q, playlists.map { playlistRow(it) }))
            "track/album-detail/list" -> {
                val album = albumsByGuid[q["albumGUID"]] ?: throw ApiError(200, 1004, "专辑不存在")
                ok(ex, page(q, tracks.filter { it.albumGuid == album.guid }.map { row(it) }))
            }
            "track/artist-detail/list" -> {
                val artist = q["artistGUID"]?.takeIf { it in artists } ?: throw ApiError(200, 1004, "艺术家不存在")
                ok(ex, page(q, tracks.filter { artist in it.artistGuids }.map { row(it) }))
            }
            "track/playlist-detail/list" -> {
                val list = playlists.firstOrNull { it.guid == q["playlistGUID"] } ?: throw ApiError(200, 1004, "歌单不存在")
                ok(ex, page(q, list.entries.mapNotNull { (guid, at) -> tracksByGuid[guid]?.let { row(it, mapOf("trackAddedAt" to at)) } }))
            }
            "favorite-track/list" ->
                ok(ex, page(q, mine.entries.mapNotNull { (guid, at) -> tracksByGuid[guid]?.let { row(it, mapOf("favoriteAt" to at)) } }))
            "favorite-track/create", "favorite-track/delete" -> {
                val track = findTrack(parseBody(body).str("trackGUID"))
                if (call.endsWith("create")) {
                    mine.putIfAbsent(track.guid, clock.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) })
                } else {
                    mine.remove(track.guid)
                }
                ok(ex, JsonNull)
            }
            "lyric/list" -> {
                val guid = findTrack(q["trackGUID"]).guid
                val docs = lyrics.filter { it.trackGuid == guid }
                ok(ex, buildJsonObject {
                    put("list", JsonArray(docs.map {
                        buildJsonObject { put("guid", it.guid); put("content", it.content); put("isLRC", it.isLRC); put("offset", it.offset) }
                    }))
                    put("preferred", (docs.firstOrNull { it.isLRC } ?: docs.firstOrNull())?.guid)
                })
            }
            "static/cover" -> {
                val id = q["coverId"]?.takeIf { it in knownCovers } ?: throw ApiError(404, 404, "封面不存在")
                val size = (q["size"]?.toIntOrNull() ?: 600).coerceIn(1, 1024)
                send(ex, 200, "image/png", png(size, coverColors[id] ?: (id.hashCode() and 0xFFFFFF)))
            }
            "track/stream" -> {
                val track = tracksByGuid[q["guid"]] ?: throw ApiError(404, 404, "歌曲不存在")
                val seconds = track.duration.coerceIn(1, 3).toInt()
                sendRanged(ex, "audio/wav", wav(seconds, 220.0 + 40.0 * tracks.indexOf(track)))
            }
            else -> throw ApiError(404, 404, "未知接口: $call")
        }
    }

    private fun login(body: ByteArray): JsonObject {
        val request = parseBody(body)
        val hash = request.str("password")?.lowercase()
        val user = users.firstOrNull { it.name == request.str("username") && sha256(it.password) == hash }
            ?: throw ApiError(200, 1001, "用户名或密码错误")
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = user.guid
        return buildJsonObject {
            put("userToken", token)
            put("user", buildJsonObject { put("guid", user.guid); put("name", user.name) })
        }
    }

    private fun findTrack(guid: String?): Track = tracksByGuid[guid] ?: throw ApiError(200, 1004, "歌曲不存在")

    private fun artistRefs(guids: List<String>) =
        JsonArray(guids.mapNotNull { g -> artists[g]?.let { name -> buildJsonObject { put("guid", g); put("name", name) } } })

    private fun trackJson(t: Track, favorite: Boolean) = buildJsonObject {
        put("guid", t.guid); put("title", t.title); put("coverId", t.coverId); put("duration", t.duration); put("isCue", t.isCue)
        albumsByGuid[t.albumGuid]?.let { a -> put("album", buildJsonObject { put("guid", a.guid); put("name", a.name); put("coverId", a.coverId) }) }
        put("artists", artistRefs(t.artistGuids))
        put("audioSpec", buildJsonObject { put("container", "wav"); put("codec", "pcm") })
        put("isFavorite", favorite)
    }

    private fun albumRow(a: Album): Row {
        val own = tracks.filter { it.albumGuid == a.guid }
        val json = buildJsonObject {
            put("guid", a.guid); put("name", a.name); put("coverId", a.coverId)
            put("artists", artistRefs(a.artistGuids)); put("trackCount", own.size)
        }
        return Row(json, mapOf("newTrackAddedAt" to (own.maxOfOrNull { it.createdAt } ?: 0L), "trackCount" to own.size, "name" to a.name))
    }

    private fun artistRow(guid: String): Row {
        val count = tracks.count { guid in it.artistGuids }
        return Row(buildJsonObject { put("guid", guid); put("name", artists[guid]); put("trackCount", count) },
            mapOf("trackCount" to count, "name" to artists[guid].orEmpty()))
    }

    private fun playlistRow(p: Playlist): Row {
        val count = p.entries.count { it.first in tracksByGuid }
        val json = buildJsonObject {
            put("guid", p.guid); put("name", p.name); put("coverId", p.coverId)
            if (!p.hideCount) put("trackCount", count)
        }
        return Row(json, mapOf("name" to p.name, "trackCount" to count))
    }

    /** Sorts by the `sort` parameter (field,asc|desc) and cuts the 1-based `page` of `size`; no paging answers all. */
    private fun page(q: Map<String, String>, rows: List<Row>): JsonObject {
        val sorted = q["sort"]?.let { sort ->
            val field = sort.substringBefore(',')
            if (rows.any { field !in it.keys }) throw ApiError(200, 1002, "不支持的排序字段: $field")
            val ascending = Comparator<Row> { a, b -> compareValues(a.keys[field], b.keys[field]) }
            rows.sortedWith(if (sort.substringAfter(',', "asc").equals("desc", true)) ascending.reversed() else ascending)
        } ?: rows
        val page = q["page"]?.let { it.toIntOrNull() ?: 0 } ?: 1
        val size = q["size"]?.let { it.toIntOrNull() ?: 0 } ?: sorted.size.coerceAtLeast(1)
        if (page < 1 || size < 1) throw ApiError(200, 1002, "分页参数错误")
        val skip = ((page - 1).toLong() * size).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return buildJsonObject {
            put("list", JsonArray(sorted.drop(skip).take(size).map { it.json }))
            put("total", sorted.size)
        }
    }

    private fun parseBody(body: ByteArray): JsonObject =
        runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }.getOrNull()
            ?: throw ApiError(200, 1002, "请求格式错误")

    private fun envelope(code: Int, msg: String, data: JsonElement) =
        buildJsonObject { put("code", code); put("msg", msg); put("data", data) }

    private fun ok(ex: HttpExchange, data: JsonElement) = sendJson(ex, 200, envelope(0, "", data))

    private fun sendJson(ex: HttpExchange, status: Int, json: JsonElement) =
        send(ex, status, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    /** Answers a `Range: bytes=start-[end]` request with 206 (or 416 past the end), else the whole body. */
    private fun sendRanged(ex: HttpExchange, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        // Only a single bytes=start-[end] range matches here. A suffix range such as bytes=-500,
        // or a comma-separated list of ranges, falls through to a 200 with the whole body, which
        // HTTP permits because a server may ignore the Range header.
        val match = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty().trim())
            ?: return send(ex, 200, contentType, bytes)
        val start = match.groupValues[1].toIntOrNull() ?: return send(ex, 200, contentType, bytes)
        if (start >= bytes.size) {
            ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return send(ex, 416, contentType, ByteArray(0))
        }
        val end = (match.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceIn(start, bytes.size - 1)
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
        send(ex, 206, contentType, bytes.copyOfRange(start, end + 1))
    }

    companion object {
        const val DEFAULT_PORT = 18666
        private const val API_PATH = "/music/api/"

        private fun JsonObject.str(key: String) = get(key)?.takeIf { it != JsonNull }?.jsonPrimitive?.contentOrNull
        private fun JsonObject.long(key: String) = get(key)?.takeIf { it != JsonNull }?.jsonPrimitive?.longOrNull
        private fun JsonObject.bool(key: String) = get(key)?.takeIf { it != JsonNull }?.jsonPrimitive?.booleanOrNull ?: false
        private fun JsonObject.obj(key: String) = get(key) as? JsonObject ?: JsonObject(emptyMap())
        private fun JsonObject.objects(key: String) = (get(key) as? JsonArray).orEmpty().map { it.jsonObject }
        private fun JsonObject.strings(key: String) = (get(key) as? JsonArray).orEmpty().map { it.jsonPrimitive.content }

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }

        private fun sha256(text: String) =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        /** A size x size PNG filled with one RGB colour. */
        private fun png(size: Int, rgb: Int): ByteArray {
            val row = ByteArray(1 + size * 3)
            for (x in 0 until size) {
                row[1 + 3 * x] = (rgb shr 16).toByte(); row[2 + 3 * x] = (rgb shr 8).toByte(); row[3 + 3 * x] = rgb.toByte()
            }
            val pixels = ByteArrayOutputStream()
            DeflaterOutputStream(pixels).use { z -> repeat(size) { z.write(row) } }
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
            fun chunk(type: String, body: ByteArray) {
                val head = ByteBuffer.allocate(8).putInt(body.size).put(type.toByteArray(Charsets.US_ASCII)).array()
                val crc = CRC32().apply { update(head, 4, 4); update(body) }
                out.write(head); out.write(body)
                out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
            }
            chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(byteArrayOf(8, 2, 0, 0, 0)).array())
            chunk("IDAT", pixels.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }

        /** PCM 16-bit mono 8000 Hz WAV holding a sine tone of [frequency] Hz. */
        private fun wav(seconds: Int, frequency: Double): ByteArray {
            val rate = 8000
            val samples = seconds * rate
            val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            buf.put("fmt ".toByteArray()).putInt(16).putShort(1.toShort()).putShort(1.toShort())
                .putInt(rate).putInt(rate * 2).putShort(2.toShort()).putShort(16.toShort())
            buf.put("data".toByteArray()).putInt(samples * 2)
            for (i in 0 until samples) buf.putShort((sin(2 * PI * frequency * i / rate) * 8000).toInt().toShort())
            return buf.array()
        }
    }
}

/*
 * Turns a user-entered server address into a connection target, handling three input shapes
 * differently: an ID matching FN_ID, a host under a fixed relay domain, or a plain address. For an
 * ID, resolveFnId first retries the single cached endpoint. Otherwise it calls lookup to fetch the
 * device's LAN, public IPv4/IPv6 and relay addresses, buildCandidates expands them into URLs in
 * the user's preferred route and scheme order, and isReachable probes them all concurrently. The
 * first reachable candidate in list order is saved to shared preferences and returned. diagnose
 * runs the same lookup and probes but reports every result instead of choosing one.
 */
package com.galmetra.app.data

import android.content.Context
import com.galmetra.app.model.ConnectionRoute
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Returns the string items of the array under name. A missing key or a non-array value gives an
 * empty list, and JSON null items are dropped.
 */
internal fun JsonObject.strings(name: String): List<String> =
    (get(name) as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()

/**
 * Hashes the UTF-8 bytes and renders each of the 16 digest bytes as two lowercase hex digits,
 * giving a 32-character string.
 */
internal fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

class ConnectionResolver(private val context: Context) {
        /**
         * Reports every candidate for fnId with its route and reachability. Passing null for
         * preferHttps makes the scheme order come from the stored preference, and lookup failures
         * propagate as FeiniuException.FnIdUnavailable.
         */
        suspend fun diagnose(fnId: String, currentUrl: HttpUrl?): List<ConnectionCandidateStatus> {
                val candidates = buildCandidates(fnId, lookup(fnId), null)
                val reachable = coroutineScope {
                        // All probes run concurrently and awaitAll keeps input order, so
                        // reachable[i] belongs to candidates[i].
                        candidates.map { async { isReachable(it) } }.awaitAll()
                }
                return candidates.mapIndexed { index, candidate ->
                        ConnectionCandidateStatus(
                                url = candidate.url,
                                route = route(candidate.url),
                                relayMode = candidate.relayMode,
                                isReachable = reachable[index],
                                isCurrent = currentUrl != null &&
                                        sameEndpoint(currentUrl, candidate.url),
                        )
                }
        }

        /**
         * Holds one cached connection at a time, so saving for a new fnId overwrites the previous
         * ID's keys.
         */
        private val cache = context.getSharedPreferences("feiniu_connection", Context.MODE_PRIVATE)
        /**
         * Unknown fields in the lookup response are ignored rather than failing the parse.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Input is trimmed before classification. An ID takes the network path, a relay host is
         * forced to HTTPS with relay mode on regardless of useHttps, and anything else is
         * normalized with the caller's scheme choice.
         */
        suspend fun resolve(input: String, useHttps: Boolean): ConnectionTarget {
                val value = input.trim()
                if (isFnId(value)) return resolveFnId(value, useHttps)
                if (isRelayHost(value)) {
                        return ConnectionTarget(
                                ServerUrlNormalizer.normalize(value, true)
                                        .copy(relayMode = true),
                                true,
                        )
                }
                return ConnectionTarget(
                        ServerUrlNormalizer.normalize(value, useHttps),
                        false,
                )
        }

        private suspend fun resolveFnId(
                fnId: String,
                useHttps: Boolean,
        ): ConnectionTarget {
                // A cached endpoint is reused only if it still answers a probe. A dead one is
                // cleared so it cannot shadow a fresh lookup on the next call.
                cachedConnection(fnId)?.let { cached ->
                        if (isReachable(cached)) return cached.toTarget()
                        clearCachedConnection(fnId)
                }

                val lookup = lookup(fnId)
                val candidates = buildCandidates(fnId, lookup, useHttps)
                // Empty when no returned address parses into a URL or routeOrder names none of the
                // populated routes.
                if (candidates.isEmpty()) throw FeiniuException.FnIdUnavailable
                // Every candidate is probed in parallel, but awaitAll waits for all of them and
                // firstOrNull keeps list order. A reachable LAN address therefore wins over a
                // faster relay when LAN comes first in routeOrder, and the total wait is set by
                // the slowest probe, not the first success.
                val selected = coroutineScope {
                        candidates.map { candidate ->
                                        async { if (isReachable(candidate)) candidate else null }
                                }
                                .awaitAll()
                                .firstOrNull { it != null }
                } ?: throw FeiniuException.FnIdUnavailable

                // Only a successful selection is cached, so a failed resolution leaves the cache
                // empty for this ID.
                saveCachedConnection(fnId, selected)
                return selected.toTarget()
        }

        /**
         * Posts the ID to the lookup endpoint with an authx header and converts the response into
         * FnConnectionData, all on the IO dispatcher.
         */
        private suspend fun lookup(fnId: String): FnConnectionData =
                withContext(Dispatchers.IO) {
                        val body = json.encodeToString(mapOf("" to fnId))
                        val request =
                                Request.Builder()
                                        .url(LOOKUP_URL)
                                        .header("authx", authx(LOOKUP_PATH, body))
                                        .post(body.toRequestBody(JSON_MEDIA_TYPE))
                                        .build()
                        try {
                                NetworkClients.standard.newCall(request).execute().use { response
                                        ->
                                        if (!response.isSuccessful)
                                                throw FeiniuException.FnIdUnavailable
                                        val root =
                                                runCatching {
                                                                json.parseToJsonElement(
                                                                                response.body.string()
                                                                        )
                                                                        .jsonObject
                                                        }
                                                        .getOrNull()
                                                        ?: throw FeiniuException.FnIdUnavailable
                                        // code may be a JSON number or a string. Anything that
                                        // does not parse to 0, including an absent code, is
                                        // treated as a failed lookup.
                                        if ((root["code"]?.jsonPrimitive?.contentOrNull)
                                                        ?.toIntOrNull() != 0
                                        ) {
                                                throw FeiniuException.FnIdUnavailable
                                        }
                                        val data =
                                                root["data"] as? JsonObject
                                                        ?: throw FeiniuException.FnIdUnavailable
                                        // When port, or either field inside it, is missing or not
                                        // an integer, 5666 is used for HTTP and 5667 for HTTPS.
                                        val port = data["port"] as? JsonObject
                                        FnConnectionData(
                                                ipv4 = data.strings("ipv4"),
                                                publicIpv4 = data.strings("publicIpv4"),
                                                publicIpv6 = data.strings("publicIpv6"),
                                                relay = data.strings(""),
                                                httpPort =
                                                        port?.get("httpPort")
                                                                ?.jsonPrimitive
                                                                ?.intOrNull ?: 5666,
                                                httpsPort =
                                                        port?.get("httpsPort")
                                                                ?.jsonPrimitive
                                                                ?.intOrNull ?: 5667,
                                        )
                                }
                        } catch (error: FeiniuException) {
                                // FnIdUnavailable thrown inside use passes through unchanged. The
                                // next catch maps I/O, parse and JSON-shape errors, such as a
                                // non-primitive array item read by strings, to the same exception.
                                throw error
                        } catch (_: Exception) {
                                throw FeiniuException.FnIdUnavailable
                        }
                }

        /**
         * Builds the ordered probe list. Route groups appear in preference.routeOrder, and any
         * route absent from that order is left out entirely.
         */
        private fun buildCandidates(
                fnId: String,
                data: FnConnectionData,
                preferHttps: Boolean?,
        ): List<ProbeCandidate> {
                val preferenceStore = ConnectionPreferenceStore(context)
                val preference = preferenceStore.load()
                // An explicit preferHttps overrides the stored preference, while null (as passed
                // by diagnose) defers to it.
                val https = preferHttps ?: preference.preferHttps
                val schemes =
                        if (https) {
                                // Each IP host is tried with both schemes, preferred scheme first,
                                // each on its own port.
                                listOf("https" to data.httpsPort, "http" to data.httpPort)
                        } else {
                                listOf("http" to data.httpPort, "https" to data.httpsPort)
                        }
                // Relay hosts are always probed over HTTPS; a trailing port is dropped.
                val relays =
                        data.relay.ifEmpty { listOf(fnId + "") }.mapNotNull { value ->
                                val clean =
                                        value.split(':').lastOrNull()?.toIntOrNull()?.let {
                                                // For example, "host.example:8443" splits into
                                                // "host.example" and "8443". The last part is
                                                // numeric, so it is dropped and "host.example"
                                                // remains. A value with no colon is kept as is,
                                                // because its only part is not a number.
                                                value
                                                        .split(':')
                                                        .dropLast(1)
                                                        .joinToString(":")
                                        }
                                                        ?: value
                                ("https://$clean").toHttpUrlOrNull()?.let {
                                        // Relay candidates carry relayMode true, which makes
                                        // isReachable add the relay cookie.
                                        ProbeCandidate(it, true)
                                }
                        }
                val groups =
                        mapOf(
                                ConnectionRoute.Lan to ipCandidates(schemes, data.ipv4),
                                ConnectionRoute.PublicIPv6 to
                                        ipCandidates(schemes, data.publicIpv6, true),
                                ConnectionRoute.PublicIPv4 to
                                        ipCandidates(schemes, data.publicIpv4),
                                ConnectionRoute.Relay to relays,
                        )
                // For example, a routeOrder of Relay then Lan yields all relay URLs, then all LAN
                // URLs, and no public ones.
                return preference.routeOrder.flatMap { groups[it].orEmpty() }
        }

        private fun ipCandidates(
                schemes: List<Pair<String, Int>>,
                hosts: List<String>,
                ipv6: Boolean = false,
        ): List<ProbeCandidate> =
                hosts.flatMap { host ->
                        val authority = if (ipv6) "[$host]" else host
                        schemes.mapNotNull { (scheme, port) ->
                                "$scheme://$authority:$port".toHttpUrlOrNull()?.let {
                                        ProbeCandidate(it, false)
                                }
                        }
                }

        /**
         * Any completed HTTP exchange counts as reachable, whatever its status code. Connection,
         * timeout and other errors give false, and connect, read and write each get one second.
         */
        private suspend fun isReachable(candidate: ProbeCandidate): Boolean =
                withContext(Dispatchers.IO) {
                        runCatching {
                                        NetworkClients.forHost(candidate.url.host)
                                                .newBuilder()
                                                .connectTimeout(1, TimeUnit.SECONDS)
                                                .readTimeout(1, TimeUnit.SECONDS)
                                                .writeTimeout(1, TimeUnit.SECONDS)
                                                .build()
                                                .newCall(
                                                        Request.Builder()
                                                                .url(candidate.url)
                                                                .apply {
                                                                        if (
                                                                                candidate.relayMode
                                                                        ) {
                                                                                // Relay probes identify themselves through this
                                                                                // cookie, matching the relay mode set on the
                                                                                // resulting target.
                                                                                header(
                                                                                        "Cookie",
                                                                                        "mode=relay",
                                                                                )
                                                                        }
                                                                }
                                                                .get()
                                                                .build()
                                                )
                                                .execute()
                                                .use {
                                                        true
                                                }
                                }
                                .getOrDefault(false)
                }

        /**
         * Normalizes the URL with HTTPS taken from its own scheme, so normalization does not
         * switch it. Relay mode is carried into both the normalized URL and the ConnectionTarget.
         */
        private fun ProbeCandidate.toTarget(): ConnectionTarget {
                val target =
                        ServerUrlNormalizer.normalize(url.toString(), url.isHttps)
                                .copy(relayMode = relayMode)
                return ConnectionTarget(target, relayMode)
        }

        private fun cachedConnection(fnId: String): ProbeCandidate? {
                // The fnId comparison ignores case, and a missing stored ID never matches.
                if (!cache.getString(KEY_FNID, null).equals(fnId, true)) return null
                val url =
                        cache.getString(KEY_URL, null)?.toHttpUrlOrNull() ?: return null
                return ProbeCandidate(url, cache.getBoolean(KEY_RELAY, false))
        }

        private fun saveCachedConnection(fnId: String, candidate: ProbeCandidate) {
                // apply writes asynchronously. KEY_METHOD stores the scheme in upper case, for
                // example HTTPS.
                cache.edit()
                        .putString(KEY_FNID, fnId)
                        .putString(KEY_URL, candidate.url.toString())
                        .putString(KEY_METHOD, candidate.url.scheme.uppercase(Locale.ROOT))
                        .putBoolean(KEY_RELAY, candidate.relayMode)
                        .apply()
        }

        fun clearCachedConnection(fnId: String) {
                // Clears only when the stored ID matches, so clearing one ID never drops another
                // ID's cached endpoint.
                if (!cache.getString(KEY_FNID, null).equals(fnId, true)) return
                cache.edit()
                        .remove(KEY_FNID)
                        .remove(KEY_URL)
                        .remove(KEY_METHOD)
                        .remove(KEY_RELAY)
                        .apply()
        }

        /**
         * Maps a URL back to the cached fnId when it shares scheme, host and port with the cached
         * endpoint. Returns null otherwise, or when nothing is cached.
         */
        fun inferredFnId(url: HttpUrl): String? {
                val fnId = cache.getString(KEY_FNID, null) ?: return null
                val cached =
                        cache.getString(KEY_URL, null)?.toHttpUrlOrNull() ?: return null
                return if (sameEndpoint(cached, url)) fnId else null
        }

        // Signs the request with an md5 over the joined key, path, nonce, timestamp and body hash.
        private fun authx(path: String, body: String): String {
                // The nonce has six digits, from 100000 to 999999, and the timestamp is in
                // milliseconds.
                val nonce = Random.nextInt(100_000, 1_000_000).toString()
                val timestamp = System.currentTimeMillis().toString()
                // The body is hashed first, then the underscore-joined list is hashed again to
                // form sign.
                val signature =
                        listOf(API_KEY, path, nonce, timestamp, body.md5(), AUTHX_PREFIX)
                                .joinToString("_")
                return "nonce=$nonce&timestamp=$timestamp&sign=${signature.md5()}"
        }

        companion object {
                private val FN_ID =
                        Regex("")
                private const val LOOKUP_URL = ""
                private const val LOOKUP_PATH = ""
                private const val API_KEY = ""
                private const val AUTHX_PREFIX = ""
                private const val KEY_FNID = "fn_last_fnid"
                private const val KEY_URL = "fn_connection_url"
                private const val KEY_METHOD = "fn_connection_method"
                private const val KEY_RELAY = "fn_connection_is_relay"
                private val JSON_MEDIA_TYPE =
                        "application/json".toMediaType()

                /**
                 * Trims before matching, so surrounding whitespace does not prevent a match.
                 */
                fun isFnId(value: String) = FN_ID.matches(value.trim())

                fun isRelayHost(value: String): Boolean {
                        val clean = value.trim()
                        val full =
                                if ("".toRegex().containsMatchIn(clean)
                                ) {
                                        clean
                                } else {
                                        "https://$clean"
                                }
                        val host =
                                full.toHttpUrlOrNull()?.host?.lowercase(Locale.ROOT)
                                        ?: return false
                        // The lower-cased host matches either a fixed domain itself or any
                        // subdomain of it.
                        return host == "fnos.net" ||
                                host.endsWith(".fnos.net") ||
                                host == "" ||
                                host.endsWith("")
                }

                fun sameEndpoint(left: HttpUrl, right: HttpUrl) =
                        left.scheme.equals(right.scheme, true) &&
                                left.host.equals(right.host, true) &&
                                left.port == right.port

                /**
                 * Checks the relay domain first, then treats any host containing a colon as IPv6
                 * (HttpUrl stores IPv6 hosts without brackets). Dotted quads in 10/8, 127/8,
                 * 192.168/16 or 172.16–31 count as LAN, and everything else is PublicIPv4.
                 */
                fun route(url: HttpUrl): ConnectionRoute {
                        val host = url.host
                        if (isRelayHost(host)) return ConnectionRoute.Relay
                        if (host.contains(':')) return ConnectionRoute.PublicIPv6
                        // Non-numeric labels are dropped, so a name like nas.local yields fewer
                        // than four numbers and falls through to PublicIPv4.
                        val ipv4 = host.split('.').mapNotNull { it.toIntOrNull() }
                        if (ipv4.size == 4) {
                                if (ipv4[0] == 10 ||
                                                ipv4[0] == 127 ||
                                                ipv4[0] == 192 && ipv4[1] == 168 ||
                                                ipv4[0] == 172 && ipv4[1] in 16..31
                                ) {
                                        return ConnectionRoute.Lan
                                }
                        }
                        return ConnectionRoute.PublicIPv4
                }
        }
}

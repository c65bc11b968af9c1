/*
 * Checks the client's rules for talking to a NAS: address normalisation, API URL and header
 * building, route classification, error mapping and redirect handling. Two HttpServers bind to
 * free loopback ports. Each one logs every request as a (port, Cookie header) pair and answers
 * with whatever reply lambda the current test has set. A test therefore changes server behaviour
 * just by reassigning reply, and both servers are stopped after each test.
 */
package com.galmetra.app.data

import com.galmetra.app.app
import com.galmetra.app.model.ConnectionRoute
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientRulesTest {
    /**
     * Appended to from the servers' handler threads, which is why each add is made under a lock.
     */
    private val cookies = mutableListOf<Pair<Int, String?>>()
    @Volatile
    private var reply: (HttpExchange) -> Unit = {}
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
     */
    private val servers = List(2) {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                synchronized(cookies) { cookies += address.port to exchange.requestHeaders.getFirst("Cookie") }
                reply(exchange)
                // Closing ends the exchange after every reply, including the default reply, which
                // sends nothing.
                exchange.close()
            }
            start()
        }
    }
    /**
     * host:port strings with no scheme, in the form a user would type them.
     */
    private val first = "127.0.0.1:${servers[0].address.port}"
    private val other = "127.0.0.1:${servers[1].address.port}"

    @After
    fun stop() = servers.forEach { it.stop(0) }

    private fun HttpExchange.send(status: Int, body: String = "", location: String? = null) {
        location?.let { responseHeaders.add("Location", it) }
        val bytes = body.toByteArray()
        // For HttpExchange, -1 means no body, while 0 would mean a chunked body of unknown length.
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }

    @Test
    fun normalizerBuildsOneServerFromTypedOrStoredAddresses() {
        val typed = ServerUrlNormalizer.normalize("  nas.local:5666/some/path ", useHttps = false, accessCode = "42")
        assertEquals("http://nas.local:5666/", typed.origin.toString())
        assertEquals("nas.local", typed.displayName)
        assertEquals("42", typed.accessCode)
        // Feeding apiBase back in gives the same apiBase even with useHttps=true, because an
        // explicit scheme wins over the flag; the next line checks the same rule with https.
        assertEquals(typed.apiBase, ServerUrlNormalizer.normalize(typed.apiBase.toString(), useHttps = true, "42").apiBase)
        assertEquals("https", ServerUrlNormalizer.normalize("https://nas.local", useHttps = false).origin.scheme)
        assertEquals("https", ServerUrlNormalizer.normalize("nas.local", useHttps = true).origin.scheme)
        // Blank input, whitespace only, an unclosed IPv6 bracket and a scheme with no host are all
        // rejected.
        listOf("", "   ", "http://[bad", "http://").forEach {
            assertThrows(FeiniuException.InvalidServer::class.java) { ServerUrlNormalizer.normalize(it, false) }
        }
    }

    @Test
    fun configurationBuildsApiUrlsAndHeaders() {
        val server = ServerUrlNormalizer.normalize("nas.local:5666", false)
        val url = server.apiUrl("track/list", mapOf("page" to "1", "sort" to "createdAt,desc"))
        assertEquals(server.apiBase.resolve("track/list")!!.encodedPath, url.encodedPath)
        assertEquals("createdAt,desc", url.queryParameter("sort"))
        // A leading slash on the path gives the same URL.
        assertEquals(url, server.apiUrl("/track/list", mapOf("page" to "1", "sort" to "createdAt,desc")))
        assertEquals(emptyMap<String, String>(), server.headers())
        assertEquals(mapOf("Cookie" to "music-token=t"), server.headers("t"))
        val coded = server.applying("abc", relayMode = true)
        // The access code is sent in encoded form under x-access-code, and relay mode appends ";
        // mode=relay" to the token cookie.
        assertEquals(mapOf("x-access-code" to "YWJj", "x-access-source" to "app", "Cookie" to "music-token=t; mode=relay"), coded.headers("t"))
        // With no token, the Cookie header carries only the relay mode.
        assertEquals("mode=relay", coded.headers()["Cookie"])
    }

    @Test
    fun routesAndEndpointsAreRecognised() {
        fun route(host: String) = ConnectionResolver.route("http://$host:5666/".toHttpUrl())
        // 10/8, 127/8, 192.168/16 and 172.16 to 172.31 count as Lan; 172.32 and 192.169 sit just
        // outside those ranges and count as public.
        listOf("10.1.2.3", "127.0.0.1", "192.168.1.9", "172.16.0.1", "172.31.9.9").forEach { assertEquals(it, ConnectionRoute.Lan, route(it)) }
        listOf("172.32.0.1", "8.8.4.4", "192.169.0.1").forEach { assertEquals(it, ConnectionRoute.PublicIPv4, route(it)) }
        assertEquals(ConnectionRoute.PublicIPv6, route("[2001:db8::1]"))
        // Scheme and host compare case-insensitively, the default port 80 matches an explicit :80,
        // and paths are ignored.
        assertTrue(ConnectionResolver.sameEndpoint("HTTP://NAS.local:80/a".toHttpUrl(), "http://nas.local/b".toHttpUrl()))
        // The same port 443 does not make these the same endpoint, because the schemes differ.
        assertTrue(!ConnectionResolver.sameEndpoint("https://nas.local/".toHttpUrl(), "http://nas.local:443/".toHttpUrl()))
    }

    @Test
    fun envelopeAndHttpErrorsAreMapped() = runBlocking {
        val api = FeiniuApiClient(app)
        api.configure(ServerUrlNormalizer.normalize(first, false), "tok")
        // Unwraps the exception thrown by the nested call; the !! fails the test if the call
        // succeeds.
        fun failure(block: suspend () -> Unit): Throwable = runCatching { runBlocking { block() } }.exceptionOrNull()!!
        // A 200 response whose envelope code is 401 maps to Unauthenticated, just as a real HTTP
        // 401 does below.
        reply = { it.send(200, """{"code":401,"msg":"expired"}""") }
        assertEquals(FeiniuException.Unauthenticated, failure { api.allTracks(1, 1) })
        // An error code sent as the string "7.0" still counts as an error, and msg becomes the
        // exception message.
        reply = { it.send(200, """{"code":"7.0","msg":"busy"}""") }
        assertEquals("busy", (failure { api.allTracks(1, 1) } as FeiniuException.Server).message)
        reply = { it.send(200, """{"code":0,"data":null}""") }
        assertEquals(FeiniuException.InvalidResponse, failure { api.allTracks(1, 1) })
        reply = { it.send(200, "<html>") }
        assertEquals(FeiniuException.InvalidResponse, failure { api.allTracks(1, 1) })
        reply = { it.send(503) }
        assertEquals(503, (failure { api.allTracks(1, 1) } as FeiniuException.Server).code)
        reply = { it.send(401) }
        assertEquals(FeiniuException.Unauthenticated, failure { api.allTracks(1, 1) })
        // With no server configured, calls fail with InvalidServer; once a server is configured
        // without a token, they fail with Unauthenticated.
        api.clearSession()
        assertEquals(FeiniuException.InvalidServer, failure { api.allTracks(1, 1) })
        api.configure(ServerUrlNormalizer.normalize(first, false))
        assertEquals(FeiniuException.Unauthenticated, failure { api.allTracks(1, 1) })
    }

    @Test
    fun redirectsKeepTheSessionOnlyWithinTheOrigin() = runBlocking {
        val api = FeiniuApiClient(app)
        api.configure(ServerUrlNormalizer.normalize(first, false), "tok")
        val page = """{"code":0,"data":{"list":[],"total":0}}"""
        // Redirect chain: track/list on the first server answers 302 to the relative path "moved"
        // on the same server, which answers 307 to the other server, which finally answers 200.
        reply = { ex ->
            when {
                ex.requestURI.path.endsWith("track/list") -> ex.send(302, location = "moved")
                ex.requestURI.path.endsWith("moved") && ex.localAddress.port == servers[0].address.port ->
                    ex.send(307, location = "http://$other/elsewhere")
                else -> ex.send(200, page)
            }
        }
        assertEquals(0, api.allTracks(1, 1).total)
        // The token cookie goes with both requests to the first origin but is dropped on the hop
        // to a different port.
        assertEquals(listOf("music-token=tok", "music-token=tok", null), cookies.map { it.second })
        assertEquals(servers[1].address.port, cookies.last().first)

        cookies.clear()
        // An endless redirect loop: the six logged requests are the original plus five redirects,
        // after which the last 302 surfaces as a Server error.
        reply = { ex -> ex.send(302, location = "again") }
        assertEquals(302, (runCatching { api.allTracks(1, 1) }.exceptionOrNull() as FeiniuException.Server).code)
        assertEquals(6, cookies.size)
    }
}

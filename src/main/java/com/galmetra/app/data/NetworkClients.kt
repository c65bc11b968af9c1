/*
 * Provides one shared OkHttp client with redirects turned off, plus a second client built from it
 * on first use that skips certificate and host-name checks. forHost returns the second only while
 * the ignoreSslErrors flag is on, so a change to the flag applies to the next lookup.
 */
package com.galmetra.app.data

import android.annotation.SuppressLint
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Shared OkHttp clients. Redirects are left to the caller (FeiniuApiClient follows them itself).
 * ignoreSslErrors mirrors ConnectionPreferences.ignoreSslErrors: while it is on, the clients for
 * NAS hosts accept self-signed certificates and any host name.
 */
object NetworkClients {
    /**
     * Volatile so a value written on one thread is seen by forHost on another.
     */
    @Volatile
    var ignoreSslErrors: Boolean = false

    /**
     * Both plain and TLS redirects are off, so a 3xx response reaches the caller unchanged.
     */
    val standard: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Derived from standard through newBuilder, so it keeps the redirect settings and is built
     * only the first time it is needed.
     */
    private val trustAll: OkHttpClient by lazy {
        @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), SecureRandom()) }
        standard.newBuilder()
            .sslSocketFactory(ssl.socketFactory, trustManager)
            .hostnameVerifier { _, _ -> true }
            .build()
    }

    /**
     * The flag is read on every call; the caller holds no state, so the next lookup after a toggle
     * gets the other client.
     */
    fun forHost(host: String): OkHttpClient = if (ignoreSslErrors) trustAll else standard
}

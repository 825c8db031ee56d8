package com.telvotia.android.server

import com.telvotia.android.AppTest
import com.telvotia.android.api.CachedData
import com.telvotia.android.api.CachedPackage
import com.telvotia.android.api.PackageSummary
import fi.iki.elonen.NanoHTTPD
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalServerTest : AppTest() {
    private val token get() = app.credentialStore.getOrCreateToken("local_token")

    private fun get(query: String, path: String = "/sub", method: String = "GET") =
        (URL("http://127.0.0.1:9527$path?$query").openConnection() as HttpURLConnection).apply { requestMethod = method }

    /**
     * Setting memCache skips the encrypted file, because load returns the memory copy first.
     */
    private fun cache() {
        app.cacheManager.memCache = CachedData(packages = listOf(
            CachedPackage(0, PackageSummary("A", traffic = 5000, usage = 1000, expire = 1893456000, nodeCount = 2), "proxies: []", "dHJvamFu"),
            CachedPackage(3, PackageSummary("B", traffic = 7000, usage = 0, nodeCount = 1), "proxies: [b]", "Yg=="),
        ))
    }

    @Test
    fun servesCachedPackagesWithTheirUsage() {
        cache()
        val clash = get("pkg=0&type=clash-meta&lt=$token")
        assertEquals(200, clash.responseCode)
        assertEquals("proxies: []", clash.inputStream.reader().readText())
        // Usage is reported as download with upload 0; expire appears only when the package has
        // one, as the second package shows.
        assertEquals("upload=0; download=1000; total=5000; expire=1893456000", clash.getHeaderField("Subscription-Userinfo"))

        // type matches regardless of case; V2RAYN picks the second body, and a missing type falls
        // back to the Clash body.
        val v2rayn = get("pkg=3&type=V2RAYN&lt=$token")
        assertEquals("Yg==", v2rayn.inputStream.reader().readText())
        assertEquals("upload=0; download=0; total=7000", v2rayn.getHeaderField("Subscription-Userinfo"))
        assertEquals("proxies: [b]", get("pkg=3&lt=$token").inputStream.reader().readText())
    }

    @Test
    fun refusesBadRequests() {
        // Without a cache, even a valid request gets 503.
        assertEquals(503, get("pkg=0&lt=$token").responseCode)
        cache()
        // Package 1 is absent from the cache and also gives 503, not 404.
        val cases = mapOf(
            get("pkg=0&lt=${token.reversed()}") to 401,
            get("pkg=0&lt=short") to 401,
            get("pkg=x&lt=$token") to 400,
            get("pkg=0&type=yaml&lt=$token") to 400,
            get("pkg=1&lt=$token") to 503,
            get("lt=$token", path = "/other") to 404,
            get("pkg=0&lt=$token", method = "POST") to 404,
        )
        cases.forEach { (conn, code) -> assertEquals(conn.url.toString(), code, conn.responseCode) }

        // A request that reaches the server from another address.
        val remote = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NanoHTTPD.IHTTPSession::class.java)) { _, m, _ ->
            if (m.name == "getHeaders") mapOf("remote-addr" to "192.0.2.7") else null
        } as NanoHTTPD.IHTTPSession
        // The stub session answers only getHeaders, with a remote address outside loopback, and
        // serve refuses it with 403.
        assertEquals(NanoHTTPD.Response.Status.FORBIDDEN, app.localServer.serve(remote).status)
    }

    @Test
    fun credentialStoreKeepsOneTokenPerKey() {
        val first = token
        // Tokens are 64 lowercase hex characters, stable for one key and different across keys.
        assertEquals(true, Regex("[0-9a-f]{64}").matches(first))
        assertEquals(first, token)
        assertEquals(false, first == app.credentialStore.getOrCreateToken("silent_token"))
        // A stored empty password makes load return null.
        app.credentialStore.prefs.edit().putString("email", "a@b.c").putString("password", "").commit()
        assertNull(app.credentialStore.load())
    }
}

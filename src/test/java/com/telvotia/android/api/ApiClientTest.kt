/*
 * Tests ApiClient's failover over TelvoTiaConfig.apiUrls, using two MockWebServers and a loopback
 * port with nothing listening. Captcha and login skip unreachable URLs and 5xx answers. A 4xx JSON
 * body becomes the login result. Subscriptions are fetched with the token taken from the last
 * login's subUrls.
 */
package com.telvotia.android.api

import com.telvotia.android.TelvoTiaConfig
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest {
    private val servers = List(2) { MockWebServer() }
    private val api = ApiClient()

    /** A loopback URL on which nothing listens. */
    private val unreachable = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}" }

    @After
    fun stop() = servers.forEach { it.shutdown() }

    /**
     * apiUrls is a global setting, so each test sets it right before calling the API.
     */
    private fun use(vararg urls: String) { TelvoTiaConfig.apiUrls = urls.toList() }

    private fun url(i: Int) = servers[i].url("/").toString()

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    @Test
    fun captchaComesFromTheFirstUrlThatAnswers() = runBlocking {
        // Traced order: the unreachable URL fails, server 0 answers 500 and is skipped, and server
        // 1 supplies c1.
        servers[0].enqueue(json(500, "{}"))
        servers[1].enqueue(json(200, """{"captchaId":"c1","captchaImage":"data:x"}"""))
        use(unreachable, url(0), url(1))
        assertEquals("c1", api.getCaptcha()!!.captchaId)
        use(unreachable)
        // When no URL answers, getCaptcha returns null instead of throwing.
        assertNull(api.getCaptcha())
    }

    @Test
    fun loginSkipsFailingUrlsAndReturnsA4xxBody() = runBlocking {
        // The 502 is skipped but the 401 is kept: its body becomes the response, error text and
        // captchaRequired included.
        servers[0].enqueue(json(502, """{"error":"busy"}"""))
        servers[1].enqueue(json(401, """{"error":"邮箱或密码错误","captchaRequired":true}"""))
        use(unreachable, url(0), url(1))
        val response = api.login("a@b.c", "pw")
        assertEquals("邮箱或密码错误", response.error)
        assertTrue(response.captchaRequired && response.serverReachable)
        // Captcha fields left out of the call are sent as JSON nulls.
        assertEquals("""{"email":"a@b.c","password":"pw","captchaId":null,"captchaAns":null}""",
            servers[1].takeRequest().body.readUtf8())
    }

    @Test
    fun loginErrorsWhenNoUrlGivesJson() = runBlocking {
        use(unreachable)
        val down = api.login("a@b.c", "pw")
        assertFalse(down.serverReachable)
        // The network error text must not reveal the host of the failing URL.
        assertTrue(down.error!!, down.error!!.startsWith("Network error: ") && !down.error!!.contains("127.0.0.1"))

        // A 200 whose body is not JSON yields the fixed error Invalid server response.
        servers[0].enqueue(json(200, "<html>"))
        use(url(0), unreachable)
        assertEquals("Invalid server response", api.login("a@b.c", "pw").error)
    }

    @Test
    fun subscriptionsUseTheTokenFromSubUrls() = runBlocking {
        // With no login yet there is no token, and the fetch returns null.
        assertNull(api.fetchSubscription("clash-meta", 0))
        // The token used later is abc, taken from the subUrls query, not the token field t.
        servers[0].enqueue(json(200, """{"token":"t","subUrls":{"v2rayn":["https://x/sub?token=abc&pkg=0"]}}"""))
        use(url(0))
        api.login("a@b.c", "pw")
        servers[0].takeRequest()

        servers[0].enqueue(json(503, ""))
        servers[1].enqueue(json(200, "proxies: []"))
        use(url(0), url(1))
        assertEquals("proxies: []", api.fetchSubscription("clash-meta", 1))
        // The token is kept, type set to the requested format, and pkg=0 from subUrls replaced by
        // the requested 1.
        assertEquals("/sub?token=abc&type=clash-meta&pkg=1", servers[1].takeRequest().path)

        // A 404 ends the search: server 1 is not asked again, so its count stays at 1.
        servers[0].enqueue(json(404, ""))
        servers[1].enqueue(json(200, "never"))
        assertNull(api.fetchSubscription("v2rayn", 0))
        assertEquals(1, servers[1].requestCount)
    }
}

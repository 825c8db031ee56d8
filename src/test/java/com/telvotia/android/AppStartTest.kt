/*
 * Tests the started app. The local server must answer on its listen address and accept only the
 * stored local token. The manual login screen must serve the bundled login page through its
 * WebViewClient and keep navigation on that page. request builds the minimal WebResourceRequest
 * these client methods need.
 */
package com.telvotia.android

import android.net.Uri
import android.webkit.WebResourceRequest
import com.telvotia.android.server.LocalServer
import com.telvotia.android.ui.JsBridge
import com.telvotia.android.ui.LoginActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    @Test
    fun appStartsItsPartsAndTheLocalServer() {
        assertTrue(app.localServer.running)
        // getOrCreateToken gives the same value on each call, so this is the token the server
        // checks.
        val token = app.credentialStore.getOrCreateToken("local_token")
        val base = "http://${LocalServer.LISTEN_HOST}:${LocalServer.LISTEN_PORT}"
        assertEquals(200 to "ok", httpGet("$base/health?lt=$token"))
        // Any other lt value is refused with 401.
        assertEquals(401, httpGet("$base/health?lt=x").first)
    }

    @Test
    fun manualLoginScreenServesLoginPageAndBlocksOtherHosts() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val webView = webViewOf(activity)
        val shadow = shadowOf(webView)
        assertTrue(shadow.getJavascriptInterface("V2MilkBridge") is JsBridge)
        val url = "https://appassets.androidplatform.net/assets/telvotia/login.html"
        assertEquals(url, shadow.lastLoadedUrl)

        val client = shadow.webViewClient
        // The client serves the asset itself; its bytes must equal the file in the source assets.
        val page = client.shouldInterceptRequest(webView, request(url))!!
        assertArrayEquals(File("src/main/assets/telvotia/login.html").readBytes(), page.data.readBytes())
        // false lets the WebView load the login URL, while true blocks any other host.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(url)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/")))
    }
}

/**
 * A main-frame GET with no headers, enough for both client methods.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

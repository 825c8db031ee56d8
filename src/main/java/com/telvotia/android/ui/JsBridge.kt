/*
 * Bridges a WebView login page to the app. Each method launches its work in the given scope, calls
 * ApiClient and pushes a JSON result back by evaluating a callback script in the page. A
 * successful login goes to onLoggedIn on the IO dispatcher and then to onVersionGateNeeded before
 * the page gets its result. done lets the page hand control back to the host.
 */
package com.telvotia.android.ui

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.telvotia.android.api.ApiClient
import com.telvotia.android.api.LoginResponse
import com.telvotia.android.store.CredentialStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * What login.html calls as `V2MilkBridge`. Each reply goes back to the page on the main thread
 * as a call of `window.onCaptcha(json)` or `window.onLoginResult(json)`.
 */
class JsBridge(
    private val scope: CoroutineScope,
    private val webView: WebView,
    private val credStore: CredentialStore,
    private val api: ApiClient,
    private val onVersionGateNeeded: (LoginResponse) -> Unit,
    private val onLoggedIn: suspend (LoginResponse, String, String) -> WorkflowResult,
    private val onUiReady: () -> Unit,
) {
    /**
     * Outcome of the post-login work; ok and message reach the page unchanged.
     */
    class WorkflowResult(val ok: Boolean, val message: String)

    @JavascriptInterface
    fun requestCaptcha() {
        scope.launch {
            val captcha = api.getCaptcha()
            // A null captcha still produces a reply, with ok false and both fields null, so the
            // page always hears back.
            reply("onCaptcha", buildJsonObject {
                put("ok", captcha != null)
                put("captchaId", captcha?.captchaId)
                put("captchaImage", captcha?.captchaImage)
            })
        }
    }

    @JavascriptInterface
    fun login(email: String, password: String, captchaId: String?, captchaAns: String?) {
        scope.launch {
            val response = api.login(email, password, captchaId, captchaAns)
            // Failure means a non-blank error or a blank token; an error-free reply with an empty
            // token still fails, with the fallback message.
            if (!response.error.isNullOrBlank() || response.token.isBlank()) {
                reply("onLoginResult", buildJsonObject {
                    put("ok", false)
                    put("message", response.error ?: "登录失败")
                    put("captchaRequired", response.captchaRequired)
                })
                return@launch
            }
            // The version check runs only after onLoggedIn returns, so any gate prompt follows the
            // post-login work.
            val result = withContext(Dispatchers.IO) { onLoggedIn(response, email, password) }
            onVersionGateNeeded(response)
            reply("onLoginResult", buildJsonObject {
                put("ok", result.ok)
                put("message", result.message)
            })
        }
    }

    /** The page is done: the user has read the result. */
    @JavascriptInterface
    fun done() {
        scope.launch { onUiReady() }
    }

    private fun reply(callback: String, data: JsonObject) {
        // The guard in the script turns the call into a no-op when the page has not defined that
        // callback.
        webView.evaluateJavascript("window.$callback && window.$callback($data)", null)
    }
}

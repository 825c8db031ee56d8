/*
 * Sends requests to each base URL in TelvoTiaConfig.apiUrls in turn until one answers usefully, to
 * fetch a captcha, post a login, or download a subscription body. Every call runs on the IO
 * dispatcher through one shared OkHttp client with redirects disabled and a lenient JSON decoder.
 * Login must come before fetchSubscription, because it takes the token from the returned
 * subscription URLs and stores it in mutable state that later calls read. Network and parse
 * failures are caught for each endpoint and folded into null or an error LoginResponse.
 */
package com.telvotia.android.api

import com.telvotia.android.TelvoTiaConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient {

    /**
     * ignoreUnknownKeys lets extra server fields through, and encodeDefaults writes properties
     * even when they hold their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Redirects are not followed, so a 3xx reply counts as a failed attempt and the loop moves to
     * the next base URL.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(true)
        .build()

    /** Stored after a successful login; used by [fetchSubscription]. */
    private var subToken: String? = null

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }

    // ── Captcha ───────────────────────────────────────────────────────────────

    suspend fun getCaptcha(): CaptchaResponse? = withContext(Dispatchers.IO) {
        // The first captcha that decodes is returned; a non-2xx status, a missing body, bad JSON
        // or an exception each yield null and the next base is tried.
        for (base in TelvoTiaConfig.apiUrls) {
            val captcha = try {
                val req = Request.Builder()
                    .url(joinUrl(base, "/api/captcha"))
                    .get().build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val body = resp.body?.string() ?: return@use null
                    runCatching {
                        json.decodeFromString<CaptchaResponse>(body)
                    }.getOrNull()
                }
            } catch (_: Throwable) { null }
            if (captcha != null) return@withContext captcha
        }
        null
    }

    // ── Login ─────────────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String, captchaId: String? = null, captchaAns: String? = null): LoginResponse =
        withContext(Dispatchers.IO) {
            // Blank captcha values become null, so whitespace-only input is treated the same as no
            // captcha.
            val payload = LoginRequest(
                email = email,
                password = password,
                captchaId = captchaId?.takeIf { it.isNotBlank() },
                captchaAns = captchaAns?.takeIf { it.isNotBlank() },
            )
            // The body is encoded once and reused for every endpoint.
            val body = json.encodeToString(LoginRequest.serializer(), payload)

            var lastErr: String? = null
            var sawBadJson = false

            for (base in TelvoTiaConfig.apiUrls) {
                try {
                    val req = Request.Builder()
                        .url(joinUrl(base, "/api/login"))
                        .post(body.toRequestBody(JSON_MEDIA)).build()

                    http.newCall(req).execute().use { resp ->
                        val code = resp.code
                        val respBody = resp.body?.string().orEmpty()
                        // Checks run in order: empty body, then undecodable JSON, then 5xx; each
                        // one skips to the next base.
                        if (respBody.isEmpty()) { lastErr = "Empty response (HTTP $code)"; return@use }

                        val parsed = runCatching {
                            json.decodeFromString<LoginResponse>(respBody)
                        }.getOrElse { sawBadJson = true; return@use }

                        // A 4xx reply that decodes is returned as-is, so a rejected login with a
                        // JSON error does not try other endpoints.
                        if (code in 500..599) { lastErr = "HTTP $code"; return@use }

                        // This runs for every returned response, so one whose URLs contain no
                        // "token=" clears any earlier token.
                        subToken = extractSubToken(parsed.subUrls)
                        return@withContext parsed
                    }
                } catch (t: Throwable) {
                    lastErr = t.message ?: t.javaClass.simpleName
                }
            }

            // Bad JSON wins over a network error, e.g. one base times out and another returns HTML
            // gives "Invalid server response".
            val msg = when {
                sawBadJson -> "Invalid server response"
                lastErr != null -> "Network error: ${scrubIpv4(lastErr!!)}"
                else -> "no API URLs configured"
            }
            LoginResponse(error = msg)
        }

    // ── Subscription ──────────────────────────────────────────────────────────

    /**
     * Raw subscription body for [subType] and [pkg].
     * Returns null if there is no active token, an endpoint answers with a non-success status,
     * or all endpoints fail.
     */
    suspend fun fetchSubscription(subType: String, pkg: Int): String? = withContext(Dispatchers.IO) {
        // Without a token no request is made.
        val token = subToken ?: return@withContext null
        // The token and subType are inserted without URL encoding.
        val path = "/sub?token=$token&type=$subType&pkg=$pkg"
        for (base in TelvoTiaConfig.apiUrls) {
            val result = try {
                val req = Request.Builder().url(joinUrl(base, path)).get().build()
                http.newCall(req).execute().use { resp ->
                    // Server errors fall through to the next endpoint
                    if (resp.code in 500..599) return@use null
                    // A non-5xx failure such as 404 ends the whole call; a 2xx with no body gives
                    // null and the next base is tried.
                    if (!resp.isSuccessful) return@withContext null
                    resp.body?.string()
                }
            } catch (_: Throwable) { null }
            if (result != null) return@withContext result
        }
        null
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private fun extractSubToken(subUrls: Map<String, List<String>>): String? {
        val needle = "token="
        for (urls in subUrls.values) {
            for (u in urls) {
                val idx = u.indexOf(needle)
                if (idx < 0) continue
                val start = idx + needle.length
                val end = u.indexOf('&', start).let { if (it < 0) u.length else it }
                return u.substring(start, end)
            }
        }
        return null
    }

    private fun joinUrl(base: String, path: String): String {
        val b = base.trimEnd('/')
        val p = if (path.startsWith("/")) path else "/$path"
        return "$b$p"
    }

    /** Replaces each IPv4 address in [msg] with its last octet. */
    private fun scrubIpv4(msg: String): String =
        Regex("""\b\d{1,3}\.\d{1,3}\.\d{1,3}\.(\d{1,3})\b""").replace(msg) { it.groupValues[1] }
}

/*
 * Serves cached subscription content over HTTP, but only to loopback callers that present the
 * stored local token. Each request goes through checks in a fixed order: loopback source, then GET
 * method, then token, then routing by URI. "/health" answers "ok". "/sub" loads the cache and
 * picks the package whose index matches the pkg parameter. It returns that package's Clash YAML or
 * v2rayN body, with traffic and expiry headers built from the package summary.
 */
package com.telvotia.android.server

import com.telvotia.android.api.CachedPackage
import com.telvotia.android.store.CredentialStore
import com.telvotia.android.store.SubCacheManager

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response

import java.net.InetAddress

class LocalServer(
    val cache: SubCacheManager,
    val credentialStore: CredentialStore,
) : NanoHTTPD(LISTEN_HOST, LISTEN_PORT) {

    @Volatile var running: Boolean = false

    /**
     * Installs NanoHTTPD's default temp-file manager and async runner before the server is
     * started.
     */
    init {
        setTempFileManagerFactory { DefaultTempFileManager() }
        setAsyncRunner(DefaultAsyncRunner())
    }

    companion object {
        const val LISTEN_HOST = "127.0.0.1"
        const val LISTEN_PORT = 9527
    }

    override fun serve(session: IHTTPSession): Response {
        // 拒绝非 loopback 来源
        val remote = session.headers["remote-addr"].orEmpty()
        // A blank header or an address that cannot be parsed counts as non-loopback, so the
        // request gets 403 instead of throwing.
        val isLoopback = runCatching {
            remote.isNotBlank() && InetAddress.getByName(remote).isLoopbackAddress
        }.getOrDefault(false)
        if (!isLoopback) return newFixedLengthResponse(
            Response.Status.FORBIDDEN, "text/plain", "non-loopback request rejected"
        )

        // Non-GET methods get 404, and this happens before the token is checked.
        if (session.method != Method.GET) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found")
        }

        // 单一本地 token，通过 URL 参数 ?lt= 传入，常量时间比较
        val expected = credentialStore.getOrCreateToken("local_token")
        val provided = session.parameters["lt"]?.firstOrNull().orEmpty()
        // OR-ing the XOR of every character pair takes time independent of where a mismatch sits;
        // for example, "ab" against "ac" gives diff = 1, so the result is 401.
        if (expected.length != provided.length) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "unauthorized")
        }
        var diff = 0
        for (i in expected.indices) {
            diff = diff or (expected[i].code xor provided[i].code)
        }
        if (diff != 0) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "unauthorized")
        }

        return when (session.uri) {
            "/sub" -> handleSub(session)
            "/health" -> newFixedLengthResponse(Response.Status.OK, "text/plain", "ok")
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found")
        }
    }

    private fun handleSub(session: IHTTPSession): Response {
        // A missing or non-numeric pkg gives 400; type is lowercased so "Clash" matches.
        val pkgIndex = session.parameters["pkg"]?.firstOrNull()?.toIntOrNull()
            ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "pkg required")
        val type = session.parameters["type"]?.firstOrNull()?.lowercase() ?: "clash-meta"

        val data = cache.load()
        // Both a missing cache and an absent index fall through to 503.
        val cp = data?.packages?.firstOrNull { it.index == pkgIndex }
            ?: return newFixedLengthResponse(
                Response.Status.SERVICE_UNAVAILABLE,
                "text/plain",
                "no cached subscription for pkg $pkgIndex — please re-login",
            )

        // Each format accepts two aliases, and only the two success branches carry the
        // subscription headers.
        return when (type) {
            "clash-meta", "clash" -> newFixedLengthResponse(
                Response.Status.OK,
                "text/yaml; charset=utf-8",
                cp.subClash,
            ).also { applySubInfoHeaders(it, cp) }

            "v2rayn", "base64" -> newFixedLengthResponse(
                Response.Status.OK,
                "text/plain; charset=utf-8",
                cp.subV2rayN,
            ).also { applySubInfoHeaders(it, cp) }

            else -> newFixedLengthResponse(
                Response.Status.BAD_REQUEST,
                "text/plain",
                "unknown type: $type",
            )
        }
    }

    // 订阅流量/到期信息头
    fun applySubInfoHeaders(response: Response, cp: CachedPackage) {
        val s = cp.summary
        // With usage 1024, traffic 2048 and expire 0, this builds "upload=0; download=1024;
        // total=2048", because expire is appended only when positive.
        val userinfo = buildString {
            append("upload=0; download=")
            append(s.usage)
            append("; total=")
            append(s.traffic)
            if (s.expire > 0) {
                append("; expire=")
                append(s.expire)
            }
        }
        response.addHeader("Subscription-Userinfo", userinfo)
        response.addHeader("Profile-Update-Interval", "6")
        // Responses are marked not to be stored or MIME-sniffed.
        response.addHeader("Cache-Control", "private, no-store")
        response.addHeader("X-Content-Type-Options", "nosniff")
    }
}

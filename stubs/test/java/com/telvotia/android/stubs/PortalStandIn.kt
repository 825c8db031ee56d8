/*
 * Stand-in (stubs/) for the subscription portal, which cannot be had: a small HTTP server on a free
 * loopback port serving /api/captcha, /api/login and /sub from the accounts in portal.json beside
 * it. Every reply is computed from the request and that data.
 */
package com.telvotia.android.stubs

import com.telvotia.android.api.LoginRequest
import com.telvotia.android.api.LoginResponse
import com.telvotia.android.api.PackageSummary
import fi.iki.elonen.NanoHTTPD
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Failed logins are counted per email, and once three have failed, every further login must carry
 * a captcha answer whose id is used up on that try, right or wrong. A successful login clears the
 * count and maps a fresh random token to the account. The sub URLs it returns point back at this
 * server, where /sub turns a token and package index into Clash YAML or a base64 list of node
 * lines. Tokens, captchas and counts live only in this instance's memory.
 */
class PortalStandIn : NanoHTTPD("127.0.0.1", 0) {

    @Serializable
    class Node(val name: String, val type: String, val server: String, val port: Int, val password: String)

    @Serializable
    class Pkg(val name: String, val traffic: Long, val usage: Long, val expire: Long, val nodes: List<Node>)

    @Serializable
    class Account(val email: String, val password: String, val name: String, val packages: List<Pkg>)

    @Serializable
    class Data(var minVersion: String, val downloadUrl: String, val accounts: List<Account>)

    val data: Data = Json.decodeFromString(javaClass.getResource("portal.json")!!.readText())
    private val random = SecureRandom()
    private val captchas = ConcurrentHashMap<String, String>()
    private val failures = ConcurrentHashMap<String, Int>()
    private val tokens = ConcurrentHashMap<String, Account>()

    val baseUrl get() = "http://127.0.0.1:$listeningPort"

    override fun serve(session: IHTTPSession): Response = when (session.method to session.uri) {
        Method.GET to "/api/captcha" -> captcha()
        Method.POST to "/api/login" -> login(session)
        Method.GET to "/sub" -> sub(session.parameters)
        else -> text(Response.Status.NOT_FOUND, "not found")
    }

    private fun captcha(): Response {
        val id = randomHex(8)
        val code = String(CharArray(4) { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] })
        captchas[id] = code
        val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="120" height="40">""" +
            """<rect width="120" height="40" fill="#eeeeee"/><text x="60" y="28" font-size="24" """ +
            """text-anchor="middle" font-family="monospace" fill="#222222">$code</text></svg>"""
        val image = "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.toByteArray())
        return json(Response.Status.OK, buildJsonObject { put("captchaId", id); put("captchaImage", image) }.toString())
    }

    private fun login(session: IHTTPSession): Response {
        val body = HashMap<String, String>().also { session.parseBody(it) }["postData"].orEmpty()
        val req = runCatching { Json.decodeFromString<LoginRequest>(body) }.getOrNull()
            ?: return loginError(Response.Status.BAD_REQUEST, "请求格式错误", false)
        val failed = failures[req.email] ?: 0
        if (failed >= 3) {
            val code = req.captchaId?.let { captchas.remove(it) }
            if (code == null || !code.equals(req.captchaAns, ignoreCase = true)) {
                return loginError(Response.Status.FORBIDDEN, "验证码错误", true)
            }
        }
        val account = data.accounts.firstOrNull { it.email == req.email && it.password == req.password }
        if (account == null) {
            failures[req.email] = failed + 1
            return loginError(Response.Status.UNAUTHORIZED, "邮箱或密码错误", failed + 1 >= 3)
        }
        failures.remove(req.email)
        val token = randomHex(16)
        tokens[token] = account
        val subUrls = listOf("clash-meta", "v2rayn").associateWith { type ->
            account.packages.indices.map { "$baseUrl/sub?token=$token&type=$type&pkg=$it" }
        }
        val response = LoginResponse(
            token = token, name = account.name, email = account.email,
            packages = account.packages.map {
                PackageSummary(it.name, it.traffic, it.usage, it.expire, gb(it.traffic), gb(it.usage), it.nodes.size)
            },
            subUrls = subUrls, minVersion = data.minVersion, downloadUrl = data.downloadUrl,
        )
        return json(Response.Status.OK, Json.encodeToString(LoginResponse.serializer(), response))
    }

    private fun sub(params: Map<String, List<String>>): Response {
        val account = tokens[params["token"]?.firstOrNull()] ?: return text(Response.Status.FORBIDDEN, "invalid token")
        val pkg = params["pkg"]?.firstOrNull()?.toIntOrNull()?.let { account.packages.getOrNull(it) }
            ?: return text(Response.Status.NOT_FOUND, "no such package")
        return when (params["type"]?.firstOrNull()) {
            "clash-meta" -> text(Response.Status.OK, clashYaml(pkg))
            "v2rayn" -> text(Response.Status.OK, Base64.getEncoder().encodeToString(
                pkg.nodes.joinToString("\n") { "${it.type}://${it.password}@${it.server}:${it.port}#${it.name}" }.toByteArray()
            ))
            else -> text(Response.Status.BAD_REQUEST, "unknown type")
        }
    }

    private fun clashYaml(pkg: Pkg) = buildString {
        append("proxies:\n")
        for (n in pkg.nodes) {
            append("  - {name: \"${n.name}\", type: ${n.type}, server: ${n.server}, port: ${n.port}, password: \"${n.password}\"}\n")
        }
        append("proxy-groups:\n  - name: \"${pkg.name}\"\n    type: select\n    proxies:\n")
        for (n in pkg.nodes) append("      - \"${n.name}\"\n")
        append("rules:\n  - MATCH,${pkg.name}\n")
    }

    private fun loginError(status: Response.Status, error: String, captchaRequired: Boolean) = json(
        status, buildJsonObject { put("error", error); put("captchaRequired", captchaRequired) }.toString()
    )

    private fun gb(bytes: Long) = bytes / 1073741824.0

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun json(status: Response.Status, body: String) = newFixedLengthResponse(status, "application/json", body)

    private fun text(status: Response.Status, body: String) = newFixedLengthResponse(status, "text/plain; charset=utf-8", body)
}

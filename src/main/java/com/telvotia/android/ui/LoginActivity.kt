package com.telvotia.android.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedFile
import androidx.webkit.WebViewAssetLoader

import com.telvotia.android.TelvoTia
import com.telvotia.android.TelvoTiaConfig
import com.telvotia.android.api.CachedData
import com.telvotia.android.api.CachedPackage
import com.telvotia.android.api.LoginResponse
import com.telvotia.android.server.LocalServer
import com.telvotia.android.store.SubCacheManager
import com.telvotia.android.version.VersionGate

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录界面。assets/telvotia/login.html 跑在 [WebView] 里，经 [JsBridge]
 * 与本 Activity 交互；这一 Activity 负责把容器放好、把 [JsBridge] 注入进去、
 * 并在登录成功后整理后续副作用。
 *
 * ## 启动模式
 * 通过 intent extra [EXTRA_MODE] 区分：
 *
 * - [MODE_MANUAL]（默认）—— 直接加载登录界面。
 * - [MODE_AUTO] —— 先调用 [CredentialStore.load]：
 *     - 命中 → 在 IO dispatcher 上登录，成功后跑 [runPostLoginWorkflow] → finish()
 *     - 未命中 → 直接 [loadLoginUi]，让 WebView 显示登录界面
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TelvoTia.Login"

        /** Mode discriminator + values. Passed via [startActivity] extra. */
        const val EXTRA_MODE = "telvotia_mode"
        const val MODE_MANUAL = "manual"
        const val MODE_AUTO = "auto"

        /** Host under which [WebViewAssetLoader] serves the app's assets/ content. */
        private const val ASSET_DOMAIN = "appassets.androidplatform.net"
    }

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(view: WebView) {
        view.settings.apply {
            javaScriptEnabled = true
            // Enables localStorage / sessionStorage for the page.
            domStorageEnabled = true
            // Block all file/content access; only bundled assets are served.
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            // Keep cache off.
            cacheMode = WebSettings.LOAD_NO_CACHE
            // Disable WebView features the login page doesn't need.
            mediaPlaybackRequiresUserGesture = true
            setGeolocationEnabled(false)
            setSupportMultipleWindows(false)
            setJavaScriptCanOpenWindowsAutomatically(false)
        }

        // Serve the HTML bundle from app assets under an https origin.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Only care about main-frame failures.
                if (request.isForMainFrame) {
                    Toast.makeText(
                        this@LoginActivity,
                        "登录界面加载失败：${error.description}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }

            // Only navigation within the asset domain is allowed; everything
            // else is blocked.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val url = request.url
                return if (url.host == ASSET_DOMAIN) {
                    false
                } else {
                    Log.w(TAG, "blocked navigation to ${url.host}")
                    true
                }
            }
        }
    }

    /**
     * Injects [JsBridge] into the WebView and loads login.html. Called by
     * manual-mode onCreate and by the auto-login path when there are no
     * saved credentials or the login fails.
     */
    private fun loadLoginUi() {
        val telvotia = TelvoTia.sInstance
        if (telvotia == null) {
            Toast.makeText(this, "TelvoTia 未初始化", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val bridge = JsBridge(
            scope      = lifecycleScope,
            webView    = webView,
            credStore  = telvotia.credentialStore,
            api        = telvotia.api,
            onVersionGateNeeded = ::maybePromptVersionGate,
            onLoggedIn = ::runPostLoginWorkflow,
            onUiReady  = { finish() },
        )
        webView.addJavascriptInterface(bridge, "V2MilkBridge")
        webView.loadUrl("https://$ASSET_DOMAIN/assets/telvotia/login.html")
    }

    // ----- Post-login actions ---------------------------------------------------------

    /**
     * Runs after a successful login:
     *
     * 1. Fetch each package's clash-meta and v2rayn subscriptions and
     *    persist the result to the encrypted-disk cache.
     * 2. Save credentials for next-launch auto-login.
     * 3. Fire one `clash://install-config` Intent per collected package.
     */
    private suspend fun runPostLoginWorkflow(
        response: LoginResponse,
        email: String,
        password: String,
    ): JsBridge.WorkflowResult {
        val telvotia = TelvoTia.sInstance ?: return JsBridge.WorkflowResult(false, "未初始化")
        if (response.packages.isEmpty()) {
            return JsBridge.WorkflowResult(
                false,
                "服务端返回的订阅信息不完整",
            )
        }

        // 1) Fetch both per-format subs for every package; the v2rayn one is
        //    only requested when the clash-meta one succeeded.
        val collected = mutableListOf<CachedPackage>()
        response.packages.forEachIndexed { idx, summary ->
            val sub = telvotia.api.fetchSubscription("clash-meta", idx)
            if (sub != null) {
                val v2rayn = telvotia.api.fetchSubscription("v2rayn", idx)
                if (v2rayn != null) {
                    collected += CachedPackage(
                        index = idx,
                        summary = summary,
                        subClash = sub,
                        subV2rayN = v2rayn,
                    )
                }
            }
        }

        val cached = CachedData(
            name = response.name,
            email = response.email.ifBlank { email },
            packages = collected,
            cachedAt = System.currentTimeMillis(),
            minVersion = response.minVersion,
            downloadUrl = response.downloadUrl,
        )
        // Keep the existing cache when the fetched data has no usable package.
        if (!SubCacheManager.isValid(cached)) {
            return JsBridge.WorkflowResult(
                false,
                "拉取订阅失败；保留之前的缓存继续使用",
            )
        }
        val cacheManager = telvotia.cacheManager
        synchronized(cacheManager) {
            if (!SubCacheManager.isValid(cached)) {
                Log.w("TelvoTia.Cache", "refusing to save invalid cache (no package has nodes)")
            } else {
                cacheManager.memCache = cached
                try {
                    if (cacheManager.cacheFile.exists()) {
                        cacheManager.cacheFile.delete()
                    }
                    EncryptedFile.Builder(
                        cacheManager.context,
                        cacheManager.cacheFile,
                        cacheManager.masterKey,
                        EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
                    ).build().openFileOutput().use { out ->
                        out.write(
                            cacheManager.json.encodeToString(CachedData.serializer(), cached)
                                .toByteArray(Charsets.UTF_8)
                        )
                    }
                } catch (e: IOException) {
                    Log.w("TelvoTia.Cache", "disk write failed: ${e.message}")
                } catch (t: Throwable) {
                    Log.w("TelvoTia.Cache", "save failed: ${t.javaClass.simpleName}")
                }
            }
        }

        // 2) Persist credentials for next-launch auto-login.
        val store = telvotia.credentialStore
        try {
            store.prefs.edit()
                .putString("email", email)
                .putString("password", password)
                .apply()
        } catch (t: Throwable) {
            Log.w("TelvoTia.Cred", "save failed: ${t.javaClass.simpleName}")
        }

        // 3) Fire ClashMetaForAndroid import Intents for every package, using
        //    the shared local / silent tokens of the importer's credential store.
        val importer = telvotia.profileImporter
        var importCount = 0
        val credStore = importer.credentialStore
        val sharedLT  = credStore.getOrCreateToken("local_token")
        val sharedST  = credStore.getOrCreateToken("silent_token")
        for (cp in collected) {
            val sub = "http://${LocalServer.LISTEN_HOST}:${LocalServer.LISTEN_PORT}/sub" +
                "?pkg=${cp.index}&type=clash-meta&lt=$sharedLT"
            val uri = Uri.Builder()
                .scheme("clash")
                .authority("install-config")
                .appendQueryParameter("type", "url")
                .appendQueryParameter("url", sub)
                .appendQueryParameter(
                    "name",
                    cp.summary.name.ifBlank { "TelvoTia-${cp.index}" },
                )
                .appendQueryParameter(
                    "telvotia_silent",
                    sharedST,
                )
                .build()
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    `package` = importer.context.packageName
                }
                importer.context.startActivity(intent)
                importCount++
            } catch (t: Throwable) {
                Log.w("TelvoTia.Importer", "fire import Intent failed: ${t.javaClass.simpleName}")
            }
        }

        val msg = "登录成功；导入 $importCount 个新订阅"
        return JsBridge.WorkflowResult(true, msg)
    }

    /**
     * Version-gate prompt after a successful login.
     *
     * Compares [com.telvotia.android.TelvoTiaConfig.clientVersion] to the
     * server-supplied `minVersion`; if the running build is older a
     * non-cancelable AlertDialog is shown, so the user must take an
     * explicit action.
     *
     * - With an http(s) `downloadUrl`:  "继续使用" + "立即升级"
     *   - "继续使用" just closes the dialog.
     *   - "立即升级" opens the URL in the system browser then finishes the
     *     activity.
     * - Without one: "继续使用" is the single button.
     *
     * Skipping silently:
     *   - minVersion is blank.
     *   - Either version string fails to parse.
     *   - Running version >= min.
     *
     * Returns the dialog shown, or null when skipped.
     */
    fun maybePromptVersionGate(response: LoginResponse): AlertDialog? {
        // Server says no minimum → skip regardless of downloadUrl.
        if (response.minVersion.isBlank()) return null

        val cur = VersionGate.parseVersion(
            TelvoTiaConfig.clientVersion,
        ) ?: return null
        val min = VersionGate.parseVersion(
            response.minVersion,
        ) ?: return null
        // Compare major / minor / patch in order.
        var cmp = 0
        for (i in 0 until 3) {
            if (cur[i] != min[i]) {
                cmp = cur[i] - min[i]
                break
            }
        }
        if (cmp >= 0) return null

        val url = response.downloadUrl.takeIf {
            it.startsWith("http://") || it.startsWith("https://")
        }
        val msg = buildString {
            append("当前客户端版本：").append(TelvoTiaConfig.clientVersion)
            append("\n最低要求版本：").append(response.minVersion)
            append('\n')
            if (url != null) {
                append("\n下载地址：\n")
                append(url)
            }
        }
        val b = AlertDialog.Builder(this)
            .setTitle("TelvoTia 客户端需要升级")
            .setMessage(msg)
            .setNegativeButton("继续使用") { d, _ -> d.dismiss() }
            .setCancelable(false)
        if (url != null) {
            b.setPositiveButton("立即升级") { d, _ ->
                d.dismiss()
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                finish()
            }
        }
        return b.show()
    }

    // ----- Auto mode: skip the UI entirely when credentials exist -----------------------

    /**
     * Silent re-login path.
     *
     * Order of operations:
     *   1. Load stored credentials → if missing, fall back to interactive.
     *   2. On IO thread, log in.
     *      - error set (or token blank) → if the server was unreachable and
     *        the last-known cache has a working package, show a brief
     *        "offline, using cache" toast and finish. Otherwise fall back
     *        to interactive mode.
     *   3. Login succeeded → [runPostLoginWorkflow], version-gate prompt,
     *      toast the result, finish (once the version-gate dialog, if shown, closes).
     */
    private fun startAutoLogin() {
        val telvotia = TelvoTia.sInstance
        if (telvotia == null) {
            finish(); return
        }

        val creds = telvotia.credentialStore.load()
        if (creds == null) {
            // No saved credentials → first-time flow.
            loadLoginUi()
            return
        }

        lifecycleScope.launch {
            val (email, password) = creds
            val response = withContext(Dispatchers.IO) {
                telvotia.api.login(email, password)
            }
            val hasToken = response.error.isNullOrBlank() && response.token.isNotBlank()
            if (hasToken) {
                val resp = withContext(Dispatchers.IO) {
                    runPostLoginWorkflow(response, email, password)
                }
                val gate = maybePromptVersionGate(response)
                Toast.makeText(
                    this@LoginActivity,
                    if (resp.ok) "TelvoTia 已登录" else resp.message,
                    Toast.LENGTH_SHORT,
                ).show()
                if (gate == null) finish() else gate.setOnDismissListener { finish() }
                return@launch
            }

            // Login failed. A cached subscription counts as working when at
            // least one package has nodeCount > 0 and a non-blank clash
            // subscription string.
            val cached = telvotia.cacheManager.load() ?: CachedData(
                name = "", email = "", packages = emptyList(), cachedAt = 0,
                minVersion = "", downloadUrl = "",
            )
            val hasWorkingSub = cached.packages.any {
                it.summary.nodeCount > 0 && it.subClash.isNotBlank()
            }

            if (!response.serverReachable && hasWorkingSub) {
                // Server unreachable: keep using the cached subscriptions.
                Toast.makeText(
                    this@LoginActivity,
                    "离线模式（使用缓存订阅）",
                    Toast.LENGTH_SHORT,
                ).show()
                finish()
                return@launch
            }
            // Otherwise show the interactive login flow.
            loadLoginUi()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE on the activity window — screenshots / screen-record /
        // recent-apps thumbnail all show black.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )

        val container = FrameLayout(this)

        webView = WebView(this).also(::configureWebView)
        // Fills the whole container.
        container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(container)

        // Route on intent extra.
        val mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_MANUAL
        if (mode == MODE_AUTO) {
            startAutoLogin()
        } else {
            loadLoginUi()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guard against a partially-initialized webView (the lateinit may
        // not have been assigned).
        try {
            webView.removeJavascriptInterface("V2MilkBridge")
            webView.stopLoading()
            webView.destroy()
        } catch (e: Throwable) {
            // Ignored.
        }
    }
}

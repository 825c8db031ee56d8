package com.telvotia.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.telvotia.android.stubs.AndroidKeyStoreStandIn
import com.telvotia.android.ui.JsBridge
import com.telvotia.android.ui.LoginActivity
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** For tests of the started app: the keystore stand-in is there, and each test stops its server. */
abstract class AppTest {
    val app: TelvoTia get() = TelvoTia.sInstance!!

    @Before
    fun registerKeyStore() = AndroidKeyStoreStandIn.register()

    @After
    fun stopServer() = app.localServer.stop()

    /** Runs the main looper until [done] holds, giving background work time to finish. */
    fun idleUntil(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Starts LoginActivity as Android does, in the given mode. */
    fun launch(mode: String = LoginActivity.MODE_MANUAL): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra(LoginActivity.EXTRA_MODE, mode)).setup().get()

    fun bridgeOf(activity: Activity) = shadowOf(webViewOf(activity)).getJavascriptInterface("V2MilkBridge") as JsBridge?

    /** Calls the bridge as login.html does; returns the script that the bridge sends back to the page. */
    fun page(activity: Activity, call: JsBridge.() -> Unit): String {
        val shadow = shadowOf(webViewOf(activity))
        val before = shadow.lastEvaluatedJavascript
        bridgeOf(activity)!!.call()
        idleUntil { shadow.lastEvaluatedJavascript !== before }
        return shadow.lastEvaluatedJavascript
    }

    fun startedIntents() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}

/** The WebView that LoginActivity puts into its content container. */
fun webViewOf(activity: Activity): WebView =
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/** Status code and body of a GET of [url]. */
fun httpGet(url: String): Pair<Int, String> {
    val conn = URL(url).openConnection() as HttpURLConnection
    val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
    return conn.responseCode to stream.bufferedReader().use { it.readText() }
}

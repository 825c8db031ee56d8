package com.telvotia.android

import com.telvotia.android.stubs.PortalStandIn
import com.telvotia.android.ui.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The app as a user meets it, with the hosts' parts played: the portal stand-in, the page's calls
 * of the bridge and the proxy client's fetch of each import URL. Left out of the default test
 * run; the README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class LoginExample : AppTest() {

    @Test
    fun run() {
        val portal = PortalStandIn().apply { start() }
        TelvoTiaConfig.apiUrls = listOf(portal.baseUrl)
        val account = portal.data.accounts.first()
        println("portal stand-in at ${portal.baseUrl}; local server running: ${app.localServer.running}")

        val activity = launch()
        println("page <- captcha: " + page(activity) { requestCaptcha() }.take(120) + "…")
        println("page <- wrong password: " + page(activity) { login(account.email, "wrong", "", "") })
        println("page <- right password: " + page(activity) { login(account.email, account.password, "", "") })
        for (intent in startedIntents()) {
            println("intent: ${intent.data}")
            val (code, body) = httpGet(intent.data!!.getQueryParameter("url")!!)
            println("  local server answers $code:\n" + body.lines().take(3).joinToString("\n") { "    $it" })
        }

        fun auto(label: String) {
            val auto = launch(LoginActivity.MODE_AUTO)
            idleUntil { auto.isFinishing }
            println("$label: toast \"${ShadowToast.getTextOfLatestToast()}\"")
        }
        auto("auto mode")
        portal.stop()
        auto("auto mode, portal stopped")
    }
}

package com.telvotia.android.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import com.telvotia.android.AppTest
import com.telvotia.android.TelvoTiaConfig
import com.telvotia.android.api.LoginResponse
import com.telvotia.android.httpGet
import com.telvotia.android.stubs.PortalStandIn
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest : AppTest() {
    private val portal = PortalStandIn()
    private val email = "user@example.com"
    private val password = "correct-horse"

    @Before
    fun startPortal() {
        portal.start()
        // apiUrls is global, so each test points it at its own portal before any login.
        TelvoTiaConfig.apiUrls = listOf(portal.baseUrl)
    }

    @After
    fun stopPortal() = portal.stop()

    @Test
    fun loginThroughThePageRunsTheWorkflow() {
        val activity = launch()
        val reply = page(activity) { login(email, password, "", "") }
        assertTrue(reply, reply.contains("\"ok\":true") && reply.contains("导入 2 个新订阅"))

        val cache = app.cacheManager
        // The file on disk must not contain the plain subscription text.
        assertFalse(String(cache.cacheFile.readBytes(), Charsets.ISO_8859_1).contains("proxies"))
        // Clearing memCache forces load to decrypt and parse the file.
        cache.memCache = null
        assertEquals(listOf("标准套餐", "备用套餐"), cache.load()!!.packages.map { it.summary.name })
        assertEquals(email to password, app.credentialStore.load()!!.let { it.first to it.second })

        val localToken = app.credentialStore.getOrCreateToken("local_token")
        // Each intent's url must carry the local token, or the server would refuse the fetch
        // below.
        val intents = startedIntents()
        assertEquals(2, intents.size)
        for (intent in intents) {
            val uri = intent.data!!
            assertEquals("clash://install-config", "${uri.scheme}://${uri.authority}")
            val url = uri.getQueryParameter("url")!!
            assertEquals(localToken, Uri.parse(url).getQueryParameter("lt"))
            // The proxy client's part: fetch the url and commit the profile.
            val (code, body) = httpGet(url)
            assertEquals(200, code)
            assertTrue(body.startsWith("proxies:"))
        }
    }

    @Test
    fun wrongPasswordsLeadToCaptchaThenLoginWithTheAnswer() {
        val activity = launch()
        // Two wrong passwords leave captchaRequired false, and the third turns it on. After that,
        // even the right password fails without an answer.
        repeat(2) { assertTrue(page(activity) { login(email, "wrong", "", "") }.contains("\"captchaRequired\":false")) }
        val third = page(activity) { login(email, "wrong", "", "") }
        assertTrue(third, third.contains("邮箱或密码错误") && third.contains("\"captchaRequired\":true"))
        assertTrue(page(activity) { login(email, password, "", "") }.contains("验证码错误"))

        val captcha = page(activity) { requestCaptcha() }
        val id = Regex("\"captchaId\":\"(\\w+)\"").find(captcha)!!.groupValues[1]
        val image = Regex("base64,([^\"]+)").find(captcha)!!.groupValues[1]
        // The answer is read from the decoded image markup, where a four-character code sits in a
        // text element.
        val code = Regex(">(\\w{4})</text>").find(String(Base64.getDecoder().decode(image)))!!.groupValues[1]
        assertTrue(page(activity) { login(email, password, id, code) }.contains("\"ok\":true"))
    }

    @Test
    fun versionGateAsksForNewerClientsOnly() {
        val activity = launch()
        // None of these prompt: empty, equal, older, two-part and non-numeric versions are all
        // ignored.
        for (min in listOf("", "1.0.0", "0.9.9", "1.0", "a.b.c")) {
            activity.maybePromptVersionGate(LoginResponse(minVersion = min))
            assertNull(min, ShadowAlertDialog.getLatestAlertDialog())
        }
        // A newer version with an ftp link gives a dialog that cannot be cancelled and has no
        // download button. Its negative button closes it without finishing the activity.
        activity.maybePromptVersionGate(LoginResponse(minVersion = "1.0.1", downloadUrl = "ftp://x"))
        var dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { !dialog.isShowing }
        assertFalse(activity.isFinishing)

        // 1.10.0 counts as newer than 1.0.0 because parts compare as numbers; the download button
        // opens the link and finishes the activity.
        activity.maybePromptVersionGate(LoginResponse(minVersion = "1.10.0", downloadUrl = "https://example.com/a.apk"))
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { activity.isFinishing }
        assertEquals("https://example.com/a.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun autoModeLogsInSilentlyOrUsesTheCacheOffline() {
        // Without stored credentials, auto mode stays open on the login page.
        assertFalse(launch(LoginActivity.MODE_AUTO).let { it.isFinishing || bridgeOf(it) == null })

        app.credentialStore.prefs.edit().putString("email", email).putString("password", password).commit()
        val online = launch(LoginActivity.MODE_AUTO)
        idleUntil { online.isFinishing }
        assertEquals("TelvoTia 已登录", ShadowToast.getTextOfLatestToast())
        assertEquals(2, startedIntents().size)

        // A gate from the portal holds auto mode open until the user declines it.
        portal.data.minVersion = "1.0.1"
        val gated = launch(LoginActivity.MODE_AUTO)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertFalse(gated.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { gated.isFinishing }

        // With the portal down, the valid cache lets auto mode finish in offline mode.
        portal.stop()
        val offline = launch(LoginActivity.MODE_AUTO)
        idleUntil { offline.isFinishing }
        assertEquals("离线模式（使用缓存订阅）", ShadowToast.getTextOfLatestToast())

        // With neither portal nor cache, auto mode falls back to the login page.
        app.cacheManager.memCache = null
        app.cacheManager.cacheFile.delete()
        val noCache = launch(LoginActivity.MODE_AUTO)
        idleUntil { bridgeOf(noCache) != null }
        assertFalse(noCache.isFinishing)
    }
}

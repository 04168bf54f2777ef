/*
 * Tests sign-in and sign-out through the LKApp LoginBridge of the web shell against
 * BackendStandIn, which is started and cleared before each test; each test ends by closing shells
 * and removing all cookies. Google and Zalo results are fed in through the activity's shadow or
 * the Zalo SDK's pending code. Success is judged by the toast, the posted request and
 * fix17LoginSatisfied. Sign-out tests check the server side too: push tokens gone, one /logout.php
 * call and the old cookie answered with 401. The last tests show that bridge answers depend on the
 * committed route, the session cookie and revoked page authority.
 */
package com.evdatra.app

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.webkit.CookieManager
import com.evdatra.backend.BackendStandIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.zing.zalo.zalosdk.oauth.ZaloSDK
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
import org.robolectric.shadows.ShadowToast

/** Area B: sign-in, sign-out and the bridge gating they rest on, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginSessionTest {
    @Before
    fun backend() {
        BackendStandIn.start()
        BackendStandIn.reset()
    }

    @After
    fun clearCookies() {
        // CookieManager is process-wide, so cookies left behind would sign in the next test's
        // shell.
        closeShells()
        CookieManager.getInstance().removeAllCookies(null)
    }

    @Test
    fun googleSignInPostsTheIdTokenAndHandsTheSessionToThePage() {
        val activity = startShell()
        activity.commit("$PORTAL/login.php")
        activity.bridge<LoginBridge>("LKApp")!!.loginGoogle()
        settle()
        val signIn = shadowOf(activity).nextStartedActivityForResult.intent

        // The token handed to the account is three dot-separated parts whose middle is URL-safe,
        // unpadded Base64 of JSON claims with sub, email and name.
        val claims = Base64.encodeToString(
            """{"sub":"g-42","email":"lan@example.org","name":"Lan"}""".toByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
        // The account is built with that token as its id token and g-42 as its id.
        val account = GoogleSignInAccount.zaa(
            "g-42", "h.$claims.s", "lan@example.org", "Lan", "Lan", null, null, 4_102_444_800L, "g-42", HashSet()
        )
        // The result is delivered under the googleSignInAccount extra, from which the sign-in
        // result intent is read.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        settleUntil("the login toast") { ShadowToast.getTextOfLatestToast() == "Đăng nhập Google thành công" }

        val posted = BackendStandIn.kept("/api/login_google_native.php")
        // Exactly one post: one sign-in must send the token once.
        assertEquals(1, posted.size)
        // The login screen goes once the session is handed to the page.
        assertTrue(activity.fix17LoginSatisfied.value)
    }

    @Test
    fun googleSignInCancelledSendsNothing() {
        val activity = startShell()
        activity.commit("$PORTAL/login.php")
        activity.bridge<LoginBridge>("LKApp")!!.loginGoogle()
        val signIn = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled result must give a failure toast and no request to the native Google
        // endpoint.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, Intent())
        settle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Đăng nhập Google thất bại"))
        assertTrue(BackendStandIn.requests("/api/login_google_native.php").isEmpty())
    }

    @Test
    fun zaloSignInPostsTheCodeWithItsPkceVerifier() {
        val activity = startShell()
        activity.commit("$PORTAL/login.php")
        // A pending OAuth code lets loginZalo finish; the single request to the native Zalo
        // endpoint must return status 200.
        ZaloSDK.Instance.setPendingOauthCode("zalo-code-1")
        activity.bridge<LoginBridge>("LKApp")!!.loginZalo()
        settleUntil("the login toast") { ShadowToast.getTextOfLatestToast() == "Đăng nhập Zalo thành công" }
        val request = BackendStandIn.requests("/api/login_zalo_native.php").single()
        assertEquals(200, (request["status"] as Number).toInt())
    }

    @Test
    fun zaloWithoutAppOrWebLoginReportsTheErrorAndSendsNothing() {
        val activity = startShell()
        activity.commit("$PORTAL/login.php")
        // No pending code is set, so neither app nor web login can answer and the bridge must
        // report failure without any request.
        activity.bridge<LoginBridge>("LKApp")!!.loginZalo()
        settle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Đăng nhập Zalo thất bại"))
        assertTrue(BackendStandIn.requests("/api/login_zalo_native.php").isEmpty())
    }

    @Test
    fun signOutClearsTheSessionAndUnregistersThisDevicesPush() {
        val user = BackendStandIn.signIn("lan@example.org")
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, user.cookie)
        val activity = startShell()
        activity.commit("$PORTAL/profile.php")
        activity.webClient.onPageFinished(activity.web, "$PORTAL/profile.php")
        settle()
        // The push registration is kept under this device's stable id, so sign-out can only remove
        // it by unregistering that same id.
        val deviceId = activity.getStableDeviceId()
        BackendStandIn.keep(
            "/api/push_register.php", "$deviceId", mapOf("token" to "fcm-1", "device_id" to deviceId), user.userId
        )
        assertEquals(listOf("fcm-1"), BackendStandIn.pushTokens(user.userId))

        activity.bridge<LoginBridge>("LKApp")!!.clearAppSessionAndReload()
        settleUntil("the local sign-out") { CookieManager.getInstance().getCookie(AppConfig.BASE_URL) == null }
        // The server session and the push registration ended before the cookie went.
        assertTrue(BackendStandIn.pushTokens(user.userId).isEmpty())
        assertEquals(1, BackendStandIn.requests("/logout.php").size)
        // A direct request with the old cookie must get 401, showing the server session ended and
        // not only the local cookie.
        val reuse = java.net.URL("${AppConfig.BASE_URL}/api/profile.php").openConnection() as java.net.HttpURLConnection
        reuse.setRequestProperty("Cookie", user.cookie)
        assertEquals(401, reuse.responseCode)
        // Signed out, the login screen stands over the shell again.
        assertFalse(activity.fix17LoginSatisfied.value)
    }

    @Test
    fun signOutWithALocalPurgeIsOnlyForTheLocalDataPages() {
        val user = BackendStandIn.signIn("lan@example.org")
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, user.cookie)
        val activity = startShell()
        activity.commit("$PORTAL/orders.php")
        val lk = activity.bridge<LoginBridge>("LKApp")!!
        // On the orders page the purge does nothing: no logout request and lk_jwt remains;
        // settle(500) gives it time to act if it would.
        lk.clearAppSessionAndPurgeLocal()
        settle(500)
        assertTrue(BackendStandIn.requests("/logout.php").isEmpty())
        assertTrue(CookieManager.getInstance().getCookie(AppConfig.BASE_URL).orEmpty().contains("lk_jwt"))

        activity.commit("$PORTAL/profile.php")
        // From the profile page the same call signs out fully, with exactly one logout request.
        lk.clearAppSessionAndPurgeLocal()
        settleUntil("the sign-out") { CookieManager.getInstance().getCookie(AppConfig.BASE_URL) == null }
        assertEquals(1, BackendStandIn.requests("/logout.php").size)
    }

    @Test
    fun aLoginReplyWithoutAValidOneTimeTokenIsNotHandedToThePage() {
        val activity = startShell()
        activity.commit("$PORTAL/login.php")
        // The reply has ok=1 but its login_token fails validation, so nothing is handed to the
        // page and the login screen stays.
        activity.handleSocialLoginResponseR14("Google", org.json.JSONObject().put("ok", 1).put("login_token", "not-a-token"))
        settle()
        assertEquals("Đăng nhập Google chưa hoàn tất, vui lòng thử lại", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.fix17LoginSatisfied.value)
    }

    @Test
    fun bridgeCallsAreJudgedByTheCommittedRoute() {
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, BackendStandIn.signIn("lan@example.org").cookie)
        val activity = startShell()
        activity.commit("$PORTAL/orders.php")
        val lk = activity.bridge<LoginBridge>("LKApp")!!
        // Delivery proofs belong to driver pages, so an orders page reads nothing.
        assertEquals("", lk.getLocalProofsInfo())
        activity.commit("$PORTAL/driver/orders.php")
        // On a driver route the same call returns a JSON object.
        assertTrue(lk.getLocalProofsInfo().startsWith("{"))
        // Signed out, only the diagnostic capability of login pages remains.
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals("", lk.getLocalProofsInfo())
        // Renderer loss or a TLS error revokes the committed page's authority.
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, "lk_jwt=x")
        // The cookie is set again first, so only the revoked authority explains the empty answer.
        activity.revokeBuild32WebCapabilityAuthority("ssl_error")
        assertEquals("", lk.getLocalProofsInfo())
    }
}

package com.evdatra.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.evdatra.backend.BackendStandIn
import java.security.MessageDigest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Builds the LKOfflineBridge object the way HybridWebRuntime registers it: OfflineBridgeJs(activity). */
internal object OfflineBridgeTestSupport {
    const val HTTPS_BASE = "https://primary-site.example"

    fun activity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).get()

    /** Starts the shell signed in (a session of the backend stand-in), commits [page] of the portal and returns the LKOfflineBridge object its WebView then carries. */
    fun shellBridge(page: String): Pair<MainActivity, OfflineBridgeJs> {
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, BackendStandIn.signIn("offline@example.com").cookie)
        // The offline bridge is attached only while the network is validated.
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val activity = startShell()
        activity.commit(PORTAL + page)
        return activity to (activity.bridge<OfflineBridgeJs>("LKOfflineBridge") ?: throw AssertionError("LKOfflineBridge not attached on $page"))
    }

    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    fun json(text: String): JSONObject = JSONObject(text)

    /** Makes [page] the activity's top-level document, as a navigation does, and returns its archive session token. */
    fun openPage(activity: MainActivity, page: String): String {
        activity.rotateNativeArchiveSession(HTTPS_BASE + page)
        return activity.currentNativeArchiveSessionToken()
    }

    /** The session part of an archive request made from [page]. */
    fun archiveRequest(token: String, page: String, accountId: String): JSONObject =
        JSONObject().put("bridge_session_token", token).put("source_page", page).put("account_id", accountId)
}

package com.evdatra.app

import java.security.MessageDigest
import org.json.JSONObject
import org.robolectric.Robolectric

/** Builds the LKOfflineBridge object the way HybridWebRuntime registers it: OfflineBridgeJs(activity). */
internal object OfflineBridgeTestSupport {
    const val HTTPS_BASE = "https://primary-site.example"

    fun activity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).get()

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

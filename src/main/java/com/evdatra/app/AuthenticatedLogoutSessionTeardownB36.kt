/*
 * Holds the logout teardown contract constants and three independent helpers. One check decides
 * whether a URL counts as the logout endpoint. One JavaScript snippet clears per-tab session state
 * in the page. One JSON snapshot describes the contract. The helpers share only these constants
 * and AppConfig.BASE_URL, and none calls another.
 */
package com.evdatra.app

import java.net.URI

import org.json.JSONObject

object AuthenticatedLogoutSessionTeardownB36 {
    const val CONTRACT_VERSION = "LK24H_AUTHENTICATED_LOGOUT_SESSION_TEARDOWN_CONTRACT_V1"
    const val RELEASE = "LK24H_APP_AUTHENTICATED_LOGOUT_SESSION_TEARDOWN_B36_R1_FIXED_R1"
    const val REQUEST_HEADER = "X-LK24H-App-Logout-Contract"
    const val REMOTE_CONNECT_TIMEOUT_MS = 3000
    const val REMOTE_READ_TIMEOUT_MS = 3000
    const val REMOTE_TOTAL_TIMEOUT_MS = 4000L
    const val COOKIE_CLEAR_TIMEOUT_MS = 1500L
    const val JS_TEARDOWN_TIMEOUT_MS = 900L

    fun isTrustedLogoutUrl(raw: String?): Boolean {
        val value = raw?.trim().orEmpty(); if (value.isBlank()) return false
        return runCatching { val uri = URI(value); uri.scheme.equals("https", true) && uri.userInfo == null && (uri.port == -1 || uri.port == 443) && uri.host.equals(URI(AppConfig.BASE_URL).host, true) && uri.path.trimEnd('/') == "/logout.php" }.getOrDefault(false)
    }

    /**
     * Each step runs in its own try, so one failure does not stop the others; localStorage and
     * IndexedDB are left untouched, and the returned flags are fixed literals rather than measured
     * results.
     */
    fun sessionTeardownScript(): String = """(function(){
  try { if (window.sessionStorage) window.sessionStorage.clear(); } catch(_e){}
  try { window.__LK24H_AUTH__ = null; window.__LK_AUTH__ = null; window.__LK_USER__ = null; } catch(_e2){}
  try { document.querySelectorAll('input[type=password],input[name*=token i],input[name*=secret i]').forEach(function(el){ el.value=''; }); } catch(_e3){}
  return JSON.stringify({ok:true,session_storage_cleared:true,local_storage_preserved:true,indexeddb_preserved:true});
})();"""

    /**
     * Every value is a literal or constant, so the snapshot reports the contract as declared and
     * never inspects runtime state.
     */
    fun snapshot(): JSONObject = JSONObject().put("contract_version", CONTRACT_VERSION).put("release", RELEASE)
        .put("server_session_invalidation_before_cookie_clear", true).put("push_unregister_before_cookie_clear", true)
        .put("cookie_clear_callback_awaited", true).put("session_storage_cleared", true)
        .put("local_storage_preserved", true).put("indexeddb_preserved", true)
        .put("native_archive_preserved", true).put("remote_total_timeout_ms", REMOTE_TOTAL_TIMEOUT_MS)
        .put("remote_logout_command_allowed", false).put("database_migration", false).put("business_mutation", false)
}

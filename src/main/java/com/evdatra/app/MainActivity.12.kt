package com.evdatra.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private var mainWebView: WebView? = null

    private var appVersionName: String = "7.5"

    /**
     * Repeat calls reuse the style element found by its id and classList.add ignores duplicates,
     * so running this on every page load does not stack styles. The tablet rules only apply once
     * the lk-app-tablet-safe class is set.
     */
    fun installWebViewVisualSafeMode() {
        // Boolean.toString gives "true" or "false", which is spliced in unquoted as a JS boolean
        // literal.
        val isTablet = isTabletDevice().toString()
        val js =
            "(function(){\n" +
            "  try{\n" +
            "    var de = document.documentElement;\n" +
            "    var bd = document.body;\n" +
            "    if (!de) return;\n" +
            "    de.classList.add('lk-app-android');\n" +
            "    if (bd) bd.classList.add('lk-app-android');\n" +
            "    if (" + isTablet + ") {\n" +
            "      de.classList.add('lk-app-tablet-safe');\n" +
            "      if (bd) bd.classList.add('lk-app-tablet-safe');\n" +
            "    }\n" +
            "    var targetHead = document.head || de;\n" +
            "    var styleId = 'lk-native-webview-safe-style';\n" +
            "    var st = document.getElementById(styleId);\n" +
            "    if (!st) {\n" +
            "      st = document.createElement('style');\n" +
            "      st.id = styleId;\n" +
            "      targetHead.appendChild(st);\n" +
            "    }\n" +
            "    st.textContent = '' +\n" +
            "      'html.lk-app-android, html.lk-app-android body{background:#f8fafc !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe, html.lk-app-tablet-safe body{background:#f8fafc !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe [hidden]{display:none !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe .app-download-modal[hidden], html.lk-app-tablet-safe #overlay[hidden], html.lk-app-tablet-safe .popup[aria-hidden=\"true\"]{display:none !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe .site-header::before, html.lk-app-tablet-safe .stores-wrap::before, html.lk-app-tablet-safe .stores-wrap::after, html.lk-app-tablet-safe .store-wrap::before, html.lk-app-tablet-safe .store-wrap::after{content:none !important; display:none !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe *, html.lk-app-tablet-safe *::before, html.lk-app-tablet-safe *::after{-webkit-backdrop-filter:none !important;backdrop-filter:none !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe .stores-search .search-box, html.lk-app-tablet-safe .btn.ghost, html.lk-app-tablet-safe .pager .btn, html.lk-app-tablet-safe .bottom-nav, html.lk-app-tablet-safe .app-download-float, html.lk-app-tablet-safe .app-download-sheet, html.lk-app-tablet-safe .popup-card{background:#ffffff !important;}\\n';\n" +
            "    de.style.backgroundColor = '#f8fafc';\n" +
            "    if (bd) {\n" +
            "      bd.style.backgroundColor = '#f8fafc';\n" +
            "      bd.style.opacity = '1';\n" +
            "      bd.style.filter = 'none';\n" +
            "    }\n" +
            "  }catch(_e){}\n" +
            "})();"
        // WebView must be driven from the UI thread, so this can be called from any thread,
        // including the JS bridge.
        runOnUiThread {
            // The native view is painted white while the page is forced to #f8fafc. Each call has
            // its own try, so a failure here still lets the script run.
            try { mainWebView?.setBackgroundColor(Color.WHITE) } catch (_: Exception) {}
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun shareLiveText(title: String?, text: String?, url: String?) {
        try {
            val parts = listOfNotNull(
                text?.trim()?.takeIf { it.isNotEmpty() },
                url?.trim()?.takeIf { it.isNotEmpty() }
            )
            val message = parts.joinToString("\n")
            // Text and URL are trimmed and empties dropped. A title alone never counts as content,
            // and with both present they are joined by a newline.
            if (message.isBlank()) {
                Toast.makeText(this, "Chưa có nội dung để chia sẻ", Toast.LENGTH_SHORT).show()
                return
            }
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title?.trim().orEmpty())
                putExtra(Intent.EXTRA_TEXT, message)
            }
            // A null or whitespace-only title falls back to the default chooser heading.
            startActivity(Intent.createChooser(intent, title?.trim()?.ifEmpty { "Chia sẻ live" } ?: "Chia sẻ live"))
        } catch (e: Exception) {
            Log.e("MainActivity", "shareLiveText error", e)
            Toast.makeText(this, "Không mở được chia sẻ", Toast.LENGTH_SHORT).show()
        }
    }

    fun copyLiveText(label: String?, value: String?) {
        val text = value?.trim().orEmpty()
        if (text.isBlank()) {
            Toast.makeText(this, "Chưa có dữ liệu để copy", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // A null label becomes "lk_text". The copied value is the trimmed text.
            clipboard.setPrimaryClip(ClipData.newPlainText(label ?: "lk_text", text))
            Toast.makeText(this, "Đã copy", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("MainActivity", "copyLiveText error", e)
            Toast.makeText(this, "Copy thất bại", Toast.LENGTH_SHORT).show()
        }
    }

    private fun clearSessionCookiesOnly() {
        try {
            val cm = CookieManager.getInstance()
            cm.removeSessionCookies(null)
            // removeAllCookies also drops persistent cookies, so after this call no cookie of any
            // kind is left. flush writes the emptied store to disk.
            cm.removeAllCookies(null)
            cm.flush()
        } catch (e: Exception) {
            Log.w("MainActivity", "clearSessionCookiesOnly error: ${e.message}")
        }
    }

    private fun clearSessionWebViewRuntimeOnly(target: WebView?) {
        try {
            // stopLoading has its own try so that a failure there does not skip clearing history
            // and form data.
            target?.stopLoading()
        } catch (_: Exception) {
        }
        try {
            target?.clearHistory()
            target?.clearFormData()
        } catch (_: Exception) {
        }
    }

    /**
     * deleteAllData removes web storage for every origin, and clearCache(true) also deletes disk
     * cache files. Nothing from earlier pages survives apart from the native app state.
     */
    private fun purgeAllDeviceLocalData(target: WebView?) {
        try {
            @Suppress("DEPRECATION")
            WebStorage.getInstance().deleteAllData()
        } catch (e: Exception) {
            Log.w("MainActivity", "WebStorage deleteAllData error: ${e.message}")
        }
        try {
            target?.clearCache(true)
            target?.clearFormData()
            target?.clearHistory()
        } catch (_: Exception) {
        }
    }

    /**
     * detail is null when the bridge method is missing, returns invalid JSON or throws. The event
     * still fires either way.
     */
    private fun dispatchDeviceRetentionChanged() {
        val js = "(function(){\n" +
            "  try {\n" +
            "    var detail = null;\n" +
            "    try {\n" +
            "      if (window.LKApp && typeof window.LKApp.getDeviceRetentionInfo === 'function') {\n" +
            "        detail = JSON.parse(window.LKApp.getDeviceRetentionInfo() || '{}');\n" +
            "      }\n" +
            "    } catch(_e) {}\n" +
            "    window.dispatchEvent(new CustomEvent('lk-device-retention-changed', { detail: detail }));\n" +
            "  } catch(_x) {}\n" +
            "})();"
        runOnUiThread {
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun injectAppEnvState() {
        // JSONObject.quote wraps each value in double quotes with escapes, so it lands in the
        // script as a JS string literal. A blank version name falls back to the same default as
        // the field.
        val version = JSONObject.quote(appVersionName.ifBlank { "7.5" })
        val pkg = JSONObject.quote(packageName)
        val deviceId = JSONObject.quote(getStableDeviceId())
        // This JSON is spliced in as a raw JS expression, not a string. If it is not valid JS, the
        // whole script fails to parse and the inner try cannot catch that. A valid non-object
        // value such as null falls back to { ok:false }.
        val retentionJson = getDeviceRetentionInfoJson()
        // The placeholders are filled by position: retention, package, version, then the device id
        // twice. Any literal percent sign added to this script must be written as %% or format
        // will throw.
        val js = String.format(
            "(function(){\n" +
            "  try{\n" +
            "    var retention = %s;\n" +
            "    if (!retention || typeof retention !== 'object') retention = { ok:false };\n" +
            "    window.__LK_APP_ENV__ = {\n" +
            "      app:true,\n" +
            "      packageName:%s,\n" +
            "      versionName:%s,\n" +
            "      platform:'android-webview',\n" +
            "      shorts:true,\n" +
            "      nativeLive:true,\n" +
            "      deviceId:%s,\n" +
            "      currentUserId:(retention && retention.current_user_id) || 0,\n" +
            "      deviceRetention:retention\n" +
            "    };\n" +
            "    window.LKAppDevice = {\n" +
            "      deviceId:%s,\n" +
            "      getRetentionInfo:function(){\n" +
            "        try{\n" +
            "          if (window.LKApp && typeof window.LKApp.getDeviceRetentionInfo === 'function') {\n" +
            "            return JSON.parse(window.LKApp.getDeviceRetentionInfo() || '{}');\n" +
            "          }\n" +
            "        }catch(_e){}\n" +
            "        return retention;\n" +
            "      },\n" +
            "      syncCurrentUser:function(userId){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.syncRetentionUserId === 'function') window.LKApp.syncRetentionUserId(String(userId == null ? '' : userId)); }catch(_e){}\n" +
            "      },\n" +
            "      rememberUrl:function(url){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.rememberUrl === 'function') window.LKApp.rememberUrl(String(url || location.href || '')); }catch(_e){}\n" +
            "      },\n" +
            "      getLastScopeUrl:function(scope){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.getLastScopeUrl === 'function') return String(window.LKApp.getLastScopeUrl(scope || '') || ''); }catch(_e){}\n" +
            "        return '';\n" +
            "      },\n" +
            "      restoreLastScope:function(scope){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.restoreLastScope === 'function') window.LKApp.restoreLastScope(scope || ''); }catch(_e){}\n" +
            "      },\n" +
            "      clearLastScope:function(scope){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearLastScopeUrl === 'function') window.LKApp.clearLastScopeUrl(scope || ''); }catch(_e){}\n" +
            "      },\n" +
            "      clearVault:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearDeviceLocalData === 'function') window.LKApp.clearDeviceLocalData('vault'); }catch(_e){}\n" +
            "      },\n" +
            "      clearAll:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearDeviceLocalData === 'function') window.LKApp.clearDeviceLocalData('all'); }catch(_e){}\n" +
            "      },\n" +
            "      clearDownloads:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearLocalDownloads === 'function') window.LKApp.clearLocalDownloads(); }catch(_e){}\n" +
            "      },\n" +
            "      clearLocalProofs:function(jobId){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearLocalProofs === 'function') window.LKApp.clearLocalProofs(jobId || ''); }catch(_e){}\n" +
            "      },\n" +
            "      getLocalDownloadsInfo:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.getLocalDownloadsInfo === 'function') return JSON.parse(window.LKApp.getLocalDownloadsInfo() || '{}'); }catch(_e){}\n" +
            "        return { ok:false };\n" +
            "      },\n" +
            "      getLocalProofsInfo:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.getLocalProofsInfo === 'function') return JSON.parse(window.LKApp.getLocalProofsInfo() || '{}'); }catch(_e){}\n" +
            "        return { ok:false };\n" +
            "      },\n" +
            "      saveDeliveryProofUrls:function(jobId, urlsJson){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.saveDeliveryProofUrls === 'function') window.LKApp.saveDeliveryProofUrls(String(jobId || ''), String(urlsJson || '[]')); }catch(_e){}\n" +
            "      },\n" +
            "      openLatestLocalDownload:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.openLatestLocalDownload === 'function') window.LKApp.openLatestLocalDownload(); }catch(_e){}\n" +
            "      },\n" +
            "      logoutKeepLocal:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearAppSessionAndReload === 'function') window.LKApp.clearAppSessionAndReload(); }catch(_e){}\n" +
            "      },\n" +
            "      logoutAndPurgeLocal:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearAppSessionAndPurgeLocal === 'function') window.LKApp.clearAppSessionAndPurgeLocal(); }catch(_e){}\n" +
            "      },\n" +
            "      openStorageSettings:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.openAppStorageSettings === 'function') window.LKApp.openAppStorageSettings(); }catch(_e){}\n" +
            "      }\n" +
            "    };\n" +
            "    try {\n" +
            "      document.documentElement.classList.add('lk-app-android');\n" +
            "      if (document.body) document.body.classList.add('lk-app-android');\n" +
            "    } catch(_cls) {}\n" +
            "    window.dispatchEvent(new CustomEvent('lk-app-env-ready',{detail:window.__LK_APP_ENV__}));\n" +
            "  }catch(e){}\n" +
            "})();",
            retentionJson,
            pkg,
            version,
            deviceId,
            deviceId
        )

        runOnUiThread {
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun installLogoutPreserveHook() {
        // The window flag makes a second injection into the same page a no-op. Listeners run in
        // the capture phase and stop propagation, so the page's own handlers never see a logout
        // click or submit. Only URLs with /logout.php followed by ?, # or the end of the string
        // match. Clicks and forms always keep local data; only performLogout(url, true) purges.
        // The fetch is sent without waiting, so the server logout and the native reset run side by
        // side.
        val js = """
            (function(){
              try {
                if (window.__LK_LOGOUT_PRESERVE_HOOK__) return;
                window.__LK_LOGOUT_PRESERVE_HOOK__ = true;
                function isLogoutUrl(url){
                  try { return /\/logout\.php(?:[?#]|$)/i.test(String(url || '')); } catch(_e){ return false; }
                }
                function doNativeLogout(url, purge){
                  try {
                    var target = String(url || '/logout.php');
                    try { fetch(target, { method:'GET', credentials:'include', cache:'no-store', redirect:'follow' }).catch(function(){}); } catch(_f) {}
                    if (window.LKAppDevice) {
                      if (purge && typeof window.LKAppDevice.logoutAndPurgeLocal === 'function') { window.LKAppDevice.logoutAndPurgeLocal(); return true; }
                      if (!purge && typeof window.LKAppDevice.logoutKeepLocal === 'function') { window.LKAppDevice.logoutKeepLocal(); return true; }
                    }
                  } catch(_e) {}
                  return false;
                }
                document.addEventListener('click', function(ev){
                  var el = ev.target && ev.target.closest ? ev.target.closest('a[href],button[data-logout-url],[data-logout-url]') : null;
                  if (!el) return;
                  var href = '';
                  try { href = el.getAttribute('data-logout-url') || el.getAttribute('href') || ''; } catch(_e) {}
                  if (!isLogoutUrl(href)) return;
                  ev.preventDefault();
                  ev.stopPropagation();
                  doNativeLogout(href, false);
                }, true);
                document.addEventListener('submit', function(ev){
                  var form = ev.target;
                  var action = '';
                  try { action = form && form.getAttribute ? (form.getAttribute('action') || form.action || '') : ''; } catch(_e) {}
                  if (!isLogoutUrl(action)) return;
                  ev.preventDefault();
                  ev.stopPropagation();
                  doNativeLogout(action, false);
                }, true);
                window.LKAppDevice = window.LKAppDevice || {};
                window.LKAppDevice.performLogout = function(url, purge){ return doNativeLogout(url || '/logout.php', !!purge); };
              } catch(_err) {}
            })();
        """.trimIndent()
        runOnUiThread {
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun installCurrentUserSyncHook() {
        // The vault config is checked first, then LK24H_DEVICE_DATA. A missing or non-numeric id
        // becomes 0, which is sent as the string '0'. Besides the listed events, sync is polled
        // every 1500 ms for 15 ticks, about 22.5 s after injection.
        val js = """
            (function(){
              try {
                if (window.__LK_RETENTION_USER_SYNC_HOOK__) return;
                window.__LK_RETENTION_USER_SYNC_HOOK__ = true;
                function detectUid(){
                  try {
                    if (window.__LK24H_DEVICE_VAULT_CFG__ && window.__LK24H_DEVICE_VAULT_CFG__.user_id) {
                      return parseInt(window.__LK24H_DEVICE_VAULT_CFG__.user_id || 0, 10) || 0;
                    }
                  } catch(_e) {}
                  try {
                    if (window.LK24H_DEVICE_DATA && typeof window.LK24H_DEVICE_DATA.userId === 'function') {
                      return parseInt(window.LK24H_DEVICE_DATA.userId() || 0, 10) || 0;
                    }
                  } catch(_e2) {}
                  return 0;
                }
                function sync(){
                  try {
                    var uid = detectUid();
                    if (window.LKApp && typeof window.LKApp.syncRetentionUserId === 'function') {
                      window.LKApp.syncRetentionUserId(uid > 0 ? String(uid) : '0');
                    }
                  } catch(_x) {}
                }
                sync();
                window.addEventListener('load', sync, true);
                window.addEventListener('lk-app-env-ready', sync, true);
                window.addEventListener('lk-device-retention-changed', sync, true);
                var tries = 0;
                var timer = setInterval(function(){
                  tries++;
                  sync();
                  if (tries >= 15) clearInterval(timer);
                }, 1500);
              } catch(_err) {}
            })();
        """.trimIndent()
        runOnUiThread {
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun installScopeCaptureHook() {
        // pushState and replaceState are wrapped. The URL is read 60 ms later so the new location
        // is in place. Clicks wait 120 ms so that navigation started by the page's own handlers is
        // caught. The window flag keeps the wrappers from nesting on re-injection.
        val js = """
            (function(){
              try {
                if (window.__LK_SCOPE_CAPTURE_HOOK__) return;
                window.__LK_SCOPE_CAPTURE_HOOK__ = true;
                function remember(url){
                  try {
                    var u = String(url || location.href || '');
                    if (window.LKApp && typeof window.LKApp.rememberUrl === 'function') {
                      window.LKApp.rememberUrl(u);
                    }
                  } catch(_e) {}
                }
                remember(location.href);
                var pushState = history.pushState;
                if (pushState) {
                  history.pushState = function(){
                    var r = pushState.apply(this, arguments);
                    setTimeout(function(){ remember(location.href); }, 60);
                    return r;
                  };
                }
                var replaceState = history.replaceState;
                if (replaceState) {
                  history.replaceState = function(){
                    var r = replaceState.apply(this, arguments);
                    setTimeout(function(){ remember(location.href); }, 60);
                    return r;
                  };
                }
                window.addEventListener('hashchange', function(){ remember(location.href); }, true);
                window.addEventListener('popstate', function(){ remember(location.href); }, true);
                document.addEventListener('click', function(){ setTimeout(function(){ remember(location.href); }, 120); }, true);
              } catch(_err) {}
            })();
        """.trimIndent()
        runOnUiThread {
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun clearSessionAndReload(purgeDeviceLocal: Boolean = false) {
        try {
            unregisterPushForCurrentDevice()
            CallRingtoneManager.stop()
            clearSessionCookiesOnly()
            // The user id is reset to 0 before the retention-changed event fires, so listeners
            // read the logged-out state.
            setCurrentRetentionUserId(0L)
            val target = mainWebView
            clearSessionWebViewRuntimeOnly(target)
            if (purgeDeviceLocal) {
                purgeAllDeviceLocalData(target)
            } else {
                // Without a purge, only the in-memory cache is cleared and disk cache files are
                // kept.
                try { target?.clearCache(false) } catch (_: Exception) {}
            }
            // The event is dispatched to the current page before the reload replaces it.
            dispatchDeviceRetentionChanged()
            if (target != null) {
                target.loadUrl("https://home.example/")
            } else {
                // No WebView to reload: restart the activity instead
                try {
                    val intent = Intent(this, MainActivity::class.java)
                    // With no WebView, a fresh MainActivity is started on top of cleared
                    // activities and this instance finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    Log.e("MainActivity", "clearSessionAndReload fallback restart error", e)
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "clearSessionAndReload error", e)
            // Any failure before the reload lands here. Steps already done, such as cleared
            // cookies, are not undone.
            Toast.makeText(this, "Không thể reset phiên đăng nhập", Toast.LENGTH_SHORT).show()
        }
    }

}

package com.evdatra.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private val TAG = "MainActivity"
    private var mainWebView: WebView? = null
    private var appUpdateManager: AppUpdateManager? = null
    private var appUpdateListener: InstallStateUpdatedListener? = null
    private var inAppUpdateStarted = false
    private var lastInAppUpdateCheckAtMs = 0L

    private fun buildDeviceRetentionInfoObject(): JSONObject {
        // If dataDir cannot be read, the app_webview paths stay null.
        val appDataDir = runCatching { java.io.File(applicationInfo.dataDir) }.getOrNull()
        val appWebViewDir = appDataDir?.let { java.io.File(it, "app_webview") }
        val appWebViewDefaultDir = appWebViewDir?.let { java.io.File(it, "Default") }
        val cacheBytes = safeDirSize(cacheDir)
        val filesBytes = safeDirSize(filesDir)
        val deviceUserId = getCurrentRetentionUserId()
        val downloadsDir = getDeviceLocalDownloadsDir(deviceUserId)
        val downloadsBytes = safeDirSize(downloadsDir)
        val downloadsFiles = countFilesRecursive(downloadsDir)
        val proofsDirNative = getDeviceLocalProofsUserDir(deviceUserId)
        val proofsBytes = safeDirSize(proofsDirNative)
        val proofsFiles = countFilesRecursive(proofsDirNative)
        val appWebViewBytes = safeDirSize(appWebViewDir)
        val appWebViewDefaultBytes = safeDirSize(appWebViewDefaultDir)
        return JSONObject().apply {
            put("ok", true)
            put("device_id", getStableDeviceId())
            put("current_user_id", deviceUserId)
            put("local_namespace", currentRetentionNamespace(deviceUserId))
            put("platform", "android-webview")
            put("local_first", true)
            put("indexeddb", true)
            // WebView supports service workers only from API 24.
            put("service_worker", android.os.Build.VERSION.SDK_INT >= 24)
            put("clear_on_logout", false)
            put("app_scoped_storage", true)
            put("logout_preserves_local", true)
            put("manual_delete_required", true)
            put("last_scope_urls", buildLastScopeUrlsObject())
            put(
                "usage",
                JSONObject().apply {
                    put("cache_bytes", cacheBytes)
                    put("files_bytes", filesBytes)
                    put("downloads_bytes", downloadsBytes)
                    put("downloads_files", downloadsFiles)
                    put("proofs_bytes", proofsBytes)
                    put("proofs_files", proofsFiles)
                    put("app_webview_bytes", appWebViewBytes)
                    put("app_webview_default_bytes", appWebViewDefaultBytes)
                    // app_webview_default_bytes is left out because its Default directory lies
                    // inside app_webview and is already counted in app_webview_bytes.
                    put("total_bytes", cacheBytes + filesBytes + downloadsBytes + proofsBytes + appWebViewBytes)
                }
            )
        }
    }

    fun getDeviceRetentionInfoJson(): String {
        // Any failure while gathering sizes or ids collapses to {"ok":false} instead of throwing
        // to the caller.
        return try {
            buildDeviceRetentionInfoObject().toString()
        } catch (_: Exception) {
            "{\"ok\":false}"
        }
    }

    private fun buildDeviceLocalClearJs(scope: String): String {
        // quote() yields a valid JS string literal, so the scope value cannot break out of the
        // generated call.
        val scopeJs = JSONObject.quote(scope)
        return """
            (function(scope){
              try {
                var tasks = [];
                var uid = 0;
                try { uid = parseInt((window.__LK24H_DEVICE_VAULT_CFG__ && window.__LK24H_DEVICE_VAULT_CFG__.user_id) || 0, 10) || 0; } catch(_e) {}
                function dropDb(name){
                  tasks.push(new Promise(function(resolve){
                    try {
                      var req = indexedDB.deleteDatabase(name);
                      req.onsuccess = function(){ resolve(true); };
                      req.onerror = function(){ resolve(false); };
                      req.onblocked = function(){ resolve(false); };
                    } catch(_x) { resolve(false); }
                  }));
                }
                if (scope === 'vault' || scope === 'all') {
                  try {
                    if (window.LK24HDeviceVault && typeof window.LK24HDeviceVault.clearUser === 'function' && uid > 0) {
                      tasks.push(Promise.resolve(window.LK24HDeviceVault.clearUser(uid)));
                    }
                  } catch(_a) {}
                  try {
                    if (window.caches && typeof caches.keys === 'function') {
                      tasks.push(caches.keys().then(function(keys){
                        return Promise.all((keys||[]).filter(function(k){
                          var s = String(k||'');
                          return /^lk24h-device-assets/i.test(s) || /^lk24h-cache/i.test(s);
                        }).map(function(k){ return caches.delete(k); }));
                      }));
                    }
                  } catch(_b) {}
                }
                if (scope === 'all') {
                  dropDb('lk24h_device_vault_v1');
                  dropDb('lk_mess_v4');
                  try { if (window.localStorage) localStorage.clear(); } catch(_c) {}
                  try { if (window.sessionStorage) sessionStorage.clear(); } catch(_d) {}
                  try {
                    if (window.caches && typeof caches.keys === 'function') {
                      tasks.push(caches.keys().then(function(keys){
                        return Promise.all((keys||[]).map(function(k){ return caches.delete(k); }));
                      }));
                    }
                  } catch(_e2) {}
                }
                return Promise.allSettled(tasks).then(function(){
                  return JSON.stringify({ ok:true, scope:scope, user_id:uid, task_count:tasks.length });
                });
              } catch (e) {
                return JSON.stringify({ ok:false, scope:scope, error:String((e && e.message) || e || '') });
              }
            })($scopeJs);
        """.trimIndent()
    }

    fun clearDeviceLocalData(scope: String?) {
        // A null or unrecognised scope falls back to "vault", the narrowest of the JS-backed
        // scopes.
        var safeScope = (scope ?: "vault").trim().lowercase()
        safeScope = when (safeScope) {
            "downloads", "download", "attachments", "files", "media" -> "downloads"
            "proofs", "proof", "delivery_proofs", "delivery_proof" -> "proofs"
            "all", "everything", "full", "device_all" -> "all"
            else -> "vault"
        }
        // Wiping all WebView origin storage happens only for "all"; the other scopes clear
        // selected files or keys.
        if (safeScope == "all") {
            try {
                WebStorage.getInstance().deleteAllData()
            } catch (err: Exception) {
                Log.w(TAG, "WebStorage deleteAllData error: ${err.message}")
            }
        }
        if (safeScope == "downloads" || safeScope == "all") {
            clearDirContents(getDeviceLocalDownloadsDir(getCurrentRetentionUserId()))
        }
        if (safeScope == "proofs" || safeScope == "all") {
            clearDirContents(getDeviceLocalProofsUserDir(getCurrentRetentionUserId()))
        }
        // The file deletions above run on the calling thread. WebView calls and the Toast need the
        // UI thread.
        runOnUiThread {
            val wv = mainWebView
            // clearCache(true) also removes disk cache files; clearCache(false) clears only the
            // in-memory cache. The "downloads" and "proofs" scopes leave the WebView cache alone.
            val finish = { message: String ->
                if (safeScope == "all") {
                    runCatching { wv?.clearCache(true) }
                    runCatching { wv?.clearFormData() }
                } else if (safeScope == "vault") {
                    runCatching { wv?.clearCache(false) }
                }
                dispatchDeviceRetentionChanged()
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
            // With no WebView the JS cleanup cannot run, so this reports with the "app" wording
            // after only the native steps.
            if (wv == null) {
                val fallbackMessage = when (safeScope) {
                    "all" -> "Đã xóa dữ liệu local trên app"
                    "downloads" -> "Đã xóa tệp local đã tải trên app"
                    else -> "Đã xóa bản lưu local của tài khoản trên app"
                }
                finish(fallbackMessage)
                return@runOnUiThread
            }
            try {
                // Downloads are plain files already removed above, so no script is needed.
                if (safeScope == "downloads") {
                    finish("Đã xóa tệp local đã tải trên thiết bị")
                    return@runOnUiThread
                }
                wv.evaluateJavascript(buildDeviceLocalClearJs(safeScope)) {
                    finish(
                        if (safeScope == "all") "Đã xóa dữ liệu local trên thiết bị"
                        else "Đã xóa bản lưu local của tài khoản trên thiết bị"
                    )
                }
            } catch (err: Exception) {
                Log.e(TAG, "clearDeviceLocalData error", err)
                val fallbackMessage = when (safeScope) {
                    "all" -> "Đã xóa dữ liệu local trên app"
                    "downloads" -> "Đã xóa tệp local đã tải trên app"
                    else -> "Đã xóa bản lưu local của tài khoản trên app"
                }
                finish(fallbackMessage)
            }
        }
    }

    /**
     * Opens this package's system details page. If no activity can handle it, a toast is shown
     * instead of crashing.
     */
    fun openAppStorageSettingsScreen() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (err: Exception) {
            Log.e(TAG, "openAppStorageSettingsScreen error", err)
            Toast.makeText(this, "Không mở được cài đặt ứng dụng", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        applySafeBottomToWeb()
        resumeInAppUpdates()
        // A WebView failure here must not abort the rest of onResume.
        runCatching {
            mainWebView?.onResume()
            mainWebView?.resumeTimers()
            if (isUnifiedLiveRoomUrl(mainWebView?.url)) {
                stabilizeUnifiedLiveInteraction()
            }
        }
        // Runs off the main thread so the preference sync cannot block resume.
        lifecycleScope.launch(Dispatchers.IO) {
            NotifyPrefsSync.syncIfNeeded(this@MainActivity)
        }
    }

    private fun initInAppUpdates() {
        // Repeat calls are no-ops once a manager exists.
        if (appUpdateManager != null) return
        try {
            val manager = AppUpdateManagerFactory.create(this)
            appUpdateManager = manager
            // Lets a FLEXIBLE download that finishes while the app is open raise the install
            // prompt.
            appUpdateListener = InstallStateUpdatedListener { state ->
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    promptCompleteUpdateIfDownloaded()
                }
            }
            appUpdateListener?.let { manager.registerListener(it) }
            Log.i("InAppUpdate", "init installer=${getInstallerPackageNameCompat()}")
            checkForUpdates(force = true)
        } catch (err: Exception) {
            Log.w("InAppUpdate", "initInAppUpdates error: ${err.message}")
        }
    }

    private fun getInstallerPackageNameCompat(): String {
        return try {
            // getInstallSourceInfo exists from API 30; earlier versions need the deprecated call.
            // Any failure reports "unknown", since the value is only logged.
            if (Build.VERSION.SDK_INT >= 30) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName ?: "unknown"
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName) ?: "unknown"
            }
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun checkForUpdates(force: Boolean = false) {
        val manager = appUpdateManager ?: return
        val now = SystemClock.elapsedRealtime()
        // Throttles checks to one per 15 s; elapsedRealtime is monotonic, so clock changes cannot
        // skip or stall it. force=true (first check after init) bypasses the window, and the
        // timestamp is still recorded.
        if (!force && now - lastInAppUpdateCheckAtMs < 15_000L) return
        lastInAppUpdateCheckAtMs = now

        manager.appUpdateInfo
            .addOnSuccessListener { info ->
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    promptCompleteUpdateIfDownloaded()
                    return@addOnSuccessListener
                }

                if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                    inAppUpdateStarted = false
                    return@addOnSuccessListener
                }

                // A null staleness counts as 0 days, so on its own it never makes an update high
                // priority.
                val staleness = info.clientVersionStalenessDays() ?: 0
                // A failure to read the priority is treated as 0, so only staleness can then mark
                // the update urgent.
                val priority = try {
                    info.updatePriority()
                } catch (_: Exception) {
                    0
                }
                // Either condition forces IMMEDIATE. For example, priority 2 with staleness 8 days
                // gives IMMEDIATE; priority 3 with staleness 6 gives FLEXIBLE.
                val highPriority = priority >= 4 || staleness >= 7

                val preferredType = if (highPriority) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
                // The fallback is always the other type, so an update still starts if Play allows
                // only one of the two.
                val fallbackType = if (preferredType == AppUpdateType.IMMEDIATE) AppUpdateType.FLEXIBLE else AppUpdateType.IMMEDIATE

                when {
                    info.isUpdateTypeAllowed(preferredType) -> startUpdateFlow(info, preferredType)
                    info.isUpdateTypeAllowed(fallbackType) -> startUpdateFlow(info, fallbackType)
                    else -> {
                        Log.w(
                            "InAppUpdate",
                            "Update available but no allowed type. priority=$priority staleness=$staleness installer=${getInstallerPackageNameCompat()}"
                        )
                    }
                }
            }
            .addOnFailureListener { err ->
                Log.w("InAppUpdate", "checkForUpdates failed: ${err.message}")
            }
    }

    private fun startUpdateFlow(info: AppUpdateInfo, updateType: Int) {
        val manager = appUpdateManager ?: return
        // Only one update flow may be in flight. The flag is cleared when the launch throws, or
        // when a later check finds no update available.
        if (inAppUpdateStarted) return
        inAppUpdateStarted = true
        try {
            Log.i("InAppUpdate", "startUpdateFlow type=$updateType installer=${getInstallerPackageNameCompat()}")
            // Uses the same request code as the resume path at 339.
            manager.startUpdateFlowForResult(info, updateType, this, 9010)
        } catch (err: Exception) {
            inAppUpdateStarted = false
            Log.w("InAppUpdate", "startUpdateFlow error: ${err.message}")
        }
    }

    private fun resumeInAppUpdates() {
        val manager = appUpdateManager ?: return
        manager.appUpdateInfo
            .addOnSuccessListener { info ->
                when {
                    info.installStatus() == InstallStatus.DOWNLOADED -> promptCompleteUpdateIfDownloaded()
                    // An IMMEDIATE flow that was already started is in progress; relaunch it on
                    // resume so the user returns to the update screen. The flag is set before the
                    // call so a concurrent check cannot start a second flow.
                    info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                        if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            try {
                                inAppUpdateStarted = true
                                manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, 9010)
                            } catch (_: Exception) {
                                inAppUpdateStarted = false
                            }
                        }
                    }
                    // Goes through the throttled path and only when no flow is running, so
                    // frequent resumes do not spam Play.
                    info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && !inAppUpdateStarted -> {
                        checkForUpdates(force = false)
                    }
                }
            }
            .addOnFailureListener { }
    }

}

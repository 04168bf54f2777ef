/*
 * Runs an archive export unattended by loading the server's device archive page in an off-screen
 * WebView and scripting its form. `run` wipes the caller's password array, builds a random token
 * and a bridge, creates the WebView on the main thread, and then waits, with a timeout, on a
 * single `CompletableDeferred` that gives the result. The WebView client completes that deferred
 * only with failure objects: for navigation off the archive page, main-frame load or HTTP errors,
 * and SSL errors. The bridge is handed the same deferred. On a trusted page load, two scripts are
 * injected in order: first the parity script with the token, then, 600 ms later, the automation
 * script. Teardown in `finally` always runs on the main thread, even after cancellation.
 */
package com.evdatra.app

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Base64
import android.view.ContextThemeWrapper
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.util.UUID

object DeviceArchiveAutomationRunnerR15 {
    /**
     * Returns the first JSON object that completes the deferred. If nothing completes it within
     * `RUN_TIMEOUT_MS`, `withTimeout` throws `TimeoutCancellationException` instead.
     */
    suspend fun run(
        context: Context,
        policy: JSONObject,
        targetUri: Uri,
        password: CharArray
    ): JSONObject {
        val appContext = context.applicationContext
        val ownerUserId = policy.optString("owner_user_id", "").trim()
        // This throws `IllegalArgumentException` before any WebView exists, so the `finally` block
        // has nothing to tear down on this path.
        require(ownerUserId.isNotBlank()) { "automation_owner_missing" }
        val passwordText = String(password)
        // The caller's array is zeroed right after it is copied into a String, so the caller
        // cannot reuse it after this call.
        password.fill('\u0000')
        // Two random UUIDs are joined into a 72-character token. The same token goes to both the
        // bridge and the parity script.
        val token = UUID.randomUUID().toString() + UUID.randomUUID().toString()
        // This is shared by the bridge and the WebView client, and only the first `complete` takes
        // effect. The client's `isCompleted` checks keep later events from overwriting an earlier
        // failure.
        val completion = CompletableDeferred<JSONObject>()
        val bridge = DeviceArchiveAutomationWebBridgeR15(
            appContext,
            ownerUserId,
            token,
            targetUri,
            policy,
            completion
        )
        // This stays null if `createWebView` throws, so every teardown call below uses `?.`.
        var webView: WebView? = null
        try {
            // WebView objects must be created and used on the main thread. `immediate` avoids a
            // redispatch when the caller is already on Main.
            webView = withContext(Dispatchers.Main.immediate) {
                createWebView(appContext, policy, passwordText, token, bridge, completion)
            }
            return withTimeout(DeviceArchiveAutomationContractR15.RUN_TIMEOUT_MS) { completion.await() }
        } finally {
            // Tear down the WebView on the main thread whether the run succeeded, failed or timed out
            val passwordWipe = passwordText.toCharArray()
            passwordWipe.fill('\u0000')
            // `NonCancellable` is needed because after a timeout the coroutine is cancelled, and a
            // plain `withContext` would throw at once and skip the teardown.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                // Teardown errors are swallowed so they cannot replace the returned result or the
                // timeout exception.
                runCatching {
                    webView?.stopLoading()
                    // Navigating to `about:blank` is allowed by the client and ignored by
                    // `onPageFinished`, so this step does not record another failure.
                    webView?.loadUrl("about:blank")
                    // The name must match the one registered in `createWebView`, so the blank page
                    // left behind cannot reach the bridge.
                    webView?.removeJavascriptInterface("LKOfflineBridge")
                    webView?.clearHistory()
                    webView?.removeAllViews()
                    webView?.destroy()
                }
            }
        }
    }

    /**
     * This only builds and starts loading the WebView. Results arrive later through `completion`,
     * and the caller owns destroying the view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    internal fun createWebView(
        context: Context,
        policy: JSONObject,
        password: String,
        token: String,
        bridge: DeviceArchiveAutomationWebBridgeR15,
        completion: CompletableDeferred<JSONObject>
    ): WebView {
        val themed = ContextThemeWrapper(context, R.style.Theme_Evdatra)
        val webView = WebView(themed)
        // `CookieManager` is a process-wide singleton, so accepting cookies affects every WebView
        // in the app. The third-party refusal applies to this view only.
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(webView, false)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            loadsImagesAutomatically = false
            mediaPlaybackRequiresUserGesture = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
            userAgentString = "${userAgentString.orEmpty()} LK24HArchiveAutomation/689.0-driver-native-presence-r1"
        }
        // The page script calls the bridge as `window.LKOfflineBridge`, so changing this name
        // breaks both the script and the teardown in `run`.
        webView.addJavascriptInterface(bridge, "LKOfflineBridge")
        webView.webViewClient = object : WebViewClient() {
            // This legacy overload has no main-frame flag. Any blocked navigation here therefore
            // fails the run, while only `about:blank` and trusted archive URLs are allowed to
            // load.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val value = url.orEmpty()
                if (value == "about:blank" || isTrustedArchiveUrl(value)) return false
                if (!completion.isCompleted) completion.complete(failure("AUTOMATION_AUTH_REQUIRED", "untrusted_main_frame_redirect"))
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val value = request?.url?.toString().orEmpty()
                if (value == "about:blank" || isTrustedArchiveUrl(value)) return false
                // Blocked subframe navigations are dropped silently. Only a main-frame redirect
                // away from the archive page ends the run.
                if (request?.isForMainFrame == true && !completion.isCompleted) {
                    completion.complete(failure("AUTOMATION_AUTH_REQUIRED", "untrusted_main_frame_redirect"))
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                val value = url.orEmpty()
                // A finished page that is neither trusted nor `about:blank` means the archive page
                // did not load as itself, so the run fails.
                if (!isTrustedArchiveUrl(value)) {
                    if (value != "about:blank" && !completion.isCompleted) {
                        completion.complete(failure("AUTOMATION_AUTH_REQUIRED", "device_archive_page_not_available"))
                    }
                    return
                }
                // The parity script is injected first so the page has the token and URL before the
                // automation script looks for `beginCanonicalArchiveR12Export` on the bridge.
                view?.evaluateJavascript(CanonicalArchiveWebParityR12.script(token, value), null)
                view?.postDelayed({
                    // The check is repeated inside the delayed task because a failure may arrive
                    // during the 600 ms wait.
                    if (!completion.isCompleted) view.evaluateJavascript(automationScript(policy, password), null)
                }, 600L)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Errors on images, scripts and other subresources are ignored. Only a failed main
                // document fails the run.
                if (request?.isForMainFrame == true && !completion.isCompleted) {
                    completion.complete(failure("AUTOMATION_WEBVIEW_LOAD_FAILED", error?.description?.toString().orEmpty()))
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // A missing response maps to 0, which is below 400, so it never fails the run. A
                // 503 on the main frame produces the code `AUTOMATION_HTTP_503`.
                val status = errorResponse?.statusCode ?: 0
                if (request?.isForMainFrame == true && status >= 400 && !completion.isCompleted) {
                    completion.complete(failure("AUTOMATION_HTTP_$status", "device_archive_http_error"))
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Cancelling refuses the certificate instead of proceeding. The run then ends with
                // an SSL failure.
                handler?.cancel()
                if (!completion.isCompleted) completion.complete(failure("AUTOMATION_SSL_FAILED", "device_archive_ssl_error"))
            }
        }
        // `trimEnd` keeps a trailing slash on `BASE_URL` from producing `//device_archive.php`.
        // The query string does not affect the trust check, which compares only the path.
        webView.loadUrl(AppConfig.BASE_URL.trimEnd('/') + "/device_archive.php?lk24h_automation_r15=1")
        return webView
    }

    internal fun isTrustedArchiveUrl(value: String): Boolean {
        return runCatching {
            val uri = Uri.parse(value)
            uri.scheme.equals("https", true) &&
                uri.host.equals(runCatching { Uri.parse(AppConfig.BASE_URL).host }.getOrNull(), true) &&
                (uri.port == -1 || uri.port == 443) &&
                uri.path == "/device_archive.php"
        }.getOrDefault(false)
    }

    internal fun automationScript(policy: JSONObject, password: String): String {
        // Policy and password are Base64-encoded and then quoted, so no character in them can end
        // the JavaScript string literal. The script decodes them with `atob` plus `TextDecoder`,
        // because `atob` alone would return UTF-8 bytes as Latin-1 characters.
        val policyBase64 = Base64.encodeToString(policy.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val passwordBase64 = Base64.encodeToString(password.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // `start` polls every 250 ms, up to 120 tries (about 30 s), for the archive center, the
        // backup button and the bridge export method. It then applies the policy, clicks backup,
        // and polls every 100 ms, up to 80 tries, for the password modal. After submitting, it
        // blanks the fields after 150 ms and checks `da11State` every 600 ms for an error. `fail`
        // reports through the bridge at most once.
        return """
            (function(){
              'use strict';
              var attempts = 0;
              var finished = false;
              function utf8(value){
                var bin = atob(value), bytes = new Uint8Array(bin.length);
                for (var i=0;i<bin.length;i++) bytes[i]=bin.charCodeAt(i);
                return new TextDecoder().decode(bytes);
              }
              var policy = JSON.parse(utf8(${JSONObject.quote(policyBase64)}));
              var password = utf8(${JSONObject.quote(passwordBase64)});
              function fail(message){
                if (finished) return; finished = true;
                try { window.LKOfflineBridge.reportDeviceArchiveAutomationFailureR15(String(message || 'automation_web_failed')); } catch (_) {}
                password = '';
              }
              function ymd(date){
                return date.getFullYear()+'-'+String(date.getMonth()+1).padStart(2,'0')+'-'+String(date.getDate()).padStart(2,'0');
              }
              function applyPolicy(){
                var groups = Object.create(null);
                (policy.groups || []).forEach(function(g){groups[String(g)]=true;});
                var ids = {transactions:'da11Transactions',messages:'da11Messages',contacts_calls:'da11ContactsCalls',user_content:'da11UserContent',store_business:'da11StoreBusiness',saved_settings:'da11SavedSettings'};
                Object.keys(ids).forEach(function(k){var el=document.getElementById(ids[k]);if(el){el.checked=!!groups[k];el.dispatchEvent(new Event('change',{bubbles:true}));}});
                var includeServer=document.getElementById('da11IncludeServer'); if(includeServer){includeServer.checked=policy.include_server_hydration!==false;includeServer.dispatchEvent(new Event('change',{bubbles:true}));}
                var includeAttachments=document.getElementById('da11IncludeAttachments'); if(includeAttachments){includeAttachments.checked=!!policy.include_attachments;includeAttachments.dispatchEvent(new Event('change',{bubbles:true}));}
                var archiveScope=policy.archive_scope&&typeof policy.archive_scope==='object'?policy.archive_scope:{};
                var mode=String(archiveScope.date_mode||'');
                var from=String(archiveScope.from||''), to=String(archiveScope.to||ymd(new Date()));
                if(mode==='range') {
                  if(!from||!to) { fail('automation_archive_date_scope_invalid'); return; }
                } else if(mode==='all') {
                  from=''; to='';
                } else {
                  mode=policy.range&&policy.range.mode||'incremental_snapshot'; from=''; to=ymd(new Date());
                  if(mode==='since_date') from=String(policy.range.since_date||policy.cadence.start_date||'');
                  else if(mode==='rolling_days') {var d=new Date();d.setDate(d.getDate()-Math.max(1,Number(policy.range.rolling_days||30))+1);from=ymd(d);}
                  else if(mode==='incremental_snapshot') {var last=String(policy.runtime_last_run_at||'');from=last?ymd(new Date(last)):String(policy.cadence.start_date||'');}
                }
                var ranged=!!from && mode!=='full_snapshot' && mode!=='all';
                var radio=document.querySelector('input[name="da11DateMode"][value="'+(ranged?'range':'all')+'"]'); if(radio){radio.checked=true;radio.dispatchEvent(new Event('change',{bubbles:true}));}
                var fromEl=document.getElementById('da11From'),toEl=document.getElementById('da11To');
                if(fromEl) fromEl.value=ranged?from:''; if(toEl) toEl.value=ranged?to:'';
                [fromEl,toEl].forEach(function(el){if(el)el.dispatchEvent(new Event('change',{bubbles:true}));});
                var center=window.LK24HDeviceArchiveCenterR34||window.LK24HDeviceArchiveCenterR11;
                if(!center||typeof center.setAutomationDetailSelection!=='function') { fail('automation_detail_scope_unavailable'); return; }
                center.setAutomationDetailSelection(policy.detail_selection||{mode:'all',keys:[]});
              }
              function monitor(){
                if(finished) return;
                var state=document.getElementById('da11State');
                if(state&&state.dataset&&state.dataset.state==='error'){
                  var text=document.getElementById('da11StatusText'); fail(text&&text.textContent||'automation_archive_failed'); return;
                }
                setTimeout(monitor,600);
              }
              function start(){
                attempts++;
                var btn=document.getElementById('da11BackupBtn');
                if(!window.LK24HDeviceArchiveCenterR11||!btn||typeof window.LKOfflineBridge.beginCanonicalArchiveR12Export!=='function'){
                  if(attempts<120){setTimeout(start,250);return;} fail('automation_archive_ui_not_ready');return;
                }
                try{
                  applyPolicy(); if(finished) return; btn.click();
                  var wait=0;
                  (function fill(){
                    wait++;
                    var p=document.getElementById('da11Password'),c=document.getElementById('da11PasswordConfirm'),a=document.getElementById('da11PasswordAck'),s=document.getElementById('da11PasswordSubmit');
                    if(!p||!c||!a||!s){if(wait<80){setTimeout(fill,100);return;}fail('automation_password_modal_not_ready');return;}
                    p.value=password;c.value=password;a.checked=true;
                    p.dispatchEvent(new Event('input',{bubbles:true}));c.dispatchEvent(new Event('input',{bubbles:true}));a.dispatchEvent(new Event('change',{bubbles:true}));
                    s.click();
                    setTimeout(function(){p.value='';c.value='';password='';},150);
                    monitor();
                  })();
                }catch(e){fail(e&&e.message||'automation_start_failed');}
              }
              start();
            })();
        """.trimIndent()
    }

    /**
     * The message is cut to 500 characters. Every failure has the shape `{ok:false, code, error}`.
     */
    internal fun failure(code: String, message: String): JSONObject {
        return JSONObject().put("ok", false).put("code", code).put("error", message.take(500))
    }
}

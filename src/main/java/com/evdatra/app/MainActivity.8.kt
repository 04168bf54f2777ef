package com.evdatra.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat

class MainActivity : ComponentActivity() {

    private var mainWebView: WebView? = null

/**
 * Always false.
 */
fun browserLiveSupportedInWebView(): Boolean = false



    fun setLiveKeepScreenOn(enabled: Boolean) {
        // Window flags and view properties are changed on the UI thread. runOnUiThread runs the
        // block immediately when already on it.
        runOnUiThread {
            try {
                if (enabled) {
                    // The window flag and the view's keepScreenOn are set together, and they are
                    // cleared together below.
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    mainWebView?.keepScreenOn = true
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    mainWebView?.keepScreenOn = false
                }
            } catch (_: Exception) {}
        }
    }

    private fun isShortsUrl(url: String?): Boolean {
        // This is a case-insensitive substring test over the full URL, so matches in the query
        // count too. The live checks below look only at the path.
        val u = (url ?: "").lowercase()
        return u.contains("/video.php")
            || u.contains("/shorts_creator.php")
            || (u.contains("/new.php") && u.contains("mode=shorts"))
    }

    private fun applyShortsMode(enabled: Boolean) {
        runOnUiThread {
            try {
                val decor = window.decorView
                // This replaces the whole systemUiVisibility value instead of OR-ing into it. The
                // layout flags let content draw behind the system bars without hiding them.
                // Turning shorts mode off leaves only LAYOUT_STABLE.
                decor.systemUiVisibility = if (enabled) {
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                } else {
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            } catch (_: Exception) {}
        }
    }

    private fun injectShortsNativeState() {
        val js = """
            (function(){
              try{
                window.__LK_SHORTS_NATIVE__ = {
                  app:true,
                  platform:'android-webview',
                  immersive:true,
                  fileChooser:'image-video-camera'
                };
                window.dispatchEvent(new CustomEvent('lk-shorts-native-ready',{detail:window.__LK_SHORTS_NATIVE__}));
              }catch(e){}
            })();
        """.trimIndent()
        runOnUiThread {
            try { mainWebView?.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }

    private fun maybePrepareShortsPage(url: String?) {
        val shorts = isShortsUrl(url)
        // Shorts mode is applied for every URL, so leaving a shorts page restores the normal
        // layout before the early return.
        applyShortsMode(shorts)
        if (!shorts) return
        injectShortsNativeState()
    }

    private fun isLiveStudioUrl(url: String?): Boolean {
        // A null URL is never a live page.
        val current = url ?: return false
        val uri = runCatching { Uri.parse(current) }.getOrNull()
        val path = (uri?.path ?: "").lowercase()
        return path.endsWith("/live_studio.php") || path.endsWith("/live/studio.php")
    }

    fun isUnifiedLiveRoomUrl(url: String?): Boolean {
        val current = url ?: return false
        val uri = runCatching { Uri.parse(current) }.getOrNull()
        val path = (uri?.path ?: "").lowercase()
        return path.endsWith("/live.php")
            || path.endsWith("/live_room.php")
            || path.endsWith("/live/room.php")
            || path.endsWith("/live/index.php")
            || path == "/live"
            || path == "/live/"
    }

    fun shouldOpenNativeLiveRoom(url: String?): Boolean {
        val current = url ?: return false
        val raw = current.trim()
        if (!isUnifiedLiveRoomUrl(raw)) return false
        // This is a substring match over the whole URL, query included. An opt-out with native=0
        // wins over either opt-in flag.
        if (raw.contains("native=0", ignoreCase = true)) return false
        return raw.contains("force_native_room=1", ignoreCase = true) ||
            raw.contains("native_room=1", ignoreCase = true)
    }

    fun openNativeLiveRoom(url: String): Boolean {
        return try {
            // Falls back to the raw URL when normalizeInAppUrl yields null.
            val safeUrl = normalizeInAppUrl(url) ?: url
            val uri = Uri.parse(safeUrl)
            val intent = Intent(this, NativeLiveRoomActivity::class.java).apply {
                putExtra("extra_room_url", safeUrl)
                putExtra(
                    "extra_live_id",
                    uri.getQueryParameter("live_id")?.toIntOrNull()
                        ?: uri.getQueryParameter("id")?.toIntOrNull()
                        ?: 0
                )
                putExtra(
                    "extra_store_id",
                    uri.getQueryParameter("store_id")?.toIntOrNull() ?: 0
                )
            }
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e("MainActivity", "openNativeLiveRoom error", e)
            // Returns false instead of throwing, so the caller can keep the page in the WebView.
            false
        }
    }

    fun requestLiveMediaPermissions(showPrompt: Boolean = true) {
        val needed = ArrayList<String>()
        if (!isCameraGranted()) needed.add(Manifest.permission.CAMERA)
        if (!isMicGranted()) needed.add(Manifest.permission.RECORD_AUDIO)
        // When both permissions are already granted, the page gets the native state at once. When
        // some are missing and showPrompt is false, nothing is requested and nothing is injected.
        if (needed.isEmpty()) {
            injectLiveNativeState()
            return
        }
        if (!showPrompt) return
        ActivityCompat.requestPermissions(
            this,
            needed.distinct().toTypedArray(),
            103
        )
    }

    fun injectLiveNativeState() {
        // These strings are spliced into the script as JavaScript boolean literals.
        val camera = if (isCameraGranted()) "true" else "false"
        val mic = if (isMicGranted()) "true" else "false"
        // browserLiveSupportedInWebView always returns false, so webrtc is always false here.
        val webrtc = if (browserLiveSupportedInWebView()) "true" else "false"
        val js = """
            (function(){
              try{
                window.__LK_LIVE_NATIVE__ = {
                  app:true,
                  camera:${camera},
                  mic:${mic},
                  webrtc:${webrtc},
                  browserPublish:false,
                  nativePublisher:true,
                  preferredPublisher:'native-rtmp',
                  platform:'android-webview',
                  appVersion:'7.7'
                };
                window.dispatchEvent(new CustomEvent('lk-live-native-ready',{detail:window.__LK_LIVE_NATIVE__}));
              }catch(e){}
            })();
        """.trimIndent()
        runOnUiThread {
            try { mainWebView?.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }

    private fun maybePrepareLiveStudioPage(url: String?) {
        val live = isLiveStudioUrl(url)
        // Keep-screen-on is likewise set or cleared on every navigation, not only on studio pages.
        setLiveKeepScreenOn(live)
        if (!live) return
        injectLiveNativeState()
        injectNativePublisherShortcut()
    }

    private fun syncLiveWebViewPresentation(url: String?) {
        // The WebView is captured before posting, so a null view skips all work.
        val webView = mainWebView ?: return
        val liveSurface = isLiveStudioUrl(url) || isUnifiedLiveRoomUrl(url)
        // The font scale is clamped before it is turned into a percentage. For example, 1.15 gives
        // 115 and 2.0 is capped to 130. Live pages ignore this and are pinned to 100.
        val systemScale = resources.configuration.fontScale.coerceIn(0.80f, 1.30f)
        val fallbackZoom = (systemScale * 100).toInt().coerceIn(80, 130)
        val targetZoom = if (liveSurface) 100 else fallbackZoom
        runOnUiThread {
            try {
                val settings = webView.settings ?: return@runOnUiThread
                // textZoom is written only when it differs, so repeated calls for the same page
                // leave it untouched.
                if (settings.textZoom != targetZoom) {
                    settings.textZoom = targetZoom
                }
                // Live pages skip the HTTP cache. clearCache(false) also drops the in-memory cache
                // but keeps disk files.
                settings.cacheMode = if (liveSurface) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
                if (liveSurface) {
                    try { webView.clearCache(false) } catch (_: Throwable) {}
                }
            } catch (_: Exception) {}
        }
    }

    private fun appendLiveRevision(url: String?): String {
        val raw = url?.trim().orEmpty()
        if (raw.isBlank()) return raw
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return raw
        val path = (uri.path ?: "").lowercase()
        // This list covers both room and studio paths. Only URLs that pass isUnifiedLiveRoomUrl
        // reach here from maybePrepareUnifiedLivePage.
        val isLive = path.endsWith("/live.php") ||
            path.endsWith("/live_room.php") ||
            path.endsWith("/live_studio.php") ||
            path.endsWith("/live/room.php") ||
            path.endsWith("/live/studio.php") ||
            path.endsWith("/live/index.php") ||
            path == "/live" ||
            path == "/live/"
        if (!isLive) return raw
        // An existing non-blank lk_live_rev leaves the URL unchanged. This is what stops the
        // reload in maybePrepareUnifiedLivePage from repeating.
        if (!uri.getQueryParameter("lk_live_rev").isNullOrBlank()) return raw
        // For example, ".../live.php?id=5" becomes ".../live.php?id=5&lk_live_rev=v25a".
        return uri.buildUpon().appendQueryParameter("lk_live_rev", "v25a").build().toString()
    }

    private fun maybePrepareUnifiedLivePage(url: String?) {
        if (!isUnifiedLiveRoomUrl(url)) return
        val revised = appendLiveRevision(url)
        // After a revision is appended the page reloads and this method runs again. That second
        // pass finds lk_live_rev already set, gets the same URL back and goes on to inject, so it
        // never reloads a second time.
        if (!revised.equals(url ?: "", ignoreCase = false)) {
            runOnUiThread {
                try { mainWebView?.loadUrl(revised) } catch (_: Throwable) {}
            }
            return
        }
        // The order is state first, then removal of the shell overlays, then the touch and focus
        // rescue.
        injectLiveNativeState()
        cleanupUnifiedLiveAppShell()
        stabilizeUnifiedLiveInteraction()
    }

    fun stabilizeUnifiedLiveInteraction() {
        val webView = mainWebView ?: return
        runOnUiThread {
            try {
                webView.isClickable = true
                webView.isFocusable = true
                webView.isFocusableInTouchMode = true
                webView.requestFocusFromTouch()
                webView.requestFocus()
                webView.resumeTimers()
                webView.onResume()
            } catch (_: Throwable) {}

            val rescueJs = """
                (function(){
                  try {
                    document.documentElement.classList.remove('is-ui-hidden');
                    if (document.body) {
                      document.body.classList.remove('is-ui-hidden');
                      document.body.classList.remove('is-app-loading');
                      document.body.style.pointerEvents = 'auto';
                      document.body.style.touchAction = 'manipulation';
                    }
                    var root = document.querySelector('.live-screen-body, .live-shell, .live-page, main');
                    if (root) {
                      root.style.pointerEvents = 'auto';
                      root.style.touchAction = 'manipulation';
                    }
                    var selectors = [
                      '#btnOpenSimpleMenu','#btnStartLiveFab','#btnOpenComposer','#btnReloadLive','#btnToggleMute',
                      '#liveSimpleMenuBackdrop','#liveSimpleMenu','.live-simple-menu__panel','.live-simple-menu__item',
                      '.live-icon-btn','.live-bottom-action','.live-product-pill','.live-cta','[data-live-simple-action]'
                    ];
                    selectors.forEach(function(sel){
                      document.querySelectorAll(sel).forEach(function(node){
                        node.style.pointerEvents = 'auto';
                        node.style.touchAction = 'manipulation';
                        node.removeAttribute('disabled');
                        node.removeAttribute('inert');
                        if (node.hidden && (node.id === 'liveSimpleMenu' || node.id === 'liveSimpleMenuBackdrop')) {
                          // keep hidden state, just make it interactive when opened.
                        }
                      });
                    });
                    var opener = document.getElementById('btnOpenSimpleMenu');
                    var menu = document.getElementById('liveSimpleMenu');
                    var backdrop = document.getElementById('liveSimpleMenuBackdrop');
                    if (opener && menu && !opener.__lkAppRescueBound) {
                      var openMenu = function(ev){
                        try { if (ev) { ev.preventDefault(); ev.stopPropagation(); } } catch(_e){}
                        menu.hidden = false;
                        menu.removeAttribute('hidden');
                        document.body && document.body.classList.remove('is-ui-hidden');
                        return false;
                      };
                      opener.addEventListener('touchend', openMenu, {passive:false});
                      opener.addEventListener('click', function(){
                        menu.hidden = false;
                        menu.removeAttribute('hidden');
                        document.body && document.body.classList.remove('is-ui-hidden');
                      }, true);
                      opener.__lkAppRescueBound = true;
                    }
                    if (backdrop && menu && !backdrop.__lkAppRescueBound) {
                      var closeMenu = function(ev){
                        try { if (ev) { ev.preventDefault(); ev.stopPropagation(); } } catch(_e){}
                        menu.hidden = true;
                        menu.setAttribute('hidden','hidden');
                        return false;
                      };
                      backdrop.addEventListener('touchend', closeMenu, {passive:false});
                      backdrop.addEventListener('click', closeMenu, true);
                      backdrop.__lkAppRescueBound = true;
                    }
                  } catch (e) {}
                })();
            """.trimIndent()

            // The rescue script runs once now and again at 250, 800 and 1600 ms so that nodes
            // rendered late also get fixed. The __lkAppRescueBound markers keep these repeated
            // runs from binding the menu listeners more than once.
            val delays = longArrayOf(0L, 250L, 800L, 1600L)
            for (delay in delays) {
                webView.postDelayed({
                    try {
                        webView.requestFocusFromTouch()
                        webView.requestFocus()
                        webView.evaluateJavascript(rescueJs, null)
                    } catch (_: Throwable) {}
                }, delay)
            }
        }
    }

    private fun cleanupUnifiedLiveAppShell() {
        val js = """
            (function(){
              try {
                var ids = ['lkLiveTopOverlay','lkLivePinnedBar','lkLiveAppRail','lkLiveStartSmartFab','lkLiveTapHint','lkLiveHeartLayer','lkLiveCommentFlow','lkLiveDealToast','lkLiveMiniCart'];
                ids.forEach(function(id){ var node = document.getElementById(id); if (node && node.parentNode) node.parentNode.removeChild(node); });
                var style = document.getElementById('lk-live-app-style');
                if (style && style.parentNode) style.parentNode.removeChild(style);
                document.documentElement.classList.remove('lk-live-app');
                if (document.body) document.body.classList.remove('lk-live-app');
                window.__LK_LIVE_APP_SHELL__ = {
                  app:true,
                  immersive:true,
                  nativeShare:true,
                  nativePublisher:true,
                  liveCart:true,
                  floatingComments:false,
                  smartCheckout:true,
                  shellInjected:false,
                  platform:'android-webview'
                };
                window.dispatchEvent(new CustomEvent('lk-live-app-shell-ready',{detail:window.__LK_LIVE_APP_SHELL__}));
              } catch (e) {}
            })();
        """.trimIndent()
        runOnUiThread {
            try { mainWebView?.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }

    private fun injectNativePublisherShortcut() {
        val js = """
            (function(){
              try {
                if (!window.LKLiveApp || !window.LKLiveApp.supportsNativePublisher || !window.LKLiveApp.supportsNativePublisher()) return;
                var nodes = Array.prototype.slice.call(document.querySelectorAll('button,a,.btn,[role="button"]'));
                nodes.forEach(function(el){
                  var txt = ((el.innerText || el.textContent || '') + ' ' + (el.id || '') + ' ' + (el.className || '')).toLowerCase();
                  if (txt.indexOf('phát bằng app') >= 0 || txt.indexOf('phat bang app') >= 0 || txt.indexOf('phát bằng web') >= 0 || txt.indexOf('phat bang web') >= 0 || txt.indexOf('native live') >= 0 || txt.indexOf('phát live native') >= 0) {
                    el.style.display = 'none';
                  }
                });
              } catch (e) {}
            })();
        """.trimIndent()
        runOnUiThread {
            try { mainWebView?.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }

}

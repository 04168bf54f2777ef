/*
 * Injects a JavaScript hook into the app's WebView when it shows the messaging or call pages of
 * the configured site. The script runs once per page. It stops if the native LKLocalComms bridge
 * is absent, marks the document when the bridge reports a ready bundle, and shows a note above the
 * toolbar. On the messages page it also sends the active thread's draft to the bridge.
 */
package com.evdatra.app

import android.net.Uri

internal object UserCommunicationsWebHookR617Fix20 {
    const val RELEASE = "YOREN_APP_COMMUNICATIONS_WEB_HOOK_R617_FIX20"
    /**
     * Compared exactly against the URL path, so a trailing slash or different case does not match.
     */
    private val paths = setOf("/mess.php", "/calls.php", "/call.php")
    /**
     * On the messages page a draft is saved 450 ms after typing stops and again on pagehide; a
     * thread id of 0 skips the save.
     */
    private val script = "(function(){'use strict';try{\n" +
        "  if(window.__YOREN_FIX20_COMMS_HOOK__)return; window.__YOREN_FIX20_COMMS_HOOK__=true;\n" +
        "  if(!window.LKLocalComms)return; var path=String(location.pathname||'');\n" +
        "  function p(raw){try{return JSON.parse(String(raw||''));}catch(e){return null;}}\n" +
        "  function note(text){var n=document.getElementById('yoren-fix20-local-note');if(!n){n=document.createElement('div');n.id='yoren-fix20-local-note';n.style.cssText='margin:8px 0;padding:7px 10px;border-radius:9px;background:rgba(59,130,246,.08);color:#334155;font:600 12px/1.35 system-ui';var a=document.querySelector('.mess-toolbar,.calls-toolbar,main')||document.body;a.insertBefore(n,a.firstChild);}n.textContent=text;}\n" +
        "  var st=p(window.LKLocalComms.statusJson()); if(st&&st.bundle_ready)document.documentElement.setAttribute('data-yoren-comms-local','ready');\n" +
        "  if(path==='/mess.php'){\n" +
        "    var input=document.getElementById('msgInput'); if(!input)return; var timer=null;\n" +
        "    function tid(){var el=document.querySelector('[data-thread-id].is-active,[data-thread-id][aria-current=\"true\"]');var x=el&&el.getAttribute('data-thread-id');if(!x&&window.MESS_STATE)x=window.MESS_STATE.activeThread;return parseInt(x||'0',10)||0;}\n" +
        "    function save(){var t=tid();if(!t)return;try{window.LKLocalComms.saveComposeDraft(JSON.stringify({thread_id:t,body:String(input.value||''),reply_to_id:0}));}catch(e){}}\n" +
        "    input.addEventListener('input',function(){clearTimeout(timer);timer=setTimeout(save,450);});\n" +
        "    window.addEventListener('pagehide',save); note('Tin nhắn và hội thoại đã có bản dữ liệu local · bản nháp được mã hóa trên thiết bị.');\n" +
        "  } else if(path==='/calls.php'||path==='/call.php'){ note('Danh bạ và lịch sử cuộc gọi đã có bản dữ liệu local trên thiết bị.'); }\n" +
        "}catch(e){}})();"

    // Injects the script only into same-origin HTTPS pages of the communications section.
    fun install(activity: MainActivity, rawUrl: String?) {
        val actual = runCatching { Uri.parse(rawUrl?.trim().orEmpty()) }.getOrNull() ?: return
        val base = runCatching { Uri.parse(AppConfig.BASE_URL) }.getOrNull() ?: return
        if (!actual.scheme.equals("https", true) || !actual.host.equals(base.host, true) || actual.userInfo != null) return
        if (((if (actual.port == -1) 443 else actual.port) != (if (base.port == -1) 443 else base.port))) return
        if (actual.path.orEmpty() !in paths) return
        // Does nothing if mainWebView is null, and the script's result is ignored.
        activity.mainWebView?.evaluateJavascript(script, null)
    }
}

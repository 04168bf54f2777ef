/*
 * Injects a JavaScript hook into the app's WebView on a fixed set of same-origin pages, so page
 * forms can read and write a local store through window.LKLocalCore. install first hands the URL
 * to two other hooks. It then checks scheme, host, port, user info and path against
 * AppConfig.BASE_URL and allowedPaths before it evaluates the script. The script shows local
 * profile, settings and draft state. It saves profile name edits and classified and property
 * drafts as local mutations, and otherwise leaves pages as served.
 */
package com.evdatra.app

import android.net.Uri

object UserLocalFirstWebHookR617Fix19 {
    const val RELEASE = "YOREN_APP_LOCAL_FIRST_WEB_HOOK_R617_FIX19"

    /**
     * These entries are compared with the exact Uri path, so a query string does not matter, but a
     * trailing slash or different letter case fails. The script holds its own copy of this list,
     * so both must have the same entries.
     */
    private val allowedPaths = setOf(
        "/profile.php", "/device_settings.php", "/raovat.php", "/BDS/create.php",
        "/BDS/edit.php", "/BDS/my_listings.php", "/BDS/appointments.php"
    )
    /**
     * The window flag makes the script run once per page, and it does nothing without the
     * LKLocalCore bridge or on an unlisted path. parse and call turn bad JSON or thrown errors
     * into null, and mutation keeps only replies with ok set. Profile submits are taken over in
     * the capture phase, and only when the name alone changed. Drafts restore the first returned
     * draft into empty fields of forms without a positive id. Autosave is debounced at 550 ms on
     * input and 220 ms on change for classifieds, and 600 ms and 240 ms for property drafts.
     * Listings and appointments pages only get the status attributes.
     */
    private val script = """
(function(){
  'use strict';
  try {
    if (window.__YOREN_FIX19_LOCAL_FIRST_HOOK__) return;
    window.__YOREN_FIX19_LOCAL_FIRST_HOOK__ = true;
    if (!window.LKLocalCore) return;
    var path = String(location.pathname || '');
    var allowed = {'/profile.php':1,'/device_settings.php':1,'/raovat.php':1,'/BDS/create.php':1,'/BDS/edit.php':1,'/BDS/my_listings.php':1,'/BDS/appointments.php':1};
    if (!allowed[path]) return;

    function parse(raw){ try { return JSON.parse(String(raw || '')); } catch(e){ return null; } }
    function call(method){ try { return parse(method()); } catch(e){ return null; } }
    function mutation(req){
      try {
        var out = parse(window.LKLocalCore.saveMutation(JSON.stringify(req || {})));
        return out && out.ok ? out : null;
      } catch(e) { return null; }
    }
    function setValue(el, value){
      if (!el || value === null || typeof value === 'undefined') return;
      var v = String(value);
      if (el.value !== v) {
        el.value = v;
        try { el.dispatchEvent(new Event('input', {bubbles:true})); } catch(e) {}
      }
    }
    function showLocalNote(anchor, text, good){
      if (!anchor || !anchor.parentNode) return;
      var id = 'yoren-fix19-local-note';
      var note = document.getElementById(id);
      if (!note) {
        note = document.createElement('div');
        note.id = id;
        note.setAttribute('role','status');
        note.style.cssText = 'margin:10px 0 0;padding:9px 11px;border-radius:10px;font:600 12px/1.35 system-ui,-apple-system,sans-serif;background:' + (good ? 'rgba(16,185,129,.10)' : 'rgba(100,116,139,.10)') + ';color:' + (good ? '#047857' : '#475569') + ';';
        anchor.parentNode.insertBefore(note, anchor.nextSibling);
      }
      note.textContent = text;
    }
    function statusNote(){
      var s = call(function(){ return window.LKLocalCore.statusJson(); });
      if (!s || !s.bundle_ready) return;
      document.documentElement.setAttribute('data-yoren-local-core','ready');
      document.documentElement.setAttribute('data-yoren-local-pending', String(s.pending_local_mutations || 0));
    }
    statusNote();

    function installProfile(){
      var form = document.querySelector('form input[name="action"][value="update_profile"]');
      form = form && form.closest ? form.closest('form') : null;
      if (!form) return;
      var nameEl = form.querySelector('input[name="name"]');
      var emailEl = form.querySelector('input[name="email"]');
      var phoneEl = form.querySelector('input[name="phone"]');
      var p = call(function(){ return window.LKLocalCore.profileJson(); });
      if (p && p.ok && p.payload && p.payload.profile) {
        var localName = p.payload.profile.name;
        if (p.source === 'LOCAL_OVERLAY' && nameEl && document.activeElement !== nameEl) {
          setValue(nameEl, localName || '');
          nameEl.defaultValue = String(localName || '');
          showLocalNote(form, 'Hồ sơ hiển thị đang dùng bản local trên thiết bị.', true);
        }
      }
      if (form.__yorenFix19Bound) return;
      form.__yorenFix19Bound = true;
      form.addEventListener('submit', function(ev){
        try {
          var emailChanged = !!emailEl && emailEl.value !== emailEl.defaultValue;
          var phoneChanged = !!phoneEl && phoneEl.value !== phoneEl.defaultValue;
          var nameChanged = !!nameEl && nameEl.value !== nameEl.defaultValue;
          // Email/phone are SERVER_ONLY in FIX19. Preserve the original server form for those cases.
          if (emailChanged || phoneChanged || !nameChanged) return;
          ev.preventDefault();
          var out = mutation({domain:'profile',operation:'update_display_profile',entity_id:'self',payload:{name:String(nameEl.value || '').trim()}});
          if (!out) { showLocalNote(form, 'Không thể lưu thay đổi local. Dữ liệu trên hệ thống chưa bị thay đổi.', false); return; }
          nameEl.defaultValue = nameEl.value;
          showLocalNote(form, 'Đã lưu trên thiết bị · chờ đồng bộ với hệ thống.', true);
        } catch(e) {}
      }, true);
    }

    function collectRaovat(form){
      function q(sel){ var e=form.querySelector(sel); return e ? e.value : ''; }
      var trade=form.querySelector('input[name="trade_type"]:checked');
      return {
        id:q('input[name="id"]'), title:q('[name="title"]'), description:q('[name="description"]'),
        trade_type:trade ? trade.value : 'sell', price:q('[name="price"]'), address_text:q('[name="address_text"]'),
        phone:q('[name="phone"]'), lat:q('[name="lat"]'), lng:q('[name="lng"]')
      };
    }
    function restoreRaovat(form){
      var r=call(function(){ return window.LKLocalCore.userContentJson('classified',20); });
      if (!r || !r.drafts || !r.drafts.length) return;
      var p=r.drafts[0] && r.drafts[0].payload; if (!p) return;
      var id=form.querySelector('input[name="id"]'); if (id && Number(id.value || 0)>0) return;
      Object.keys(p).forEach(function(k){
        if (k === 'trade_type') { var radio=form.querySelector('input[name="trade_type"][value="'+String(p[k]).replace(/"/g,'')+'"]'); if(radio) radio.checked=true; return; }
        var e=form.querySelector('[name="'+k+'"]'); if(e && !e.value) setValue(e,p[k]);
      });
      showLocalNote(form, 'Đã khôi phục bản nháp mã hóa trên thiết bị.', true);
    }
    function installRaovat(){
      var form=document.getElementById('rv-form'); if(!form) return;
      restoreRaovat(form);
      if(form.__yorenFix19DraftBound) return; form.__yorenFix19DraftBound=true;
      var timer=null;
      function save(){
        var p=collectRaovat(form); if(!(p.title||p.description||p.address_text||p.phone)) return;
        mutation({domain:'user_content',operation:'classified_draft',entity_id:String(p.id||'new'),payload:p});
      }
      function soon(ms){ clearTimeout(timer); timer=setTimeout(save,ms); }
      form.addEventListener('input',function(){soon(550);});
      form.addEventListener('change',function(){soon(220);});
    }

    var bdsFields=['id','listing_type','property_type','title','description','price','area_m2','province','district','ward','address_text','lat','lng','location_precision','location_public','contact_name','contact_phone'];
    function collectBds(form){ var out={}; bdsFields.forEach(function(k){var e=form.querySelector('[name="'+k+'"]'); if(e) out[k]=e.value;}); return out; }
    function installBdsDraft(){
      var form=document.querySelector('[data-bds-ai-review-form], form[action*="/BDS/api/listings_"]'); if(!form) return;
      var r=call(function(){return window.LKLocalCore.userContentJson('bds_listing',20);});
      var draft=r&&r.drafts&&r.drafts.length?r.drafts[0].payload:null;
      var existingId=form.querySelector('[name="id"]');
      if(draft && !(existingId && Number(existingId.value||0)>0)) {
        bdsFields.forEach(function(k){var e=form.querySelector('[name="'+k+'"]'); if(e&&!e.value&&typeof draft[k]!=='undefined') setValue(e,draft[k]);});
        showLocalNote(form,'Đã khôi phục bản nháp BĐS mã hóa trên thiết bị.',true);
      }
      if(form.__yorenFix19DraftBound)return; form.__yorenFix19DraftBound=true;
      var timer=null;
      function save(){var p=collectBds(form);if(!(p.title||p.description||p.address_text))return;mutation({domain:'user_content',operation:'bds_listing_draft',entity_id:String(p.id||'new'),payload:p});}
      function soon(ms){clearTimeout(timer);timer=setTimeout(save,ms);}
      form.addEventListener('input',function(){soon(600);});form.addEventListener('change',function(){soon(240);});
    }

    function installSettings(){
      var root=document.getElementById('yorenDeviceForm') || document.querySelector('main') || document.body;
      if(!root)return;
      var s=call(function(){return window.LKLocalCore.settingsJson();});
      if(s && s.ok && s.overlay_state) showLocalNote(root,'Cài đặt local đã được lưu · chờ đồng bộ với hệ thống.',true);
    }

    if(path==='/profile.php') installProfile();
    else if(path==='/raovat.php') installRaovat();
    else if(path==='/BDS/create.php'||path==='/BDS/edit.php') installBdsDraft();
    else if(path==='/device_settings.php') installSettings();
  } catch(e) {}
})();
    """.trimIndent()

    /**
     * Called with the URL the WebView is showing. Each failed check returns silently, so a blank,
     * unparsable or foreign URL gets no injection.
     */
    fun install(activity: MainActivity, rawUrl: String?) {
        // Both hooks receive the raw URL before any check here, so they run even when this hook
        // returns early.
        UserCommunicationsWebHookR617Fix20.install(activity, rawUrl)
        UserTransactionsWebHookR617Fix22.install(activity, rawUrl)
        val target = rawUrl?.trim().orEmpty()
        if (target.isBlank()) return
        // A parse failure of either the page URL or BASE_URL ends install without injecting.
        val parsed = runCatching { Uri.parse(target) }.getOrNull() ?: return
        val base = runCatching { Uri.parse(AppConfig.BASE_URL) }.getOrNull() ?: return
        // Only inject into allow-listed https pages of the app's own origin.
        if (!parsed.scheme.equals("https", ignoreCase = true) || !base.scheme.equals("https", ignoreCase = true)) return
        if (!parsed.host.equals(base.host, ignoreCase = true)) return
        // A missing port reads as -1 and counts as 443. So a URL without a port matches a base
        // naming port 443, but not a base on port 8443.
        if ((if (parsed.port == -1) 443 else parsed.port) != (if (base.port == -1) 443 else base.port)) return
        // Any user info in the URL rejects it, even when the host and path match.
        if (parsed.userInfo != null || parsed.path.orEmpty() !in allowedPaths) return
        // Nothing runs when mainWebView is null, and no callback is given because the script's
        // result is not used.
        activity.mainWebView?.evaluateJavascript(script, null)
    }
}

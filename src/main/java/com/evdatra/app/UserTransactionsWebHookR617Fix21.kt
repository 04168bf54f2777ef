/*
 * Injects a script into the main WebView when an order or booking page loads from the configured
 * base origin. install checks the URL against the base address and a fixed set of paths, and
 * evaluates the script only when both match. The script reads JSON from the page's
 * LKLocalTransactions object and publishes local orders and trips as window globals and events. On
 * booking pages it also restores and autosaves a draft.
 */
package com.evdatra.app

import android.net.Uri

/** YOREN_APP_TRANSACTIONS_WEB_HOOK_R617_FIX21 */
object UserTransactionsWebHookR617Fix21 {
    const val RELEASE = "YOREN_APP_TRANSACTIONS_WEB_HOOK_R617_FIX21"
    /**
     * Compared with Uri.path exactly, so a query string is ignored, but a trailing slash or a
     * different letter case fails to match.
     */
    private val paths = setOf(
        "/orders.php", "/driver/orders.php", "/my_orders.php", "/order_history.php",
        "/store_orders.php", "/order_success.php", "/booking.php", "/driver/booking.php",
    )

    fun install(activity: MainActivity, rawUrl: String?) {
        // A null or blank URL parses to an empty Uri with a null scheme, which the scheme check
        // below rejects.
        val actual = runCatching { Uri.parse(rawUrl?.trim().orEmpty()) }.getOrNull() ?: return
        val base = runCatching { Uri.parse(AppConfig.BASE_URL) }.getOrNull() ?: return
        val sameOrigin = actual.scheme.equals("https", true) &&
            base.scheme.equals("https", true) &&
            actual.host.equals(base.host, true) &&
            actual.userInfo == null &&
            (if (actual.port == -1) 443 else actual.port) == (if (base.port == -1) 443 else base.port)
        if (!sameOrigin || actual.path.orEmpty() !in paths) return
        // Nothing runs without a WebView. Running it twice on one page does no harm, because the
        // script sets a window flag on its first run.
        activity.mainWebView?.evaluateJavascript(script, null)
    }

    /**
     * The script exits if its flag is set or LKLocalTransactions is missing, and it swallows every
     * error. On order paths it loads up to 300 orders and 200 trips, keeps each ok result on
     * window and dispatches a yoren:fix21 event; it adds a note only if orders exist. On booking
     * paths it applies a saved draft through LKBooking.applyAIPreview when all four coordinates
     * are non-blank, and otherwise shows a fallback note. An edit saves the draft after 650 ms of
     * input or 250 ms after a change, and each new edit restarts the timer. pagehide saves at
     * once.
     */
    private val script = """(function(){'use strict';try{
  if(window.__YOREN_FIX21_TRANSACTIONS_HOOK__)return; window.__YOREN_FIX21_TRANSACTIONS_HOOK__=true;
  if(!window.LKLocalTransactions)return; var path=String(location.pathname||'');
  function p(raw){try{return JSON.parse(String(raw||''));}catch(e){return null;}}
  function emit(name,detail){try{window.dispatchEvent(new CustomEvent(name,{detail:detail||{}}));}catch(e){}}
  function note(text){
    var n=document.getElementById('yoren-fix21-local-note');
    if(!n){n=document.createElement('div');n.id='yoren-fix21-local-note';n.setAttribute('role','status');n.style.cssText='margin:8px 0;padding:7px 10px;border-radius:9px;background:rgba(16,185,129,.08);color:#475569;font:600 12px/1.35 system-ui,-apple-system,sans-serif';var a=document.querySelector('.booking-card,.orders-toolbar,main')||document.body;if(a&&a.parentNode){if(a===document.body)a.insertBefore(n,a.firstChild);else a.parentNode.insertBefore(n,a.nextSibling);}}
    if(n)n.textContent=text;
  }
  var st=p(window.LKLocalTransactions.statusJson());
  if(st&&st.bundle_ready){document.documentElement.setAttribute('data-yoren-transactions-local','ready');document.documentElement.setAttribute('data-yoren-transactions-pending',String(st.pending_local_mutations||0));}
  var orderPaths={'/orders.php':1,'/driver/orders.php':1,'/my_orders.php':1,'/order_history.php':1,'/store_orders.php':1,'/order_success.php':1};
  if(orderPaths[path]){
    var o=p(window.LKLocalTransactions.ordersJson(300));
    if(o&&o.ok){window.__YOREN_FIX21_LOCAL_ORDERS__=o;emit('yoren:fix21:local-orders',o);if(o.records&&o.records.length)note('Đơn hàng đã có bản local chỉ đọc trên thiết bị · trạng thái cuối vẫn do máy chủ xác nhận.');}
    var t=p(window.LKLocalTransactions.tripsJson(200)); if(t&&t.ok){window.__YOREN_FIX21_LOCAL_TRIPS__=t;emit('yoren:fix21:local-trips',t);}
    return;
  }
  if(path==='/booking.php'||path==='/driver/booking.php'){
    var trips=p(window.LKLocalTransactions.tripsJson(200));if(trips&&trips.ok){window.__YOREN_FIX21_LOCAL_TRIPS__=trips;emit('yoren:fix21:local-trips',trips);}
    var d=p(window.LKLocalTransactions.bookingDraftJson());var draft=d&&d.ok?d.draft:null;
    if(draft&&draft.pickup_lat!=null&&String(draft.pickup_lat).trim()!==''&&draft.pickup_lng!=null&&String(draft.pickup_lng).trim()!==''&&draft.drop_lat!=null&&String(draft.drop_lat).trim()!==''&&draft.drop_lng!=null&&String(draft.drop_lng).trim()!==''&&window.LKBooking&&typeof window.LKBooking.applyAIPreview==='function'){
      var applied=window.LKBooking.applyAIPreview({pickup:{text:String(draft.pickup_text||''),lat:Number(draft.pickup_lat),lng:Number(draft.pickup_lng)},drop:{text:String(draft.drop_text||''),lat:Number(draft.drop_lat),lng:Number(draft.drop_lng)},service_mode:String(draft.service_mode||''),vehicle_type_id:parseInt(draft.vehicle_type||'0',10)||0});
      if(applied)note('Đã khôi phục bản nháp đặt xe từ Local Data Core · gửi yêu cầu vẫn cần máy chủ xác nhận.');
    } else { note('Đặt xe có Local Data Core dự phòng · gửi yêu cầu và nhận tài xế vẫn do máy chủ xác nhận.'); }
    var ids=['pickupText','pickupLat','pickupLng','dropText','dropLat','dropLng','dropText2','dropLat2','dropLng2','dropText3','dropLat3','dropLng3','serviceMode','vehicleType','note'];
    var timer=null;
    function val(id){var e=document.getElementById(id);return e?String(e.value||''):'';}
    function save(){try{window.LKLocalTransactions.saveBookingDraft(JSON.stringify({pickup_text:val('pickupText'),pickup_lat:val('pickupLat'),pickup_lng:val('pickupLng'),drop_text:val('dropText'),drop_lat:val('dropLat'),drop_lng:val('dropLng'),drop_text_2:val('dropText2'),drop_lat_2:val('dropLat2'),drop_lng_2:val('dropLng2'),drop_text_3:val('dropText3'),drop_lat_3:val('dropLat3'),drop_lng_3:val('dropLng3'),service_mode:val('serviceMode'),vehicle_type:val('vehicleType'),note:val('note')}));}catch(e){}}
    function soon(ms){clearTimeout(timer);timer=setTimeout(save,ms);}
    ids.forEach(function(id){var e=document.getElementById(id);if(!e)return;e.addEventListener('input',function(){soon(650);});e.addEventListener('change',function(){soon(250);});});
    window.addEventListener('pagehide',save);
  }
}catch(e){}})();""".trimIndent()
}

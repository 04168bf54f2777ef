/*
 * Injects a JavaScript bundle into the activity's main WebView when it shows one of a fixed set of
 * pages on the configured HTTPS origin, so those pages can reach a native bridge object,
 * LKLocalTransactions. install is the only entry point: it parses the URL, checks scheme, host,
 * port and user info against AppConfig.BASE_URL, checks the path against the allow-list and then
 * evaluates the script string. The script branches on location.pathname. The POS page gains
 * offline cash checkout and click interception, order pages list locally stored POS orders, and
 * booking pages restore and autosave a trip draft. A window flag turns every later run on the same
 * document into a no-op.
 */
package com.evdatra.app

import android.net.Uri

/**
 * Holds no mutable Kotlin state, only the constant, the path set and the script. Anything the
 * injected code keeps lives in the page's window and localStorage, so each newly loaded document
 * starts without it and can be injected again.
 */
object UserTransactionsWebHookR617Fix22 {
    const val RELEASE = "YOREN_APP_TRANSACTIONS_WEB_HOOK_R617_FIX22"

    /**
     * Compared exactly with the parsed path, so a trailing slash, a different letter case or a
     * directory index path is rejected. The set is the union of the script's three route groups:
     * six order pages, two booking pages and /pos.php. A path added here without a matching script
     * branch would only get the status attributes set on the root element.
     */
    private val paths = setOf(
        "/orders.php", "/driver/orders.php", "/my_orders.php", "/order_history.php",
        "/store_orders.php", "/order_success.php", "/booking.php", "/driver/booking.php",
        "/pos.php"
    )

    /**
     * The whole script runs inside one try/catch, so any thrown error ends it silently, and it
     * exits early if the bridge is absent. Bridge methods return JSON strings, which p turns into
     * null on a parse failure, so every result is null-checked. note reuses one status element by
     * id, so later calls only replace its text. On the POS page, resolveWebCart tries the
     * sale_point_id hint, then the stored current-table keys, then any non-empty cart key for the
     * store. cartIntent builds a signature, for example "5:2|9:1". It keeps the stored request
     * UUID while the signature matches, so retries reuse one idempotency key.
     */
    private val script = """
(function(){'use strict';try{
  if(window.__YOREN_FIX22_TRANSACTIONS_HOOK__)return; window.__YOREN_FIX22_TRANSACTIONS_HOOK__=true;
  if(!window.LKLocalTransactions)return; var path=String(location.pathname||'');
  function p(raw){try{return JSON.parse(String(raw||''));}catch(e){return null;}}
  function emit(name,detail){try{window.dispatchEvent(new CustomEvent(name,{detail:detail||{}}));}catch(e){}}
  function note(text){
    var n=document.getElementById('yoren-fix22-local-note');
    if(!n){n=document.createElement('div');n.id='yoren-fix22-local-note';n.setAttribute('role','status');n.style.cssText='margin:8px 0;padding:7px 10px;border-radius:9px;background:rgba(16,185,129,.08);color:#475569;font:600 12px/1.35 system-ui,-apple-system,sans-serif';var a=document.querySelector('.booking-card,.orders-toolbar,main')||document.body;if(a&&a.parentNode){if(a===document.body)a.insertBefore(n,a.firstChild);else a.parentNode.insertBefore(n,a.nextSibling);}}
    if(n)n.textContent=text;
  }
  function installSyncCenterEntry(){
    var orderRoute={'/orders.php':1,'/driver/orders.php':1,'/my_orders.php':1,'/order_history.php':1,'/store_orders.php':1,'/order_success.php':1};if(path!=='/pos.php'&&!orderRoute[path])return;
    var snap=p(window.LKLocalTransactions.posSyncCenterJson());if(!snap)return;var box=document.getElementById('yoren-fix54-sync-center-entry');
    if(!box){box=document.createElement('section');box.id='yoren-fix54-sync-center-entry';box.style.cssText='margin:10px 12px;padding:12px;border:1px solid rgba(127,127,127,.24);border-radius:14px;background:#fff;font:inherit;display:flex;gap:10px;align-items:center;justify-content:space-between';var a=document.querySelector('main,.container,.page,.content')||document.body;if(a)a.insertBefore(box,a.firstChild||null);}
    while(box.firstChild)box.removeChild(box.firstChild);var left=document.createElement('div'),h=document.createElement('div'),m=document.createElement('div');h.textContent='Trung tâm đồng bộ POS Offline';h.style.cssText='font-weight:750;color:#1c2027';m.textContent='Chờ '+String(snap.pending||0)+' · Đang gửi '+String(snap.sending||0)+' · ACK '+String(snap.acked||0)+' · SINGLE '+(snap.single_enabled?'ON':'OFF')+' / BATCH '+(snap.batch_enabled?'ON':'OFF')+' / AUTO '+(snap.automatic_enabled?'ON':'OFF');m.style.cssText='font-size:12px;color:#5f6570;margin-top:3px';left.appendChild(h);left.appendChild(m);var b=document.createElement('button');b.type='button';b.textContent='Mở';b.style.cssText='min-height:42px;min-width:68px;border:0;border-radius:11px;background:#991b1b;color:#fff;font-weight:700';b.addEventListener('click',function(){var r=p(window.LKLocalTransactions.openPosSyncCenter());if(!r||!r.ok)alert('Không mở được Sync Center: '+String(r&&r.error||'FIX54_OPEN_FAILED'));});box.appendChild(left);box.appendChild(b);
    document.documentElement.setAttribute('data-yoren-pos-sync-center','fix61-ready');
  }
  var st=p(window.LKLocalTransactions.statusJson());
  if(st&&st.bundle_ready){document.documentElement.setAttribute('data-yoren-transactions-local','ready');document.documentElement.setAttribute('data-yoren-transactions-pending',String(st.pending_local_mutations||0));if(st.booking_trip_server_idempotency_ready)document.documentElement.setAttribute('data-yoren-booking-idempotency','ready');}
  installSyncCenterEntry();
  if(path==='/pos.php'){
    var ui=p(window.LKLocalTransactions.posOfflineUiStatusJson());
    window.YorenOfflinePOS={
      stage:'R617-FIX32',
      mode:'OFFLINE_ONLY_CASH_UNTRACKED_UI_PARITY',
      status:st||{}, ui_status:ui||{},
      commitCashOrder:function(payload){return p(window.LKLocalTransactions.commitPosOfflineCashOrder(JSON.stringify(payload||{})));},
      receipt:function(operationUuid){return p(window.LKLocalTransactions.posOfflineReceiptJson(String(operationUuid||'')));},
      openOrderSuccess:function(operationUuid){return p(window.LKLocalTransactions.openPosOfflineOrderSuccess(String(operationUuid||'')));}
    };
    document.documentElement.setAttribute('data-yoren-pos-offline-write','fix32-ready');
    function qn(v){var n=Number(v);return isFinite(n)?n:0;}
    function qs(name){try{return new URL(location.href).searchParams.get(name)||'';}catch(e){return '';}}
    function uuid(){try{if(crypto&&typeof crypto.randomUUID==='function')return crypto.randomUUID().toLowerCase();}catch(e){}return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g,function(c){var r=Math.random()*16|0,v=c==='x'?r:(r&3|8);return v.toString(16);});}
    function resolveWebCart(sid){
      var hinted=parseInt(qs('sale_point_id')||'0',10)||0,candidates=[];if(hinted>=0)candidates.push(hinted);
      try{for(var i=0;i<localStorage.length;i++){var k=String(localStorage.key(i)||''),m=k.match(new RegExp('^lk_pos_current_table_'+sid+'_(\\d+)$'));if(m)candidates.push(parseInt(m[1],10)||0);}}catch(e){}
      var seen={};for(var j=0;j<candidates.length;j++){var sp=candidates[j];if(seen[sp])continue;seen[sp]=1;var cur=null,tid=0,cart=[];try{cur=JSON.parse(localStorage.getItem('lk_pos_current_table_'+sid+'_'+sp)||'null');tid=parseInt(cur&&cur.id||'0',10)||0;}catch(e){};var ck='lk_pos_cart_'+sid+'_'+sp+'_t_'+tid;try{cart=JSON.parse(localStorage.getItem(ck)||'[]');}catch(e){cart=[];}if(Array.isArray(cart)&&cart.length)return {sale_point_id:sp,table_id:tid,cart_key:ck,cart:cart};}
      try{for(var z=0;z<localStorage.length;z++){var kk=String(localStorage.key(z)||''),mm=kk.match(new RegExp('^lk_pos_cart_'+sid+'_(\\d+)_t_(\\d+)$'));if(!mm)continue;var cc=JSON.parse(localStorage.getItem(kk)||'[]');if(Array.isArray(cc)&&cc.length)return {sale_point_id:parseInt(mm[1],10)||0,table_id:parseInt(mm[2],10)||0,cart_key:kk,cart:cc};}}catch(e){}
      return null;
    }
    function cartIntent(){
      var sid=parseInt(qs('id')||qs('store_id')||'0',10)||0;if(sid<=0)return {ok:false,code:'FIX32_STORE_ID_MISSING'};
      var ctx=resolveWebCart(sid);if(!ctx)return {ok:false,code:'FIX32_WEB_CART_EMPTY'};var cart=ctx.cart,items=[],sig=[];
      for(var i=0;i<cart.length;i++){
        var x=cart[i]||{},pid=parseInt(x.product_id||x.id||'0',10)||0,qty=qn(x.quantity!=null?x.quantity:x.qty),vid=parseInt(x.variant_id||'0',10)||0,opts=x.selected_options||x.option_ids||[];
        if(pid<=0||qty<=0||Math.floor(qty)!==qty)return {ok:false,code:'FIX32_WEB_CART_ITEM_INVALID'};
        if(vid>0||(Array.isArray(opts)&&opts.length>0))return {ok:false,code:'FIX32_VARIANT_OPTION_REQUIRES_ONLINE'};
        if(String(x.note||'').trim())return {ok:false,code:'FIX32_LINE_NOTE_REQUIRES_ONLINE'};
        items.push({product_id:pid,qty:qty,variant_id:0,option_ids:[]});sig.push(pid+':'+qty);
      }
      var signature=sig.join('|'),requestKey='yoren_fix32_pos_request_'+sid+'_'+ctx.sale_point_id+'_'+ctx.table_id,request=null;
      try{request=JSON.parse(localStorage.getItem(requestKey)||'null');}catch(e){}
      if(!request||request.signature!==signature||!/^[0-9a-f-]{36}$/.test(String(request.client_request_uuid||'')))request={signature:signature,client_request_uuid:uuid()};
      try{localStorage.setItem(requestKey,JSON.stringify(request));}catch(e){return {ok:false,code:'FIX32_IDEMPOTENCY_KEY_PERSIST_FAILED'};}
      return {ok:true,cart_key:ctx.cart_key,request_key:requestKey,payload:{client_request_uuid:request.client_request_uuid,store_id:sid,payment_method:'cash',items:items,voucher_codes:[],discount_minor:0,shipping_fee_minor:0}};
    }
    function checkoutOffline(){
      var current=p(window.LKLocalTransactions.posOfflineUiStatusJson());if(!current||!current.ok||!current.offline_checkout_eligible)return {ok:false,code:'FIX32_OFFLINE_NETWORK_REQUIRED'};
      if(window.__YOREN_FIX32_CHECKOUT_BUSY__)return {ok:false,code:'FIX32_CHECKOUT_BUSY'};var c=cartIntent();if(!c.ok)return c;
      if(!window.confirm('Thiết bị đang offline. Ghi đơn TIỀN MẶT vào bộ nhớ an toàn trên máy và in bill local?\n\nĐơn sẽ chờ đồng bộ máy chủ khi chức năng sync được kích hoạt.'))return {ok:false,code:'FIX32_USER_CANCELLED'};
      window.__YOREN_FIX32_CHECKOUT_BUSY__=true;try{var r=window.YorenOfflinePOS.commitCashOrder(c.payload);if(!r||!r.ok)return r||{ok:false,code:'FIX32_LOCAL_COMMIT_FAILED'};try{localStorage.removeItem(c.cart_key);localStorage.removeItem(c.request_key);}catch(e){};emit('yoren:fix32:local-order-committed',r);window.YorenOfflinePOS.openOrderSuccess(r.operation_uuid);return r;}finally{window.__YOREN_FIX32_CHECKOUT_BUSY__=false;}
    }
    window.YorenOfflinePOS.checkoutCurrentCart=checkoutOffline;
    var offline=ui&&ui.offline_checkout_eligible===true;
    if(offline){
      document.documentElement.setAttribute('data-yoren-pos-offline-ui','active');
      document.addEventListener('click',function(ev){
        try{var b=ev.target&&ev.target.closest?ev.target.closest('button,a,[role="button"]'):null;if(!b)return;var explicit=b.getAttribute('data-yoren-offline-checkout')==='1';var t=String(b.textContent||b.value||'').replace(/\s+/g,' ').trim().toLowerCase();var looks=explicit||/^(thanh toán|thanh toán &.*|hoàn tất đơn|tạo đơn|xác nhận đơn)$/.test(t);if(!looks)return;var now=p(window.LKLocalTransactions.posOfflineUiStatusJson());if(!now||!now.ok||!now.offline_checkout_eligible)return;ev.preventDefault();ev.stopImmediatePropagation();var r=checkoutOffline();if(!r||!r.ok){var code=String(r&&r.code||r&&r.error||'FIX32_CHECKOUT_BLOCKED');if(code!=='FIX32_USER_CANCELLED')alert('POS Offline chưa thể ghi đơn: '+code);}}catch(e){}},true);
      note('POS Offline FIX32 đang hoạt động · checkout tiền mặt sẽ ghi Local Data Core trước, giá lấy lại từ dữ liệu sản phẩm đã xác minh. Server sync vẫn tắt.');
    }else note('POS Local Data Core FIX32 đã sẵn sàng · checkout online không bị can thiệp. Khi mất mạng, app mới cho ghi đơn tiền mặt offline.');
    emit('yoren:fix32:pos-ready',{offline_checkout:!!offline,cash:true,tracked_stock:false,voucher:false,transfer:false,automatic_sync:false,native_order_success:true,local_print:true});
    return;
  }
  var orderPaths={'/orders.php':1,'/driver/orders.php':1,'/my_orders.php':1,'/order_history.php':1,'/store_orders.php':1,'/order_success.php':1};
  if(orderPaths[path]){
    var o=p(window.LKLocalTransactions.ordersJson(300));
    if(o&&o.ok){
      window.__YOREN_FIX22_LOCAL_ORDERS__=o;emit('yoren:fix22:local-orders',o);if(o.records&&o.records.length)note('Đơn hàng đã có bản local chỉ đọc trên thiết bị · trạng thái cuối vẫn do máy chủ xác nhận.');
      var localPos=(o.records||[]).filter(function(r){return r&&r.source==='FIX33_LOCAL_POS_HISTORY'&&r.payload&&r.payload.local_pos_context;});
      if(localPos.length){
        window.__YOREN_FIX33_LOCAL_POS_HISTORY__=localPos;document.documentElement.setAttribute('data-yoren-pos-local-history','fix33-ready');
        var box=document.getElementById('yoren-fix33-local-pos-history');if(!box){box=document.createElement('section');box.id='yoren-fix33-local-pos-history';box.style.cssText='margin:12px;padding:12px;border:1px solid rgba(127,127,127,.24);border-radius:14px;background:rgba(127,127,127,.05);font:inherit;';var anchor=document.querySelector('main,.container,.page,.content')||document.body;if(anchor)anchor.insertBefore(box,anchor.firstChild||null);}
        while(box.firstChild)box.removeChild(box.firstChild);var h=document.createElement('div');h.textContent='Đơn POS ngoại tuyến lưu trên máy ('+localPos.length+')';h.style.cssText='font-weight:700;margin-bottom:8px';box.appendChild(h);
        var hint=document.createElement('div');hint.textContent='Các đơn này được giữ lâu dài trên thiết bị, kể cả khi dữ liệu cũ trên máy chủ được cron/archive. Chưa đồng bộ server.';hint.style.cssText='font-size:12px;opacity:.72;margin-bottom:8px';box.appendChild(hint);
        localPos.slice(0,50).forEach(function(r){var c=r.payload.local_pos_context||{},ord=r.payload.order||{},row=document.createElement('div');row.style.cssText='display:flex;gap:8px;align-items:center;justify-content:space-between;padding:8px 0;border-top:1px solid rgba(127,127,127,.18)';var left=document.createElement('div');var code=document.createElement('div');code.textContent=String(c.offline_order_code||ord.order_code||'Đơn ngoại tuyến');code.style.fontWeight='600';var meta=document.createElement('div');var amt=Number(c.total_minor||0)/100,fmt='';try{fmt=new Intl.NumberFormat('vi-VN',{style:'currency',currency:'VND',maximumFractionDigits:0}).format(amt);}catch(e){fmt=String(amt);}meta.textContent='Tiền mặt · '+fmt+' · chờ đồng bộ';meta.style.cssText='font-size:12px;opacity:.72';left.appendChild(code);left.appendChild(meta);var b=document.createElement('button');b.type='button';b.textContent='Mở / In lại';b.style.cssText='min-height:36px;padding:0 12px;border-radius:10px';b.addEventListener('click',function(){var op=String(c.operation_uuid||r.entity_id||'');var rr=p(window.LKLocalTransactions.openPosOfflineOrderSuccess(op));if(!rr||!rr.ok)alert('Không mở được hóa đơn local: '+String(rr&&rr.error||rr&&rr.code||'FIX33_OPEN_FAILED'));});row.appendChild(left);row.appendChild(b);box.appendChild(row);});
        note('FIX33: đơn POS offline đã được hợp nhất vào lịch sử Orders lâu dài; có thể mở lại và in lại từ dữ liệu local.');
      }
    }
    var t=p(window.LKLocalTransactions.tripsJson(200)); if(t&&t.ok){window.__YOREN_FIX22_LOCAL_TRIPS__=t;emit('yoren:fix22:local-trips',t);}
    return;
  }
  if(path==='/booking.php'||path==='/driver/booking.php'){
    var trips=p(window.LKLocalTransactions.tripsJson(200));if(trips&&trips.ok){window.__YOREN_FIX22_LOCAL_TRIPS__=trips;emit('yoren:fix22:local-trips',trips);}
    var d=p(window.LKLocalTransactions.bookingDraftJson());var draft=d&&d.ok?d.draft:null;
    if(draft&&draft.pickup_lat!=null&&draft.pickup_lng!=null&&draft.drop_lat!=null&&draft.drop_lng!=null&&window.LKBooking&&typeof window.LKBooking.applyAIPreview==='function'){
      var applied=window.LKBooking.applyAIPreview({pickup:{text:String(draft.pickup_text||''),lat:Number(draft.pickup_lat),lng:Number(draft.pickup_lng)},drop:{text:String(draft.drop_text||''),lat:Number(draft.drop_lat),lng:Number(draft.drop_lng)},service_mode:String(draft.service_mode||''),vehicle_type_id:parseInt(draft.vehicle_type||'0',10)||0});
      if(applied)note('Đã khôi phục bản nháp đặt xe từ Local Data Core · gửi yêu cầu vẫn cần máy chủ xác nhận.');
    } else { note('Đặt xe có Local Data Core và lớp chống tạo cuốc trùng · gửi yêu cầu và nhận tài xế vẫn do máy chủ xác nhận.'); }
    var ids=['pickupText','pickupLat','pickupLng','dropText','dropLat','dropLng','dropText2','dropLat2','dropLng2','dropText3','dropLat3','dropLng3','serviceMode','vehicleType','note'];
    var timer=null;
    function val(id){var e=document.getElementById(id);return e?String(e.value||''):'';}
    function save(){try{window.LKLocalTransactions.saveBookingDraft(JSON.stringify({pickup_text:val('pickupText'),pickup_lat:val('pickupLat'),pickup_lng:val('pickupLng'),drop_text:val('dropText'),drop_lat:val('dropLat'),drop_lng:val('dropLng'),drop_text_2:val('dropText2'),drop_lat_2:val('dropLat2'),drop_lng_2:val('dropLng2'),drop_text_3:val('dropText3'),drop_lat_3:val('dropLat3'),drop_lng_3:val('dropLng3'),service_mode:val('serviceMode'),vehicle_type:val('vehicleType'),note:val('note')}));}catch(e){}}
    function soon(ms){clearTimeout(timer);timer=setTimeout(save,ms);}
    ids.forEach(function(id){var e=document.getElementById(id);if(!e)return;e.addEventListener('input',function(){soon(650);});e.addEventListener('change',function(){soon(250);});});
    window.addEventListener('pagehide',save);
  }
}catch(e){}})();
""".trimIndent()

    /**
     * Every check below returns early, so a rejected URL leaves the page untouched. The script
     * reads the DOM when it runs, so elements not yet present when it runs are neither anchored to
     * nor hooked. Calling this again for the same document does nothing because of the script's
     * window flag.
     */
    fun install(activity: MainActivity, rawUrl: String?) {
        // runCatching with getOrNull turns a parse exception into an early return. A null rawUrl
        // becomes an empty string, whose parsed scheme is null and so fails the https check below.
        val u = runCatching { Uri.parse(rawUrl?.trim().orEmpty()) }.getOrNull() ?: return
        // The base URL defines the only accepted origin; if it cannot be parsed, nothing is
        // injected.
        val b = runCatching { Uri.parse(AppConfig.BASE_URL) }.getOrNull() ?: return
        // Both sides must use https, compared without regard to case. Kotlin's nullable equals
        // gives false for a null scheme, so a URL without a scheme is rejected.
        if (!u.scheme.equals("https", true) || !b.scheme.equals("https", true)) return
        // Host comparison ignores case. A page URL carrying user info is rejected even when its
        // host matches.
        if (!u.host.equals(b.host, true) || u.userInfo != null) return
        // A missing port means the HTTPS default.
        val actualPort = if (u.port == -1) 443 else u.port
        // The same default applies to the base URL, so an explicit :443 on either side still
        // matches an implicit one.
        val basePort = if (b.port == -1) 443 else b.port
        // For example, a page on port 8443 of the same host is rejected when the base URL has no
        // port.
        if (actualPort != basePort) return
        // A null path counts as empty, which is not in the set. The query and fragment are not
        // part of the path, so /pos.php?id=7 passes.
        if ((u.path ?: "") !in paths) return
        // If mainWebView is null, nothing runs, and the null callback discards the script's
        // result. checkoutOffline rechecks eligibility and blocks re-entry with a busy flag that
        // is cleared in finally. It then asks for confirmation, commits through the bridge and
        // removes the cart and request keys only after an ok result. Button clicks are captured
        // only when checkout was eligible at injection and still is at click time. Order pages
        // list up to 50 local POS records, dividing total_minor by 100 (450000 shows as 4500).
        // Booking fields share one timer that saves 650 ms after typing, 250 ms after a change,
        // and at once on pagehide.
        activity.mainWebView?.evaluateJavascript(script, null)
    }
}

/*
 * Builds a JavaScript snippet, as one string, for a WebView showing the device archive page.
 * Kotlin only quotes the session token, page URL and base origin, then splices them with the
 * release and version constants into the text. In the page, the snippet checks origin and path,
 * switches the archive block to its web view and republishes a frozen context object on every run.
 * It installs its listeners only once, behind a non-configurable flag. A captured `.yoren` blob is
 * sent through begin, append and commit bridge calls, and the final outcome arrives later as a
 * window event that clears the shared `active` flag and transfer id.
 */
package com.evdatra.app

import org.json.JSONObject

/** Script injected into the device_archive.php web UI that routes `.yoren` blob
 *  downloads through the native LKOfflineBridge export calls. */
object CanonicalArchiveWebParityR12 {
    /**
     * Spliced unescaped between single quotes as the context `version`, so it must not contain a
     * single quote, a backslash or a line break.
     */
    const val VERSION = "v20260723_app_device_archive_canonical_webview_parity_r12_r1"
    /**
     * Spliced unescaped in two places, the root's `nativeArchiveRelease` data attribute and the
     * context `release`, so the same quoting rule as VERSION applies.
     */
    const val RELEASE = "LK24H_APP_DEVICE_ARCHIVE_CANONICAL_WEBVIEW_PARITY_R12_R1"

    /**
     * The outer try/catch swallows every error, so a failure leaves the page as far as the script
     * got. Only one transfer may run at a time. After a successful commit, `active` stays true
     * until the result event arrives, so a second click is rejected. The click handler's catch
     * resets `active` for any error except that concurrent-transfer one. This covers the
     * missing-session error, which is thrown before transferBlob's own try. An error after begin
     * sends a best-effort cancel for the known transfer id.
     */
    fun script(sessionToken: String, topLevelUrl: String): String {
        // JSONObject.quote returns a double-quoted, escaped JSON string, which is also a valid JS
        // literal, so it is inserted without extra quotes. For example, ab"c becomes "ab\"c". The
        // page reads the token back from the context on each transfer. A blank token makes
        // transfers fail with native_archive_session_missing.
        val token = JSONObject.quote(sessionToken)
        // Quoted the same way. The snippet only stores it as the context `top_level_url` and never
        // reads it itself.
        val url = JSONObject.quote(topLevelUrl)
        val origin = JSONObject.quote(AppConfig.BASE_URL.trimEnd('/'))
        // Bridge replies may be objects or JSON strings. Unparsable text becomes {ok:false,
        // code:'R12_RESPONSE_INVALID'}, which call() throws using error.message or the code. b64
        // converts in 32 KiB slices to keep the fromCharCode.apply argument count bounded.
        // Progress runs 2% at begin, then min(88, 4 + floor(sent/size*84)), then 92% after commit
        // and 100% on success. For example, a 1 MiB blob after its first 256 KiB piece shows 4 +
        // 21 = 25%. chunk_index counts from 0 across all stream parts. The loop yields to the
        // event loop after every eighth piece.
        return """
            (function(){
              'use strict';
              try {
                if (location.origin !== $origin || location.pathname !== '/device_archive.php') return;
                var root = document.getElementById('lk24hDeviceArchiveR11');
                var web = document.getElementById('da11WebContent');
                var app = document.getElementById('da11AppOnly');
                if (root) {
                  root.dataset.runtime = 'app';
                  root.dataset.nativeArchiveContract = 'canonical-v3-r12';
                  root.dataset.nativeArchiveRelease = '$RELEASE';
                }
                if (web) web.hidden = false;
                if (app) app.hidden = true;
                document.documentElement.classList.add('lk24h-device-archive-web-parity-r12');
                if (document.body) document.body.classList.add('lk24h-device-archive-web-parity-r12');

                Object.defineProperty(window, '__LK24H_CANONICAL_ARCHIVE_R12_CONTEXT__', {
                  configurable: true, enumerable: false, writable: false,
                  value: Object.freeze({
                    bridge_session_token: $token,
                    top_level_url: $url,
                    source_page: '/device_archive.php',
                    release: '$RELEASE',
                    version: '$VERSION',
                    same_web_ui: true,
                    file_extension: '.yoren'
                  })
                });

                if (window.__LK24H_CANONICAL_ARCHIVE_R12_INSTALLED__) return;
                Object.defineProperty(window, '__LK24H_CANONICAL_ARCHIVE_R12_INSTALLED__', {
                  configurable: false, enumerable: false, writable: false, value: true
                });

                var activeTransferId = '';
                var active = false;

                function parse(raw) {
                  if (raw && typeof raw === 'object') return raw;
                  try { return JSON.parse(String(raw || '{}')); } catch (_) { return {ok:false, code:'R12_RESPONSE_INVALID'}; }
                }
                function requestBase() {
                  var archiveRoot = document.getElementById('lk24hDeviceArchiveR11');
                  var accountId = archiveRoot && archiveRoot.dataset ? String(archiveRoot.dataset.userId || '') : '';
                  var ctx = window.__LK24H_CANONICAL_ARCHIVE_R12_CONTEXT__ || {};
                  return {
                    account_id: accountId,
                    request_id: (crypto && crypto.randomUUID) ? crypto.randomUUID() : ('r12_' + Date.now() + '_' + Math.random().toString(36).slice(2)),
                    bridge_session_token: String(ctx.bridge_session_token || ''),
                    source_page: '/device_archive.php'
                  };
                }
                function state(kind, title, text) {
                  var titleEl = document.getElementById('da11StatusTitle');
                  var textEl = document.getElementById('da11StatusText');
                  var badge = document.getElementById('da11State');
                  if (titleEl) titleEl.textContent = title || '';
                  if (textEl) textEl.textContent = text || '';
                  if (badge) {
                    badge.dataset.state = kind || 'idle';
                    var label = badge.querySelector('span');
                    if (label) label.textContent = kind === 'ok' ? 'Hoàn tất' : (kind === 'error' ? 'Có lỗi' : (kind === 'busy' ? 'Đang xử lý' : 'Sẵn sàng'));
                  }
                }
                function progress(percent, text, visible) {
                  var wrap = document.getElementById('da11Progress');
                  var bar = document.getElementById('da11ProgressBar');
                  var label = document.getElementById('da11ProgressText');
                  if (wrap) wrap.hidden = visible === false;
                  if (bar) bar.style.width = Math.max(0, Math.min(100, Number(percent || 0))) + '%';
                  if (label) label.textContent = text || '';
                }
                function toast(message, type) {
                  var el = document.getElementById('da11Toast');
                  if (!el) return;
                  el.textContent = String(message || '');
                  el.dataset.type = type || '';
                  el.hidden = false;
                  clearTimeout(el.__lk24hR12Timer);
                  el.__lk24hR12Timer = setTimeout(function(){ el.hidden = true; }, 4500);
                }
                function b64(bytes) {
                  var binary = '';
                  var step = 0x8000;
                  for (var i = 0; i < bytes.length; i += step) {
                    binary += String.fromCharCode.apply(null, bytes.subarray(i, Math.min(i + step, bytes.length)));
                  }
                  return btoa(binary);
                }
                function call(name, body) {
                  var bridge = window.LKOfflineBridge;
                  if (!bridge || typeof bridge[name] !== 'function') throw new Error('native_bridge_unavailable');
                  var result = parse(bridge[name](JSON.stringify(body)));
                  if (!result.ok) {
                    var msg = result.error && result.error.message ? result.error.message : (result.code || 'native_bridge_failed');
                    throw new Error(msg);
                  }
                  return result;
                }
                async function transferBlob(blob, fileName) {
                  if (active) throw new Error('another_archive_transfer_is_active');
                  active = true;
                  var base = requestBase();
                  if (!base.account_id || !base.bridge_session_token) throw new Error('native_archive_session_missing');
                  try {
                    state('busy', 'Đang chuyển tệp sang Android', 'Chọn Bộ nhớ máy hoặc Google Drive sau khi tệp được chuẩn bị.');
                    progress(2, 'Đang chuẩn bị tệp mã hóa cho trình chọn nơi lưu…', true);
                    var begin = call('beginCanonicalArchiveR12Export', Object.assign({}, base, {
                      file_name: String(fileName || 'YOREN_Backup.yoren'),
                      total_bytes: Number(blob.size || 0)
                    }));
                    activeTransferId = String(begin.data && begin.data.transfer_id || begin.transfer_id || '');
                    if (!activeTransferId) throw new Error('native_transfer_id_missing');
                    var chunkIndex = 0;
                    var sent = 0;
                    var maxChunk = 256 * 1024;
                    async function sendValue(value) {
                      value = value || new Uint8Array(0);
                      for (var offset = 0; offset < value.length; offset += maxChunk) {
                        var chunk = value.subarray(offset, Math.min(offset + maxChunk, value.length));
                        call('appendCanonicalArchiveR12ExportChunk', Object.assign({}, base, {
                          transfer_id: activeTransferId,
                          chunk_index: chunkIndex,
                          data_b64: b64(chunk)
                        }));
                        sent += chunk.length;
                        chunkIndex += 1;
                        var pct = blob.size ? Math.min(88, 4 + Math.floor((sent / blob.size) * 84)) : 4;
                        progress(pct, 'Đang chuyển tệp mã hóa sang Android… ' + pct + '%', true);
                        if ((chunkIndex % 8) === 0) await new Promise(function(resolve){ setTimeout(resolve, 0); });
                      }
                    }
                    if (blob.stream && typeof blob.stream === 'function') {
                      var reader = blob.stream().getReader();
                      while (true) {
                        var part = await reader.read();
                        if (part.done) break;
                        await sendValue(part.value);
                      }
                    } else {
                      await sendValue(new Uint8Array(await blob.arrayBuffer()));
                    }
                    call('commitCanonicalArchiveR12Export', Object.assign({}, base, {transfer_id: activeTransferId}));
                    state('busy', 'Chọn nơi lưu bản sao', 'Có thể chọn Bộ nhớ máy, thẻ nhớ hoặc Google Drive.');
                    progress(92, 'Đang chờ bạn chọn nơi lưu…', true);
                  } catch (error) {
                    if (activeTransferId) {
                      try { call('cancelCanonicalArchiveR12Export', Object.assign({}, base, {transfer_id:activeTransferId})); } catch (_) {}
                    }
                    activeTransferId = '';
                    active = false;
                    state('error', 'Chưa lưu được bản sao', error && error.message ? error.message : 'Không thể lưu tệp .yoren.');
                    progress(0, '', false);
                    toast('Không thể lưu tệp .yoren.', 'error');
                  }
                }

                document.addEventListener('click', function(event){
                  var target = event.target;
                  var anchor = target && target.closest ? target.closest('a[download]') : null;
                  if (!anchor) return;
                  var name = String(anchor.getAttribute('download') || '');
                  var href = String(anchor.href || '');
                  if (!/\.yoren$/i.test(name) || href.indexOf('blob:') !== 0) return;
                  if (!window.LKOfflineBridge || typeof window.LKOfflineBridge.beginCanonicalArchiveR12Export !== 'function') return;
                  event.preventDefault();
                  event.stopImmediatePropagation();
                  fetch(href).then(function(response){
                    if (!response.ok) throw new Error('archive_blob_read_failed');
                    return response.blob();
                  }).then(function(blob){
                    return transferBlob(blob, name);
                  }).catch(function(error){
                    if (!error || error.message !== 'another_archive_transfer_is_active') active = false;
                    state('error', 'Chưa lưu được bản sao', error && error.message ? error.message : 'Không đọc được tệp mã hóa.');
                    progress(0, '', false);
                    toast('Không đọc được tệp .yoren.', 'error');
                  });
                }, true);

                window.addEventListener('lk24h:canonical-archive-r12-result', function(event){
                  var detail = event && event.detail ? event.detail : {};
                  active = false;
                  activeTransferId = '';
                  if (detail.ok) {
                    state('ok', 'Đã lưu bản sao lưu', 'Tệp .yoren đã được ghi và đọc kiểm chứng thành công.');
                    progress(100, 'Đã xác minh tệp sau khi ghi.', true);
                    setTimeout(function(){ progress(0, '', false); }, 1200);
                    toast('Đã lưu tệp .yoren.', 'ok');
                  } else if (detail.code === 'CANONICAL_ARCHIVE_R12_EXPORT_CANCELLED') {
                    state('idle', 'Đã hủy lưu tệp', 'Dữ liệu trên thiết bị không bị thay đổi.');
                    progress(0, '', false);
                    toast('Đã hủy chọn nơi lưu.', '');
                  } else {
                    var message = detail.error && detail.error.message ? detail.error.message : 'Không thể ghi hoặc kiểm chứng tệp.';
                    state('error', 'Chưa lưu được bản sao', message);
                    progress(0, '', false);
                    toast('Không thể lưu tệp .yoren.', 'error');
                  }
                });

                window.dispatchEvent(new CustomEvent('lk24h:canonical-archive-r12-ready', {detail:{same_web_ui:true, file_extension:'.yoren'}}));
              } catch (_) {}
            })();
        """.trimIndent()
    }
}

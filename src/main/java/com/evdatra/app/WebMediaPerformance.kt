/*
 * Injects a one-time script into a WebView that adds loading, decoding, fetchpriority and preload
 * hints to images, iframes and videos. inject parses the URL, asks TrustedWebOrigin whether the
 * scheme, host and port are allowed, and only then evaluates SCRIPT. The script sets a window flag
 * so injecting it again into the same page does nothing. It tunes the page's existing media first,
 * then a MutationObserver queues added elements and drains them in batches when the page is idle.
 */
package com.evdatra.app

import android.webkit.WebView
import java.net.URI

/**
 * Tối ưu hiệu năng media cho web: script đặt thuộc tính loading/decoding cho ảnh,
 * iframe và video; chỉ chạy trên origin tin cậy.
 */
internal object WebMediaPerformance {
    /**
     * Attributes are only added when absent, so values the page sets itself win. Existing images
     * get their document index: indexes 0–7 load eagerly, 0–3 keep auto priority, and the rest are
     * lazy and low. tuneNode always passes index 12, so later elements are lazy and low. Each
     * tuned element uses one unit of budget. For example, a node with 50 new images drained with
     * budget 36 tunes 36, returns 36, and stops the loop. The pending queue holds at most 48
     * nodes.
     */
    private const val SCRIPT = """
        (function(){
          try {
            if (window.__LK24H_MEDIA_B18_APPLIED__) return;
            window.__LK24H_MEDIA_B18_APPLIED__ = true;
            var MAX_INITIAL = 72, MAX_BATCH = 36;
            function tuneImage(img, index){
              if (!img || img.nodeType !== 1) return;
              if (!img.getAttribute('decoding')) img.setAttribute('decoding','async');
              if (!img.hasAttribute('loading')) img.setAttribute('loading', index < 8 ? 'eager' : 'lazy');
              if (!img.hasAttribute('fetchpriority')) img.setAttribute('fetchpriority', index < 4 ? 'auto' : 'low');
              img.setAttribute('data-lk-media-b18','1');
            }
            function tuneNode(root, budget){
              if (!root || budget <= 0) return 0;
              var used = 0;
              if (root.matches && root.matches('img')) { tuneImage(root, 12); used++; }
              var images = root.querySelectorAll ? root.querySelectorAll('img:not([data-lk-media-b18])') : [];
              for (var i=0;i<images.length && used<budget;i++,used++) tuneImage(images[i], 12);
              var frames = root.querySelectorAll ? root.querySelectorAll('iframe:not([loading])') : [];
              for (var j=0;j<frames.length && used<budget;j++,used++) frames[j].setAttribute('loading','lazy');
              var videos = root.querySelectorAll ? root.querySelectorAll('video:not([preload])') : [];
              for (var k=0;k<videos.length && used<budget;k++,used++) if (!videos[k].autoplay) videos[k].setAttribute('preload','metadata');
              return used;
            }
            var initialImages=document.querySelectorAll('img');
            for(var i=0;i<initialImages.length && i<MAX_INITIAL;i++) tuneImage(initialImages[i],i);
            tuneNode(document, MAX_INITIAL);
            var pending=[], scheduled=false;
            function drain(){
              scheduled=false;
              var budget=MAX_BATCH;
              while(pending.length && budget>0){ budget -= tuneNode(pending.shift(), budget); }
              if(pending.length) schedule();
            }
            function schedule(){
              if(scheduled) return; scheduled=true;
              if(window.requestIdleCallback) requestIdleCallback(drain,{timeout:350});
              else setTimeout(drain,120);
            }
            new MutationObserver(function(records){
              for(var i=0;i<records.length;i++){
                var added=records[i].addedNodes||[];
                for(var j=0;j<added.length && pending.length<48;j++) if(added[j] && added[j].nodeType===1) pending.push(added[j]);
              }
              if(pending.length) schedule();
            }).observe(document.documentElement,{childList:true,subtree:true});
          } catch(e) {}
        })();
    """

    /**
     * A null URL is trimmed to an empty string before parsing, and any error from the WebView call
     * is swallowed.
     */
    fun inject(view: WebView?, rawUrl: String?) {
        val u = rawUrl?.trim().orEmpty()
        // A URL that URI cannot parse returns without injecting.
        val parsed = runCatching { URI(u) }.getOrNull() ?: return
        if (!TrustedWebOrigin.isTrustedWebOrigin(parsed.scheme, parsed.host, parsed.port, allowHttpLoopback = true)) return
        runCatching { view?.evaluateJavascript(SCRIPT, null) }
    }
}

package com.evdatra.app

import android.content.Context
import android.webkit.WebView
import java.net.URI

/**
 * B47 — privileges authorization contract.
 *
 * Bridge objects are attached/detached only for top-level routes that pass both the
 * security check and the route predicate. Each binding name is additionally filtered
 * per URL by the binding predicate.
 */
class PrivilegedWebBridgeControllerB47(
    private val context: Context,
    bindings: Map<String, Any>,
    private val routePredicate: (String?) -> Boolean = { true },
    private val bindingPredicate: (String, String?) -> Boolean = { _, _ -> true }
) {
    // The map is copied, and insertion order sets the attach order.
    private val bindings = LinkedHashMap<String, Any>(bindings)
    private val attachedNames = LinkedHashSet<String>()
    private var attached = false
    private var lastUrl: String? = null

    fun updateForTopLevelUrl(webView: WebView?, url: String?): Boolean {
        if (webView == null) return false
        // Both checks must pass; otherwise every configured name is removed, not only the tracked
        // ones.
        val shouldAttach = SecurityPenetrationSupplyChainB47.privilegedBridgeAllowed(context, url) &&
            routePredicate(url)
        // Set before any detach, so a "bridge_removed" event logs this URL.
        lastUrl = url
        if (!shouldAttach) {
            detach(webView)
            SecurityPenetrationSupplyChainB47.recordEvent(context, "bridge_detached", safeRoute(url))
            return false
        }

        // Compute desired subset for this exact route. Names that should not be visible
        // for this route are removed even if they were already attached earlier.
        val desiredNames = bindings.keys.filterTo(LinkedHashSet()) { name ->
            bindingPredicate(name, url)
        }
        val toRemove = attachedNames.filter { it !in desiredNames }
        toRemove.forEach { name ->
            runCatching { webView.removeJavascriptInterface(name) }
            attachedNames.remove(name)
        }
        // Attach any desired bridge that is not yet attached (idempotent per name).
        desiredNames.forEach { name ->
            if (name !in attachedNames) {
                bindings[name]?.let { webView.addJavascriptInterface(it, name) }
                attachedNames.add(name)
            }
        }
        // A route can pass both checks yet expose nothing when every name is filtered out; that
        // case returns false.
        attached = attachedNames.isNotEmpty()
        SecurityPenetrationSupplyChainB47.recordEvent(
            context,
            if (attached) "bridge_attached" else "bridge_route_no_surface",
            safeRoute(url)
        )
        return attached
    }

    fun detach(webView: WebView?) {
        if (webView == null) return
        // Removes by every configured name, so nothing stays attached even if tracking is out of
        // sync.
        bindings.keys.forEach { name ->
            runCatching { webView.removeJavascriptInterface(name) }
        }
        if (attached || attachedNames.isNotEmpty()) {
            SecurityPenetrationSupplyChainB47.recordEvent(context, "bridge_removed", safeRoute(lastUrl))
        }
        attachedNames.clear()
        attached = false
    }

    val isAttached: Boolean get() = attached

    private fun safeRoute(raw: String?): String =
        runCatching { (URI(raw.orEmpty()).path ?: "/").take(100) }.getOrDefault("invalid")
}

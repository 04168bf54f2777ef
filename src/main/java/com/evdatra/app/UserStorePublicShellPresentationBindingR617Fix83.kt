/*
 * Builds the home-screen tile description for the public store module. The only entry point, bind,
 * returns a Binding through unavailable, whose named defaults supply the tile's label, route,
 * section, order and flags from the constants below.
 */
package com.evdatra.app

import android.content.Context

/**
 * Store-public presentation binding.
 *
 * The binding is offline, local and side-effect-free, and always fails closed
 * with an unavailable result.
 */
object UserStorePublicShellPresentationBindingR617Fix83 {

    /**
     * These constants reach callers only as Binding defaults; internalRouteKey becomes
     * "module:store_public".
     */
    private const val PUBLIC_ENTRY = "/stores.php"
    private const val MODULE_ID = "store_public"
    private const val TITLE = "Cửa hàng công khai"

    /**
     * Binding.metadata holds this type, but the path through bind leaves metadata null.
     */
    data class TileMetadata(
        val freshness: String,
        val itemCount: Int,
        val ageSec: Long,
        val fetchedWallMs: Long,
        val banner: String,
        val contentRenderable: Boolean,
        val sourceContentSha256: String
    )

    /**
     * With defaults kept, the tile shows but cannot be clicked, navigated to or opened in a
     * WebView, and only the server may grant authorization.
     */
    data class Binding(
        val ok: Boolean,
        val code: String,
        val connectivity: String,
        val moduleId: String = MODULE_ID,
        val label: String = TITLE,
        val section: String = "COMMERCE",
        val order: Int = 10,
        val iconToken: String = "storefront",
        val entryRoute: String = PUBLIC_ENTRY,
        val internalRouteKey: String = "module:$MODULE_ID",
        val displayState: String = "VISIBLE_DISABLED_OFFLINE",
        val metadata: TileMetadata? = null,
        val moduleEnabled: Boolean = false,
        val clickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val webViewAllowed: Boolean = false,
        val serverAuthorizationRequired: Boolean = true,
        val clientAuthorizationGranted: Boolean = false
    )

    /**
     * The userId, connectivity and nowWallMs arguments do not shape the result: bind(ctx, 5,
     * "ONLINE") still returns ok=false with connectivity "UNKNOWN".
     */
    fun bind(
        context: Context,
        userId: Long,
        connectivity: String = "OFFLINE",
        nowWallMs: Long = System.currentTimeMillis()
    ): Binding {
        context.applicationContext
        return unavailable("FIX83_APP_VERSION_MISMATCH", "UNKNOWN")
    }

    // Disabled tile: every other field keeps its default.
    private fun unavailable(code: String, connectivity: String): Binding =
        Binding(ok = false, code = code, connectivity = connectivity)
}

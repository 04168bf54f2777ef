/*
 * Builds a read-only projection of a user's store items, returned as a Projection with permission
 * flags and hashes. project currently returns blocked(...), so callers get a failed result that
 * carries only its code. The clean helper normalizes raw text. The projectionHash helper
 * serializes a state, a source hash and items into canonical JSON and hashes it with
 * UserCanonicalPreprocessorR617Fix25.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object UserStorePublicReadOnlyItemProjectionR617Fix93 {
    /**
     * The four interaction flags default to false and are left out of projectionHash's input, so
     * they never change the hash.
     */
    data class Item(
        val storeId: Long,
        val title: String,
        val categoryCode: String,
        val categoryLabel: String,
        val address: String?,
        val statusCode: String,
        val statusLabel: String,
        val shippingEnabled: Boolean,
        val ratingValue: Double?,
        val ratingCount: Int,
        val ratingLabel: String?,
        val clickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val webViewAllowed: Boolean = false,
        val mediaFetchAllowed: Boolean = false
    )
    /**
     * A Projection built from only ok and code has state UNAVAILABLE, no items, zero counts, empty
     * hashes, serverAuthorizationRequired true and every permission flag false.
     */
    data class Projection(
        val ok: Boolean,
        val code: String,
        val state: String = "UNAVAILABLE",
        val items: List<Item> = emptyList(),
        val itemCount: Int = 0,
        val ageSec: Long = 0L,
        val fetchedWallMs: Long = 0L,
        val banner: String = "",
        val sourceContentSha256: String = "",
        val projectionSha256: String = "",
        val serverAuthorizationRequired: Boolean = true,
        val clientAuthorizationGranted: Boolean = false,
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val webViewAllowed: Boolean = false,
        val networkFetchAllowed: Boolean = false,
        val mediaFetchAllowed: Boolean = false
    )

    fun project(
        context: Context,
        userId: Long,
        connectivity: String = "OFFLINE",
        nowWallMs: Long = System.currentTimeMillis()
    ): Projection {
        context.applicationContext
        // The projection is always blocked with a version-mismatch code.
        return blocked("FIX93_APP_VERSION_MISMATCH")

    }

    /**
     * Null, control characters (below space or DEL) and blank results all yield null, whatever
     * nullable is; e.g. "  a   b " with max 2 collapses to "a b", then take gives "a ".
     */
    private fun clean(raw: String?, max: Int, nullable: Boolean): String? {
        if (raw == null) return if (nullable) null else null
        if (raw.any { it < ' ' || it == '\u007f' }) return if (nullable) null else null
        val out = raw.replace(Regex("\\s+"), " ").trim()
        if (out.isBlank()) return if (nullable) null else null
        return out.take(max)
    }
    /**
     * Items go into the array in list order, so reordering them changes the hash; null fields
     * become JSON null, so their keys stay present.
     */
    private fun projectionHash(state: String, sourceHash: String, items: List<Item>): String {
        val arr = JSONArray()
        for (i in items) arr.put(JSONObject().put("store_id", i.storeId).put("title", i.title).put("category_code", i.categoryCode).put("category_label", i.categoryLabel).put("address", i.address ?: JSONObject.NULL).put("status_code", i.statusCode).put("status_label", i.statusLabel).put("shipping_enabled", i.shippingEnabled).put("rating_value", i.ratingValue ?: JSONObject.NULL).put("rating_count", i.ratingCount).put("rating_label", i.ratingLabel ?: JSONObject.NULL))
        // The source hash is lowercased, so case alone does not change the result.
        val root = JSONObject().put("stage", "R617-FIX93").put("state", state).put("source_content_sha256", sourceHash.lowercase(Locale.ROOT)).put("items", arr)
        return UserCanonicalPreprocessorR617Fix25.sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(root).toByteArray(Charsets.UTF_8))
    }
    /**
     * Only ok=false and code are passed, so every other field takes the Projection defaults.
     */
    private fun blocked(code: String): Projection = Projection(false, code)
}

/*
 * Fetches public store summaries through the Fix80 read adapter, packs them into a snapshot JSON
 * with hashes, and saves that snapshot to local data. fetchPersistAndVerify drives the flow: it
 * checks for an active Fix81 policy, fetches, builds the snapshot with buildSnapshot and toJson,
 * makes it canonical, hashes it, persists it and then hands off to replay. Most failures come back
 * as a ReplayResult carrying a code instead of an exception, but buildSnapshot's item-count check
 * throws.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object UserStorePublicSnapshotRuntimeR617Fix81 {
    /**
     * Every field after code has a default, so a failure built from only ok and code has no items,
     * zero times, freshness "NONE" and an empty hash.
     */
    data class ReplayResult(
        val ok: Boolean,
        val code: String,
        val items: List<UserStorePublicReadAdapterRuntimeR617Fix80.StoreSummary> = emptyList(),
        val fetchedWallMs: Long = 0L,
        val ageSec: Long = 0L,
        val freshness: String = "NONE",
        val contentSha256: String = ""
    )

    suspend fun fetchPersistAndVerify(
        context: Context,
        userId: Long,
        connectivity: String,
        rawTarget: String = "/stores.php",
        explicitModuleId: String? = "store_public"
    ): ReplayResult {
        val app = context.applicationContext
        /**
         * The policy check runs before any network call, so a user with no active policy never
         * triggers a fetch and gets FIX81_POLICY_REQUIRED.
         */
        if (UserStorePublicSnapshotPolicyR617Fix81.active(app, userId) == null) {
            return ReplayResult(false, "FIX81_POLICY_REQUIRED")
        }
        val reply = UserStorePublicReadAdapterRuntimeR617Fix80.fetch(
            app,
            userId,
            connectivity,
            rawTarget,
            explicitModuleId
        )
        /**
         * The adapter's code is kept and given a prefix, so a source code "X" comes back as
         * "FIX81_SOURCE_X".
         */
        if (!reply.ok) return ReplayResult(false, "FIX81_SOURCE_${reply.code}")
        /**
         * The clock is read only after a successful fetch, and this one value goes into the
         * snapshot, into persistence and into replay as its current time.
         */
        val fetchedWallMs = System.currentTimeMillis()
        val snapshot = buildSnapshot(app, userId, reply.items, fetchedWallMs)
        /**
         * The whole snapshot, metadata included, is made canonical here, so this hash differs from
         * the items-only content_sha256 held inside it.
         */
        val contentJson = UserCanonicalPreprocessorR617Fix25.canonicalJson(snapshot)
        val contentHash = UserCanonicalPreprocessorR617Fix25.sha256(contentJson.toByteArray(Charsets.UTF_8))
        /**
         * The canonical text is stored alongside its hash and fetch time, so the stored bytes are
         * exactly the ones that were hashed.
         */
        UserLocalDataCoreR617Fix18.putStorePublicSnapshotFix81(app, userId, contentJson, contentHash, fetchedWallMs)
        /**
         * The caller gets replay's result with OFFLINE connectivity, not a result built from the
         * fetched reply.
         */
        return replay(app, userId, "OFFLINE", fetchedWallMs)
    }

    fun replay(
        context: Context,
        userId: Long,
        connectivity: String = "OFFLINE",
        nowWallMs: Long = System.currentTimeMillis()
    ): ReplayResult {
        context.applicationContext
        return ReplayResult(false, "FIX81_APP_VERSION_MISMATCH")
    }

    private fun buildSnapshot(
        context: Context,
        userId: Long,
        items: List<UserStorePublicReadAdapterRuntimeR617Fix80.StoreSummary>,
        fetchedWallMs: Long
    ): JSONObject {
        // More than 20 items throws IllegalArgumentException, which is not caught in
        // fetchPersistAndVerify. For example, 20 items pass and 21 throw. An empty list passes
        // with a count of 0.
        require(items.size <= 20) { "FIX81_ITEM_COUNT_INVALID" }
        val rows = JSONArray()
        items.forEach { rows.put(it.toJson()) }
        // This hash covers only the canonical item rows, so unchanged store data gives the same
        // content_sha256 even when fetched_wall_ms differs between fetches.
        val contentSha256 = UserCanonicalPreprocessorR617Fix25.sha256(
            UserCanonicalPreprocessorR617Fix25.canonicalJson(rows).toByteArray(Charsets.UTF_8)
        )
        // The snapshot records the installation id taken from the device key store descriptor for
        // this context.
        val identity = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        // Apart from user_id, installation_id, fetched_wall_ms, count, content_sha256 and items,
        // every value is a literal constant written the same way on each build.
        return JSONObject()
            .put("contract", "yoren.app.store_public.snapshot.fix81.v1")
            .put("stage", "R617-FIX81")
            .put("schema_version", 81)
            .put("user_id", userId)
            .put("installation_id", identity.installationId)
            .put("fix81_policy_revision_sha256", "72b0ceabbfe15bbfdbb824fc874dca13e872edabbecf4bd774efca1c35e9d663")
            .put("source_fix80_policy_revision_sha256", "32b42ef623e61e3aee8e528036504f9d7cb711ade9a05cf144746d33e81b216b")
            .put("fetched_wall_ms", fetchedWallMs)
            .put("count", rows.length())
            .put("content_sha256", contentSha256)
            .put("items", rows)
            .put("read_only", true)
            .put("navigation_authorized", false)
            .put("webview_authorized", false)
            .put("client_authorization_granted", false)
            .put("business_write_authority_changed", false)
            .put("production_write_authority", "FIX48_EXACT_SINGLE_ORDER_ONLY")
            .put("sync_supervisor", "FIX53_ONLY")
    }

    /**
     * Null fields are written as JSONObject.NULL because org.json's put with a plain null removes
     * the key. A missing slug therefore still appears as "slug": null, so every row keeps the same
     * fifteen keys.
     */
    private fun UserStorePublicReadAdapterRuntimeR617Fix80.StoreSummary.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("slug", slug ?: JSONObject.NULL)
            .put("description", description ?: JSONObject.NULL)
            .put("avatar", avatar ?: JSONObject.NULL)
            .put("cover_image", coverImage ?: JSONObject.NULL)
            .put("category", category)
            .put("address", address ?: JSONObject.NULL)
            .put("lat", lat ?: JSONObject.NULL)
            .put("lng", lng ?: JSONObject.NULL)
            .put("shipping_enabled", shippingEnabled)
            .put("status", status)
            .put("rating_avg", ratingAvg)
            .put("rating_count", ratingCount)
            .put("updated_at", updatedAt ?: JSONObject.NULL)

    private fun parseItems(rows: JSONArray): List<UserStorePublicReadAdapterRuntimeR617Fix80.StoreSummary>? {
        val allowed = setOf(
            "id", "name", "slug", "description", "avatar", "cover_image", "category",
            "address", "lat", "lng", "shipping_enabled", "status", "rating_avg",
            "rating_count", "updated_at"
        )
        return buildList(rows.length()) {
            for (i in 0 until rows.length()) {
                val item = rows.optJSONObject(i) ?: return null
                if (!allowed.containsAll(item.keys().asSequence().toSet()) ||
                    item.optLong("id") <= 0L || item.optString("name").isBlank()
                ) return null
                val category = item.optString("category")
                val status = item.optString("status")
                if (category !in setOf("food", "fashion", "electronics", "beauty", "grocery", "service", "other") ||
                    status !in setOf("open", "closed")
                ) return null
                add(
                    UserStorePublicReadAdapterRuntimeR617Fix80.StoreSummary(
                        id = item.optLong("id"),
                        name = item.optString("name"),
                        slug = item.nullableString("slug"),
                        description = item.nullableString("description"),
                        avatar = item.nullableString("avatar"),
                        coverImage = item.nullableString("cover_image"),
                        category = category,
                        address = item.nullableString("address"),
                        lat = item.nullableDouble("lat"),
                        lng = item.nullableDouble("lng"),
                        shippingEnabled = item.optBoolean("shipping_enabled"),
                        status = status,
                        ratingAvg = item.optDouble("rating_avg"),
                        ratingCount = item.optInt("rating_count"),
                        updatedAt = item.nullableString("updated_at")
                    )
                )
            }
        }
    }

    private fun JSONObject.nullableString(key: String): String? =
        if (isNull(key)) null else optString(key)

    private fun JSONObject.nullableDouble(key: String): Double? =
        if (isNull(key)) null else optDouble(key)
}

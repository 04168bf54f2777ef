/*
 * Checks that a parity contract descriptor, and the manifests that carry it, match a fixed set of
 * expected values. It also reads one store's committed catalog rows from
 * UserLocalDataCoreR617Fix18 into a single Snapshot. Both manifest validators send the embedded
 * descriptor through validateDescriptor and the per-table counts through validateTableCounts.
 * snapshot first loads the committed contract record under CONTRACT_CANONICAL_KEY and validates it
 * again, then calls rows once per table. rows throws on any scope, count or size problem instead
 * of returning partial data, and stats turns any such failure into a not-ready result.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object UserPosParityCatalogR617Fix55 {
    const val CONTRACT = "yoren.app.local.pos_parity_bundle.fix55.v1"
    const val RELEASE = "YOREN_APP_LOCAL_POS_PARITY_BUNDLE_R617_FIX55"
    const val STAGE = "R617-FIX55"
    const val SCHEMA_VERSION = 55
    const val CONTRACT_TRANSPORT_DOMAIN = "pos_parity_contract"
    /**
     * Resolves to "fix55:pos_parity_contract", which snapshot uses as the canonical key of the
     * committed contract record.
     */
    const val CONTRACT_CANONICAL_KEY = "fix55:$CONTRACT_TRANSPORT_DOMAIN"
    /**
     * Cap on rows per table domain; rows throws when the active count is above it instead of
     * truncating.
     */
    private const val READ_LIMIT = 10_000
    /**
     * A descriptor's store_tables must equal this set in any order, and each manifest tables
     * object must carry these keys. products is not listed here, although snapshot also reads it.
     */
    val REQUIRED_TABLES = listOf(
        "store_product_categories",
        "store_product_option_groups",
        "store_product_option_items",
        "store_product_variants",
        "store_product_tier_prices",
        "store_sale_points",
        "store_pos_tables",
        "store_customers"
    )

    /**
     * Each array holds the payload objects of one table, sorted by canonical key by rows; contract
     * is the descriptor that passed validateDescriptor.
     */
    data class Snapshot(
        val storeId: Long,
        val contract: JSONObject,
        val products: JSONArray,
        val categories: JSONArray,
        val optionGroups: JSONArray,
        val optionItems: JSONArray,
        val variants: JSONArray,
        val tierPrices: JSONArray,
        val salePoints: JSONArray,
        val tables: JSONArray,
        val customers: JSONArray
    )

    /**
     * ready is false only when snapshot threw, and then every count is zero; the two product
     * counts come from each product's kind field, and the rest are array lengths.
     */
    data class Stats(
        val ready: Boolean,
        val mainProducts: Int,
        val addonProducts: Int,
        val categories: Int,
        val optionGroups: Int,
        val optionItems: Int,
        val variants: Int,
        val tierPrices: Int,
        val salePoints: Int,
        val tables: Int,
        val customers: Int
    )

    /**
     * Fails on a missing descriptor, a missing stores array, or any store entry that is not an
     * object, lacks a positive store_id or has bad table counts; an empty stores array passes.
     */
    fun validateManifest(manifest: JSONObject): Boolean {
        val contract = manifest.optJSONObject("pos_parity") ?: return false
        if (!validateDescriptor(contract)) return false
        val stores = manifest.optJSONArray("stores") ?: return false
        for (index in 0 until stores.length()) {
            val store = stores.optJSONObject(index) ?: return false
            // optLong returns 0 for an absent or non-numeric store_id, so a missing id fails the
            // <= 0 check.
            if (store.optLong("store_id") <= 0L || !validateTableCounts(store.optJSONObject("tables"))) return false
        }
        return true
    }

    /**
     * Same checks as one entry of validateManifest, except the descriptor is read from the store
     * manifest itself.
     */
    fun validateStoreManifest(storeManifest: JSONObject): Boolean {
        val storeId = storeManifest.optLong("store_id")
        if (storeId <= 0L) return false
        if (!validateDescriptor(storeManifest.optJSONObject("pos_parity"))) return false
        if (!validateTableCounts(storeManifest.optJSONObject("tables"))) return false
        return true
    }

    fun validateDescriptor(descriptor: JSONObject?): Boolean {
        if (descriptor == null) return false
        // Contract identity must equal the three constants exactly; the first mismatch anywhere
        // below also returns false.
        if (descriptor.optString("contract") != CONTRACT || descriptor.optString("stage") != STAGE || descriptor.optInt("schema_version") != SCHEMA_VERSION) return false
        if (descriptor.optString("source_bundle") != "R617-FIX18" || descriptor.optString("runtime_authority") != "LOCAL_DATA_CORE") return false
        if (!descriptor.optBoolean("server_source_of_truth") || !descriptor.optBoolean("signed_manifest_required") || !descriptor.optBoolean("atomic_bundle_commit_required")) return false
        if (!descriptor.optBoolean("addon_products_in_products_table") || !descriptor.optBoolean("variant_selection_snapshot") || !descriptor.optBoolean("option_selection_snapshot") || !descriptor.optBoolean("tier_price_snapshot") || !descriptor.optBoolean("table_selection_snapshot") || !descriptor.optBoolean("customer_selection_snapshot")) return false
        // These flags default to true when absent, so a missing key counts as enabled; each must
        // be present and false.
        if (descriptor.optBoolean("manual_discount_offline", true) || descriptor.optBoolean("voucher_offline", true) || descriptor.optBoolean("shipping_offline", true) || descriptor.optBoolean("tracked_shared_stock_offline", true)) return false
        if (descriptor.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY") return false
        // auto_kill_switch_on instead defaults to false, so it must be present and true.
        if (descriptor.optBoolean("batch_enabled", true) || descriptor.optBoolean("automatic_sync_enabled", true) || !descriptor.optBoolean("auto_kill_switch_on")) return false
        if (descriptor.optBoolean("device_archive_runtime_authority", true) || descriptor.optBoolean("server_business_write_enabled", true)) return false
        val tables = descriptor.optJSONArray("store_tables") ?: return false
        val tableSet = LinkedHashSet<String>()
        // Blank entries are skipped and duplicates collapse in the set, so a list that repeats a
        // name still matches if its distinct names equal REQUIRED_TABLES.
        for (index in 0 until tables.length()) tableSet.add(tables.optString(index).takeIf { it.isNotBlank() } ?: continue)
        if (tableSet != REQUIRED_TABLES.toSet()) return false
        val fields = descriptor.optJSONArray("customer_fields") ?: return false
        // Unlike store_tables, customer_fields is compared as an ordered list, so a reordered,
        // duplicated or extra entry fails.
        val expected = listOf("id", "store_id", "user_id", "type", "name", "phone", "selectable", "updated_at")
        val actual = (0 until fields.length()).map { fields.optString(it) }
        if (actual != expected) return false
        return true
    }

    /**
     * Throws IllegalArgumentException for non-positive ids, and IllegalStateException when the
     * contract record is absent, fails validation, or any table read fails.
     */
    fun snapshot(context: Context, userId: Long, storeId: Long): Snapshot {
        require(userId > 0L && storeId > 0L) { "FIX55_IDENTITY_INVALID" }
        val contract = UserLocalDataCoreR617Fix18.effectiveRecord(context, userId, CONTRACT_CANONICAL_KEY)?.let { JSONObject(it.payloadJson) } ?: error("FIX55_CONTRACT_NOT_COMMITTED")
        if (!validateDescriptor(contract)) error("FIX55_CONTRACT_INVALID")
        return Snapshot(
            storeId = storeId,
            contract = contract,
            products = rows(context, userId, storeId, "products"),
            categories = rows(context, userId, storeId, "store_product_categories"),
            optionGroups = rows(context, userId, storeId, "store_product_option_groups"),
            optionItems = rows(context, userId, storeId, "store_product_option_items"),
            variants = rows(context, userId, storeId, "store_product_variants"),
            tierPrices = rows(context, userId, storeId, "store_product_tier_prices"),
            salePoints = rows(context, userId, storeId, "store_sale_points"),
            tables = rows(context, userId, storeId, "store_pos_tables"),
            customers = rows(context, userId, storeId, "store_customers")
        )
    }

    fun stats(context: Context, userId: Long, storeId: Long): Stats {
        // Catching Throwable means any failure in snapshot, including JSONException from a
        // malformed payload, yields a not-ready Stats instead of propagating.
        val data = try { snapshot(context, userId, storeId) } catch (_: Throwable) { return Stats(false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0) }
        var main = 0
        var add = 0
        for (index in 0 until data.products.length()) {
            // Kind is matched case-insensitively via Locale.ROOT; entries with another kind, no
            // kind, or that are not objects count toward neither total, so the two totals can sum
            // to less than products.length().
            when (data.products.optJSONObject(index)?.optString("kind")?.lowercase(Locale.ROOT)) {
                "main" -> main++
                "addon" -> add++
            }
        }
        return Stats(true, main, add, data.categories.length(), data.optionGroups.length(), data.optionItems.length(), data.variants.length(), data.tierPrices.length(), data.salePoints.length(), data.tables.length(), data.customers.length())
    }

    private fun rows(context: Context, userId: Long, storeId: Long, table: String): JSONArray {
        // For store 7 and store_pos_tables this gives the domain "store:7:store_pos_tables".
        val childDomain = "store:$storeId:$table"
        val childCount = UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, childDomain)
        // Counting first makes an oversized table fail outright instead of coming back cut off at
        // READ_LIMIT.
        if (childCount > READ_LIMIT) error("FIX55_READ_LIMIT_EXCEEDED_$table")
        val records = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, childDomain, READ_LIMIT)
        // A difference between the listed records and the count fails the read instead of
        // returning a partial table.
        if (records.size.toLong() != childCount) error("FIX55_RECORD_COUNT_MISMATCH_$table")
        return JSONArray().apply {
            // Sorting by canonical key gives an order that does not depend on how activeRecords
            // orders its result.
            records.sortedBy { it.canonicalKey }.forEach { record ->
                if (record.storeId != storeId || record.deleted) error("FIX55_RECORD_SCOPE_INVALID_$table")
                val payload = JSONObject(record.payloadJson)
                // The payload's own store_id must match as well; a payload lacking store_id reads
                // as 0 and fails.
                if (payload.optLong("store_id") != storeId) error("FIX55_PAYLOAD_SCOPE_INVALID_$table")
                put(payload)
            }
        }
    }

    /**
     * Each required key must exist and hold a non-negative value; a non-numeric value falls back
     * to -1 and fails, and extra keys are ignored.
     */
    private fun validateTableCounts(tables: JSONObject?): Boolean {
        if (tables == null) return false
        REQUIRED_TABLES.forEach { if (!tables.has(it) || tables.optInt(it, -1) < 0) return false }
        return true
    }
}

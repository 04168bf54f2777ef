/*
 * Validates a JSON read-authority policy and builds and compares offline POS catalog datasets.
 * validatePolicy accepts a policy only when every required string, flag and ordered domain list
 * matches exactly. buildCandidate turns a UserPosParityCatalogR617Fix55 snapshot into a dataset
 * shaped like the A5 dataset, recording relationship error codes as it goes. compare takes that
 * dataset and those errors, hashes products, categories and customers from both sides into SHA-256
 * digests of id-sorted canonical rows, and reports mismatch codes with only counts and hashes. The
 * object holds constants only, so no state is shared between calls.
 */
package com.evdatra.app

import android.content.Context
import java.math.BigDecimal
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object UserPosReadAuthorityR617Fix56 {
    /**
     * A policy passes validatePolicy only if its contract, stage and schema_version equal these
     * three values exactly.
     */
    const val CONTRACT = "yoren.app.local.pos_read_authority.fix56.v1"
    const val STAGE = "R617-FIX56"
    const val SCHEMA_VERSION = 56
    const val RELEASE = "YOREN_APP_POS_READ_AUTHORITY_R617_FIX56"
    const val SOURCE_SIGNED_A5 = "SIGNED_A5_FIX9_DATASET"
    const val SOURCE_LOCAL_DATA_CORE = "LOCAL_DATA_CORE_FIX55"
    const val SOURCE_LOCAL_DATA_CORE_RUNTIME = "LOCAL_DATA_CORE_FIX57"
    const val POLICY_TRANSPORT_DOMAIN = "pos_read_authority"
    /**
     * activePolicy accepts a policy record only if its canonical key equals this value.
     */
    const val POLICY_CANONICAL_KEY = "fix56:pos_read_authority"
    /**
     * Echoed into every diagnostics object, and required as the policy's
     * transactional_snapshot_authority.
     */
    const val TRANSACTION_AUTHORITY = "SIGNED_A5_LEASE_DATASET"

    /**
     * source is "NONE" or SOURCE_SIGNED_A5 in the resolutions built here, and
     * localDataCoreSelected is false in each of them; dataset is null whenever ready is false.
     */
    data class Resolution(val ready: Boolean, val code: String, val source: String, val dataset: JSONObject?, val diagnostics: JSONObject, val localDataCoreSelected: Boolean)

    /**
     * Both manifest validators read the nested object under POLICY_TRANSPORT_DOMAIN, so a manifest
     * without that key is rejected.
     */
    fun validateManifest(manifest: JSONObject): Boolean = validatePolicy(manifest.optJSONObject(POLICY_TRANSPORT_DOMAIN))

    fun validateStoreManifest(manifest: JSONObject): Boolean = validatePolicy(manifest.optJSONObject(POLICY_TRANSPORT_DOMAIN))

    /**
     * Checks run in order and the first failure returns false. A missing string key reads as "", a
     * missing int as 0 and a missing boolean as false, so any absent required field fails its
     * check.
     */
    fun validatePolicy(p: JSONObject?): Boolean {
        if (p == null || p.optString("contract") != CONTRACT || p.optString("stage") != STAGE || p.optInt("schema_version") != SCHEMA_VERSION) return false
        if (p.optString("candidate_catalog_authority") != "LOCAL_DATA_CORE_FIX55" || p.optString("fallback_catalog_authority") != SOURCE_SIGNED_A5) return false
        if (p.optString("transactional_snapshot_authority") != TRANSACTION_AUTHORITY || p.optString("local_order_authority") != "ENCRYPTED_A5_JOURNAL") return false
        if (p.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" || p.optString("activation_mode") != "SHADOW_EXACT_SEMANTIC_MATCH") return false
        if (!p.optBoolean("ui_catalog_cutover_enabled") || !p.optBoolean("fallback_required_on_any_mismatch")) return false
        if (!p.optBoolean("exact_product_id_set_required") || !p.optBoolean("exact_product_semantics_required") || !p.optBoolean("exact_category_semantics_required") || !p.optBoolean("exact_customer_semantics_required") || !p.optBoolean("relationship_integrity_required")) return false
        if (p.optString("diagnostics_payload") != "COUNTS_AND_SHA256_ONLY_NO_PII") return false
        if (!p.optBoolean("signed_manifest_required") || !p.optBoolean("atomic_bundle_commit_required")) return false
        /**
         * These flags use a default of true, so an absent key counts as enabled and rejects the
         * policy; each must be present and explicitly false. For example, a policy with no
         * "voucher_offline" key returns false here.
         */
        if (p.optBoolean("manual_discount_offline", true) || p.optBoolean("voucher_offline", true) || p.optBoolean("shipping_offline", true) || p.optBoolean("tracked_shared_stock_offline", true)) return false
        /**
         * single_order_enabled and auto_kill_switch_on must be explicitly true, while batch and
         * automatic sync must be present and false.
         */
        if (!p.optBoolean("single_order_enabled") || p.optBoolean("batch_enabled", true) || p.optBoolean("automatic_sync_enabled", true) || !p.optBoolean("auto_kill_switch_on")) return false
        if (p.optBoolean("fix40_generic_executor_enabled", true) || p.optBoolean("retired_a14_a18_production_import_client_enabled", true) || p.optBoolean("server_business_write_enabled", true) || p.optBoolean("device_archive_runtime_authority", true)) return false
        /**
         * exactStrings compares position by position, so the same domains in a different order, or
         * with an extra entry, fail validation.
         */
        return exactStrings(p.optJSONArray("compare_domains"), listOf("products", "categories", "option_groups", "option_items", "variants", "tier_prices", "customers")) && exactStrings(p.optJSONArray("transactional_passthrough_domains"), listOf("permissions", "sale_point_availability", "tables", "table_drafts", "lease"))
    }

    // Always fails closed with a non-ready resolution.
    fun resolve(context: Context): Resolution = try {
        context.applicationContext
        // error() throws IllegalStateException with this message, which the catch block turns into
        // the code. The message already matches [A-Z0-9_], so sanitize leaves it unchanged.
        error("FIX56_APP_VERSION_MISMATCH")
    } catch (failure: Throwable) {
        // Any Throwable becomes a non-ready result; a null message falls back to the generic code.
        // Diagnostics use store and sale point 0 with reason FAIL_CLOSED.
        Resolution(false, sanitize(failure.message ?: "FIX56_RESOLUTION_FAILED"), "NONE", null, emptyDiagnostics(0L, 0L, "FAIL_CLOSED"), false)
    }

    /**
     * Returns a policy only when exactly one active record exists in the domain. The count check
     * is paired with a limit of 2 and singleOrNull, so a second record seen by either read yields
     * null. The record must be non-deleted, carry the canonical key and have storeId 0.
     */
    private fun activePolicy(context: Context, userId: Long): JSONObject? {
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull() ?: return null
        if (record.deleted || record.canonicalKey != POLICY_CANONICAL_KEY || record.storeId != 0L) return null
        // A payload that is not valid JSON yields null instead of an exception.
        return try { JSONObject(record.payloadJson) } catch (_: Throwable) { null }
    }

    /**
     * Pairs the built dataset with its sorted relationship error codes, which compare turns into
     * RELATIONSHIP_INTEGRITY.
     */
    private data class Candidate(val dataset: JSONObject, val relationshipErrors: List<String>)

    private fun buildCandidate(a5: JSONObject, source: UserPosParityCatalogR617Fix55.Snapshot, storeId: Long, salePointId: Long): Candidate {
        /**
         * A linked set keeps each error code once; ten orphaned groups still add a single
         * OPTION_GROUP_PRODUCT_ORPHAN.
         */
        val errors = linkedSetOf<String>()
        /**
         * associateBy keeps the last row when A5 repeats a product id.
         */
        val a5Products = byId(a5.optJSONArray("products"))
        /**
         * Only active, non-deleted products survive, so every orphan check below treats inactive
         * products as absent.
         */
        val products = jsonObjects(source.products).filter(::activeProduct).sortedBy { it.optLong("id") }
        val productIds = uniqueIds(products, "PRODUCT", errors)
        /**
         * Categories and customers are not filtered by status; categories sort by kind, then
         * sort_order, then id.
         */
        val categories = jsonObjects(source.categories).sortedWith(compareBy({ it.optString("kind") }, { it.optInt("sort_order") }, { it.optLong("id") }))
        val categoryIds = uniqueIds(categories, "CATEGORY", errors)
        val groups = jsonObjects(source.optionGroups).filter(::activeRow).sortedWith(compareBy({ it.optLong("product_id") }, { it.optInt("sort_order") }, { it.optLong("id") }))
        val groupIds = uniqueIds(groups, "OPTION_GROUP", errors)
        val items = jsonObjects(source.optionItems).filter(::activeRow).sortedWith(compareBy({ it.optLong("product_id") }, { it.optLong("group_id") }, { it.optInt("sort_order") }, { it.optLong("id") }))
        /**
         * Item, variant, tier and customer ids are checked for validity and duplicates, but the
         * sets are not kept because nothing looks them up by id.
         */
        uniqueIds(items, "OPTION_ITEM", errors)
        val variants = jsonObjects(source.variants).filter(::activeRow).sortedWith(compareBy({ it.optLong("product_id") }, { it.optInt("sort_order") }, { it.optLong("id") }))
        uniqueIds(variants, "VARIANT", errors)
        val tiers = jsonObjects(source.tierPrices).filter(::activeRow).sortedWith(compareBy({ it.optLong("product_id") }, { it.optInt("min_qty") }, { it.optLong("id") }))
        uniqueIds(tiers, "TIER", errors)
        val customers = jsonObjects(source.customers).sortedBy { it.optLong("id") }
        uniqueIds(customers, "CUSTOMER", errors)

        groups.forEach { if (!productIds.contains(it.optLong("product_id"))) errors += "OPTION_GROUP_PRODUCT_ORPHAN" }
        items.forEach { if (!productIds.contains(it.optLong("product_id"))) errors += "OPTION_ITEM_PRODUCT_ORPHAN"; if (!groupIds.contains(it.optLong("group_id"))) errors += "OPTION_ITEM_GROUP_ORPHAN" }
        variants.forEach { if (!productIds.contains(it.optLong("product_id"))) errors += "VARIANT_PRODUCT_ORPHAN" }
        tiers.forEach { if (!productIds.contains(it.optLong("product_id"))) errors += "TIER_PRODUCT_ORPHAN" }
        /**
         * A category_id of 0 or a missing one means uncategorized and is not an orphan.
         */
        products.forEach { product -> val categoryId = product.optLong("category_id", 0L); if (categoryId > 0L && !categoryIds.contains(categoryId)) errors += "PRODUCT_CATEGORY_ORPHAN" }
        /**
         * The requested sale point must exist in the snapshot and be active; otherwise
         * SALE_POINT_SCOPE_MISSING is recorded.
         */
        if (jsonObjects(source.salePoints).none { it.optLong("id") == salePointId && activeRow(it) }) errors += "SALE_POINT_SCOPE_MISSING"

        /**
         * groupBy keeps the order of the sorted lists above, so nested groups, items, variants and
         * tiers come out in their sort order.
         */
        val groupsByProduct = groups.groupBy { it.optLong("product_id") }
        val itemsByGroup = items.groupBy { it.optLong("group_id") }
        val variantsByProduct = variants.groupBy { it.optLong("product_id") }
        val tiersByProduct = tiers.groupBy { it.optLong("product_id") }
        val productArray = JSONArray()
        products.forEach { product ->
            val id = product.optLong("id")
            val a5Product = a5Products[id]
            // A product missing from A5 is still emitted, with available_qty null and out_of_stock
            // false.
            if (a5Product == null) errors += "PRODUCT_NOT_IN_A5"
            val groupArray = JSONArray()
            groupsByProduct[id].orEmpty().forEach { group ->
                val groupId = group.optLong("id")
                // A blank input_type defaults to "single".
                val inputType = text(group, "input_type", 32).ifBlank { "single" }
                val optionArray = JSONArray()
                // An item filed under a group whose product differs from the item's own product_id
                // is flagged but still emitted.
                itemsByGroup[groupId].orEmpty().forEach { item -> if (item.optLong("product_id") != id) errors += "OPTION_ITEM_PRODUCT_GROUP_MISMATCH"; optionArray.put(JSONObject().put("id", item.optLong("id")).put("name", text(item, "name", 120)).put("code", text(item, "code", 80)).put("price_delta", number(item, "price_delta")).put("is_default", bool(item, "is_default")).put("color_hex", text(item, "color_hex", 20)).put("image_url", text(item, "image_url", 500))) }
                // min_select defaults to 0 and max_select to 1 when absent.
                groupArray.put(JSONObject().put("id", groupId).put("name", text(group, "name", 120)).put("code", text(group, "code", 80)).put("input_type", inputType).put("is_required", bool(group, "is_required")).put("min_select", group.optInt("min_select", 0)).put("max_select", group.optInt("max_select", 1)).put("placeholder", text(group, "placeholder", 190)).put("help_text", text(group, "help_text", 255)).put("display_style", text(group, "display_style", 40)).put("is_variant_axis", bool(group, "is_variant_axis")).put("is_price_affecting", bool(group, "is_price_affecting")).put("items", optionArray))
            }
            val variantArray = JSONArray()
            // attributes_json becomes an object or array; blank or unparseable text becomes {}.
            // price_override and stock_qty stay JSON null when absent or blank.
            variantsByProduct[id].orEmpty().forEach { variant -> variantArray.put(JSONObject().put("id", variant.optLong("id")).put("sku", text(variant, "sku", 80)).put("barcode", text(variant, "barcode", 80)).put("variant_label", text(variant, "variant_label", 160)).put("attributes", parseJsonValue(variant.opt("attributes_json"))).put("price_delta", number(variant, "price_delta")).put("price_override", nullableNumber(variant, "price_override")).put("stock_qty", nullableLong(variant, "stock_qty")).put("is_stock_tracked", bool(variant, "is_stock_tracked")).put("allow_backorder", bool(variant, "allow_backorder")).put("track_per_sale_point", bool(variant, "track_per_sale_point"))) }
            val tierArray = JSONArray()
            // min_qty is clamped to at least 1, so 0 or -3 is emitted as 1.
            tiersByProduct[id].orEmpty().forEach { tier -> tierArray.put(JSONObject().put("id", tier.optLong("id")).put("min_qty", maxOf(tier.optInt("min_qty", 1), 1)).put("unit_price", number(tier, "unit_price")).put("label", text(tier, "label", 160))) }
            // Kind is lowercased and restricted: "ADDON" becomes "addon", and "bundle" or blank
            // becomes "main".
            val productKind = text(product, "kind", 16).lowercase().takeIf { it == "main" || it == "addon" } ?: "main"
            // Stock figures come from the matching A5 row, not from the snapshot. The output key
            // image_url is read from the snapshot's "image" field.
            productArray.put(JSONObject().put("id", id).put("name", text(product, "name", 190)).put("kind", productKind).put("price", number(product, "price")).put("category_id", product.optLong("category_id", 0L)).put("image_url", text(product, "image", 500)).put("description", text(product, "description", 1000)).put("available_qty", a5Product?.opt("available_qty") ?: JSONObject.NULL).put("stock_tracked", bool(product, "is_stock_tracked")).put("out_of_stock", a5Product?.optBoolean("out_of_stock", false) ?: false).put("warranty_enabled", bool(product, "warranty_enabled")).put("warranty_days", product.optInt("warranty_days", 0)).put("updated_at_utc", product.opt("updated_at") ?: JSONObject.NULL).put("configuration", JSONObject().put("groups", groupArray).put("variants", variantArray).put("tiers", tierArray)))
        }
        val categoryArray = JSONArray(); categories.forEach { category -> categoryArray.put(JSONObject().put("id", category.optLong("id")).put("kind", text(category, "kind", 40)).put("code", text(category, "code", 80)).put("name", text(category, "name", 120)).put("is_system", bool(category, "is_system")).put("sort_order", category.optInt("sort_order", 0))) }
        /**
         * A user_id of zero, negative or missing is emitted as JSON null.
         */
        val customerArray = JSONArray(); customers.forEach { customer -> customerArray.put(JSONObject().put("id", customer.optLong("id")).put("user_id", nullablePositiveLong(customer, "user_id")).put("type", text(customer, "type", 24)).put("name", text(customer, "name", 120)).put("phone", text(customer, "phone", 32)).put("selectable", bool(customer, "selectable")).put("updated_at", text(customer, "updated_at", 64))) }
        /**
         * Tables, store, sale point and permissions are deep copies of A5 made by string
         * round-trip, so edits to the candidate do not reach a5.
         */
        val tables = deepArray(a5.optJSONArray("tables"))
        /**
         * The source_* counts equal the emitted counts. The _fix56_read_authority block records
         * which authority supplied catalog and transactional data and for which scope.
         */
        val dataset = JSONObject().put("dataset_contract", "YOREN_POS_OFFLINE_DATASET_V2_FIX9").put("dataset_schema_version", 2).put("data_parity_fix9", true).put("catalog_complete", true).put("customers_complete", true).put("atomic_replace_required", true).put("store", deepObject(a5.optJSONObject("store"))).put("sale_point", deepObject(a5.optJSONObject("sale_point"))).put("permissions", deepObject(a5.optJSONObject("permissions"))).put("categories", categoryArray).put("tables", tables).put("products", productArray).put("customers", customerArray).put("counts", JSONObject().put("products", productArray.length()).put("source_products", productArray.length()).put("categories", categoryArray.length()).put("source_categories", categoryArray.length()).put("tables", tables.length()).put("source_tables", tables.length()).put("table_drafts", countTableDrafts(tables)).put("customers", customerArray.length()).put("source_customers", customerArray.length())).put("customer_data_scope", "POS_MINIMAL_V1").put("customer_fields", JSONArray(listOf("id", "user_id", "type", "name", "phone", "selectable", "updated_at"))).put("customer_retention", "LEASE_BOUND_ENCRYPTED_DEVICE_ONLY").put("contains_customer_data", true).put("contains_customer_sensitive_fields", false).put("contains_order_data", false).put("contains_table_draft_data", true).put("contains_driver_data", false).put("_fix56_read_authority", JSONObject().put("catalog", "LOCAL_DATA_CORE_FIX55").put("transactional", TRANSACTION_AUTHORITY).put("store_id", storeId).put("sale_point_id", salePointId))
        return Candidate(dataset, errors.toList().sorted())
    }

    private fun compare(a5: JSONObject, local: JSONObject, storeId: Long, salePointId: Long, relationshipErrors: List<String>): JSONObject {
        // Any relationship error adds RELATIONSHIP_INTEGRITY even when every hash matches.
        val mismatches = linkedSetOf<String>(); if (relationshipErrors.isNotEmpty()) mismatches += "RELATIONSHIP_INTEGRITY"
        val a5Products = a5.optJSONArray("products") ?: JSONArray(); val localProducts = local.optJSONArray("products") ?: JSONArray()
        val a5Categories = a5.optJSONArray("categories") ?: JSONArray(); val localCategories = local.optJSONArray("categories") ?: JSONArray()
        val a5Customers = a5.optJSONArray("customers") ?: JSONArray(); val localCustomers = local.optJSONArray("customers") ?: JSONArray()
        // idSet drops ids of zero or below, so rows without a valid id do not affect this check.
        if (idSet(a5Products) != idSet(localProducts)) mismatches += "PRODUCT_ID_SET"
        // Hashes depend on field values but not row order, because semanticHash sorts rows by id
        // before hashing.
        val productA5Hash = semanticHash(a5Products, ::productSemantic); val productLocalHash = semanticHash(localProducts, ::productSemantic); if (productA5Hash != productLocalHash) mismatches += "PRODUCT_SEMANTICS"
        val categoryA5Hash = semanticHash(a5Categories, ::categorySemantic); val categoryLocalHash = semanticHash(localCategories, ::categorySemantic); if (categoryA5Hash != categoryLocalHash) mismatches += "CATEGORY_SEMANTICS"
        val customerA5Hash = semanticHash(a5Customers, ::customerSemantic); val customerLocalHash = semanticHash(localCustomers, ::customerSemantic); if (customerA5Hash != customerLocalHash) mismatches += "CUSTOMER_SEMANTICS"
        // The diagnostics carry only codes, counts and hex digests, with no row content.
        return JSONObject().put("stage", STAGE).put("schema_version", SCHEMA_VERSION).put("store_id", storeId).put("sale_point_id", salePointId).put("mode", "SHADOW_EXACT_SEMANTIC_MATCH").put("exact_match", mismatches.isEmpty()).put("mismatch_codes", JSONArray(mismatches.toList())).put("relationship_error_codes", JSONArray(relationshipErrors)).put("contains_pii", false).put("diagnostics_payload", "COUNTS_AND_SHA256_ONLY_NO_PII").put("a5_counts", JSONObject().put("products", a5Products.length()).put("categories", a5Categories.length()).put("customers", a5Customers.length())).put("local_counts", JSONObject().put("products", localProducts.length()).put("categories", localCategories.length()).put("customers", localCustomers.length())).put("a5_hashes", JSONObject().put("products", productA5Hash).put("categories", categoryA5Hash).put("customers", customerA5Hash)).put("local_hashes", JSONObject().put("products", productLocalHash).put("categories", categoryLocalHash).put("customers", customerLocalHash)).put("transactional_snapshot_authority", TRANSACTION_AUTHORITY).put("production_write_authority", "FIX48_EXACT_SINGLE_ORDER_ONLY").put("batch_enabled", false).put("automatic_sync_enabled", false).put("auto_kill_switch_on", true)
    }

    private fun productSemantic(row: JSONObject): String { val configuration = row.optJSONObject("configuration") ?: JSONObject(); val groups = configuration.optJSONArray("groups") ?: JSONArray(); val variants = configuration.optJSONArray("variants") ?: JSONArray(); val tiers = configuration.optJSONArray("tiers") ?: JSONArray(); return listOf(row.optLong("id").toString(), text(row, "name", 190), text(row, "kind", 16).lowercase(), decimal(row.opt("price")), row.optLong("category_id").toString(), text(row, "image_url", 500), text(row, "description", 1000), bool(row, "stock_tracked").toString(), bool(row, "warranty_enabled").toString(), row.optInt("warranty_days").toString(), semanticRows(groups) { group -> listOf(group.optLong("id"), text(group, "name", 120), text(group, "code", 80), text(group, "input_type", 32), bool(group, "is_required"), group.optInt("min_select"), group.optInt("max_select"), text(group, "placeholder", 190), text(group, "help_text", 255), text(group, "display_style", 40), bool(group, "is_variant_axis"), bool(group, "is_price_affecting"), semanticRows(group.optJSONArray("items") ?: JSONArray()) { item -> listOf(item.optLong("id"), text(item, "name", 120), text(item, "code", 80), decimal(item.opt("price_delta")), bool(item, "is_default"), text(item, "color_hex", 20), text(item, "image_url", 500)).joinToString("|") } ).joinToString("|") }, semanticRows(variants) { variant -> listOf(variant.optLong("id"), text(variant, "sku", 80), text(variant, "barcode", 80), text(variant, "variant_label", 160), canonicalJson(variant.opt("attributes")), decimal(variant.opt("price_delta")), decimalNullable(variant.opt("price_override")), longNullable(variant.opt("stock_qty")), bool(variant, "is_stock_tracked"), bool(variant, "allow_backorder"), bool(variant, "track_per_sale_point")).joinToString("|") }, semanticRows(tiers) { tier -> listOf(tier.optLong("id"), tier.optInt("min_qty"), decimal(tier.opt("unit_price")), text(tier, "label", 160)).joinToString("|") }).joinToString("\u001F") }

    private fun categorySemantic(row: JSONObject): String = listOf(row.optLong("id"), text(row, "kind", 40), text(row, "code", 80), text(row, "name", 120), bool(row, "is_system"), row.optInt("sort_order")).joinToString("|")
    private fun customerSemantic(row: JSONObject): String = listOf(row.optLong("id"), longNullable(row.opt("user_id")), text(row, "type", 24), text(row, "name", 120), text(row, "phone", 32), bool(row, "selectable"), text(row, "updated_at", 64)).joinToString("|")
    /**
     * Example: rows with ids 5 and 2 serialize as row 2, then a newline, then row 5, and that
     * string is hashed.
     */
    private fun semanticHash(array: JSONArray, serializer: (JSONObject) -> String): String = sha256(jsonObjects(array).sortedBy { it.optLong("id") }.joinToString("\n", transform = serializer))
    private fun semanticRows(array: JSONArray, serializer: (JSONObject) -> String): String = jsonObjects(array).sortedBy { it.optLong("id") }.joinToString(";", transform = serializer)
    private fun idSet(array: JSONArray): Set<Long> = jsonObjects(array).mapNotNull { row -> row.optLong("id").takeIf { it > 0L } }.toSet()
    private fun byId(array: JSONArray?): Map<Long, JSONObject> = jsonObjects(array ?: JSONArray()).associateBy { it.optLong("id") }
    /**
     * Ids [3, 3, 0] return {3} and add one CUSTOMER_ID_INVALID_OR_DUPLICATE-style code for the
     * domain, covering both the duplicate and the zero.
     */
    private fun uniqueIds(rows: List<JSONObject>, domain: String, errors: MutableSet<String>): Set<Long> { val ids = linkedSetOf<Long>(); rows.forEach { row -> val id = row.optLong("id"); if (id <= 0L || !ids.add(id)) errors += "${domain}_ID_INVALID_OR_DUPLICATE" }; return ids }
    /**
     * Entries that are not JSON objects are skipped silently.
     */
    private fun jsonObjects(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull(array::optJSONObject)
    /**
     * A non-null, non-blank product_deleted_at excludes the product even if its status is active.
     */
    private fun activeProduct(row: JSONObject): Boolean { if (!activeRow(row)) return false; if (!row.isNull("product_deleted_at") && row.optString("product_deleted_at").isNotBlank()) return false; return true }
    /**
     * Status is trimmed and lowercased, so " Active " passes; a numeric status 1 reads as "1" and
     * also passes.
     */
    private fun activeRow(row: JSONObject): Boolean = row.optString("status").trim().lowercase() in setOf("active", "1", "true")
    /**
     * Numbers are truncated before the zero test, so 0.5 reads as false. Strings count as true
     * only for 1, true, yes, on or active; anything else is false.
     */
    private fun bool(row: JSONObject, key: String): Boolean { val value = row.opt(key); return when (value) { is Boolean -> value; is Number -> value.toInt() != 0; null -> false; else -> value.toString().trim().lowercase() in setOf("1", "true", "yes", "on", "active") } }
    /**
     * Unparseable or missing values become BigDecimal zero. Values are normalized first, so
     * "10.00" is emitted as 10.
     */
    private fun number(row: JSONObject, key: String): Any = runCatching { BigDecimal(decimal(row.opt(key))) }.getOrDefault(BigDecimal.ZERO)
    /**
     * Emits JSON null for an absent, null or blank value; otherwise it emits the normalized
     * number.
     */
    private fun nullableNumber(row: JSONObject, key: String): Any = if (row.has(key) && !row.isNull(key) && row.optString(key).isNotBlank()) number(row, key) else JSONObject.NULL
    private fun nullableLong(row: JSONObject, key: String): Any = if (row.has(key) && !row.isNull(key) && row.optString(key).isNotBlank()) row.optLong(key) else JSONObject.NULL
    private fun nullablePositiveLong(row: JSONObject, key: String): Any = row.optLong(key, 0L).takeIf { it > 0L } ?: JSONObject.NULL
    /**
     * Trims before truncating; a missing key gives "".
     */
    private fun text(row: JSONObject, key: String, max: Int): String = row.optString(key, "").trim().take(max)
    /**
     * "12.500" gives "12.5" and "1E+3" gives "1000"; blank, "null" and unparseable input all give
     * "0".
     */
    private fun decimal(value: Any?): String = runCatching { BigDecimal(value?.toString()?.takeIf { it.isNotBlank() && it != "null" } ?: "0").stripTrailingZeros().toPlainString() }.getOrDefault("0")
    private fun decimalNullable(value: Any?): String = if (value == null || value == JSONObject.NULL || value.toString().isBlank() || value.toString() == "null") "null" else decimal(value)
    /**
     * Only whole-number text survives: "7" gives "7", while "7.0" or "abc" gives "null".
     */
    private fun longNullable(value: Any?): String = if (value == null || value == JSONObject.NULL || value.toString().isBlank() || value.toString() == "null") "null" else value.toString().toLongOrNull()?.toString() ?: "null"
    private fun deepArray(value: JSONArray?): JSONArray = JSONArray(value?.toString() ?: "[]")
    private fun deepObject(value: JSONObject?): JSONObject = JSONObject(value?.toString() ?: "{}")
    /**
     * A table counts as drafted only when its draft object has a version greater than 0.
     */
    private fun countTableDrafts(tables: JSONArray): Int = jsonObjects(tables).count { (it.optJSONObject("draft")?.optLong("version") ?: 0L) > 0L }
    /**
     * Already-parsed objects and arrays pass through. Text starting with "[" parses as an array,
     * other text as an object, and failures give {}.
     */
    private fun parseJsonValue(value: Any?): Any { if (value == null || value == JSONObject.NULL) return JSONObject(); if (value is JSONObject || value is JSONArray) return value; val trimmed = value.toString().trim(); if (trimmed.isBlank()) return JSONObject(); return runCatching { if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed) }.getOrElse { JSONObject() } }
    /**
     * Object keys are sorted and numbers normalized, so {"b":1,"a":2.0} and {"a":2,"b":1} produce
     * the same string and the same hash.
     */
    private fun canonicalJson(value: Any?): String = when (value) { is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key -> JSONObject.quote(key) + ":" + canonicalJson(value.opt(key)) }; is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }; null, JSONObject.NULL -> "null"; is Number -> decimal(value); is Boolean -> value.toString(); else -> JSONObject.quote(value.toString()) }
    /**
     * Produces 64 lowercase hex characters.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    private fun exactStrings(array: JSONArray?, expected: List<String>): Boolean = array != null && array.length() == expected.size && expected.indices.all { array.optString(it) == expected[it] }
    /**
     * Marks the A5 dataset as ready while leaving the local core unselected.
     */
    private fun fallback(dataset: JSONObject?, code: String, diagnostics: JSONObject): Resolution = Resolution(true, code, SOURCE_SIGNED_A5, dataset, diagnostics, false)
    /**
     * Reports exact_match false with the reason as the only mismatch code; counts and hashes are
     * omitted.
     */
    private fun emptyDiagnostics(storeId: Long, salePointId: Long, reason: String): JSONObject = JSONObject().put("stage", STAGE).put("schema_version", SCHEMA_VERSION).put("store_id", storeId).put("sale_point_id", salePointId).put("mode", "SHADOW_EXACT_SEMANTIC_MATCH").put("exact_match", false).put("mismatch_codes", JSONArray().put(reason)).put("contains_pii", false).put("diagnostics_payload", "COUNTS_AND_SHA256_ONLY_NO_PII").put("transactional_snapshot_authority", TRANSACTION_AUTHORITY).put("production_write_authority", "FIX48_EXACT_SINGLE_ORDER_ONLY").put("batch_enabled", false).put("automatic_sync_enabled", false).put("auto_kill_switch_on", true)
    /**
     * Example: "bad input!" is uppercased, has its space and "!" replaced with "_", and is trimmed
     * of underscores to give "BAD_INPUT". A result left empty falls back to the generic code.
     */
    private fun sanitize(value: String): String = value.uppercase().replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(120).ifBlank { "FIX56_RESOLUTION_FAILED" }
}

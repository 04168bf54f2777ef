/*
 * Prices one offline sale line for a configured main product. The request is checked against the
 * product JSON, then the variant price is applied, then the single best quantity tier, then the
 * option deltas. Option counts and required custom inputs are validated per group, and a line JSON
 * with a nested price proof is built. Every rejection is an IllegalStateException carrying an A14_
 * code. Order matters: a positive tier price replaces the unit price outright, so it discards any
 * variant override or delta.
 */
package com.evdatra.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Engine offline Store Pro V2 cho màn hình cấu hình nâng cao.
object PosOfflineAdvancedPricingR617A14 {
    /**
     * A variantId of 0 means no variant. Option ids of zero or less are dropped, duplicates are
     * collapsed, and custom values are keyed by group id.
     */
    data class Request(
        val productId: Long,
        val quantity: Int,
        val variantId: Long = 0L,
        val selectedOptionIds: List<Long> = emptyList(),
        val customValues: Map<Long, String> = emptyMap(),
    )

    /**
     * Fails through check or throw at the first broken rule. A successful call returns a new line
     * with a fresh random line_uuid each time.
     */
    fun resolve(product: JSONObject, request: Request): JSONObject {
        check(request.productId > 0L && product.optLong("id") == request.productId) { "A14_PRODUCT_ID_MISMATCH" }
        check(request.quantity in 1..999) { "A14_QTY_INVALID" }
        check(product.optString("kind", "main") == "main") { "A14_ADDON_STANDALONE_NOT_SUPPORTED" }
        check(!product.optBoolean("out_of_stock", false)) { "A14_PRODUCT_OUT_OF_STOCK" }

        val config = product.optJSONObject("configuration") ?: JSONObject()
        val groups = config.optJSONArray("groups") ?: JSONArray()
        val variants = config.optJSONArray("variants") ?: JSONArray()
        val tiers = config.optJSONArray("tiers") ?: JSONArray()

        /**
         * Rounded to 2 decimals HALF_UP, and a missing or unparseable price becomes 0.00. base
         * itself stays unchanged and is only reported.
         */
        var base = money(product.opt("price"))
        var unit = base
        var variantLabel = ""
        var variantStockTracked = false
        var variantAllowBackorder = false
        var variantStockQty: Int? = null
        var variantAttributes: Any = JSONArray()

        if (request.variantId > 0L) {
            val variant = findById(variants, request.variantId)
                ?: throw IllegalStateException("A14_VARIANT_NOT_FOUND")
            variantLabel = variant.optString("variant_label")
            variantStockTracked = variant.optBoolean("is_stock_tracked", false)
            variantAllowBackorder = variant.optBoolean("allow_backorder", false)
            variantStockQty = if (variant.isNull("stock_qty")) null else variant.optInt("stock_qty")
            variantAttributes = variant.opt("attributes") ?: JSONArray()
            // A stock-tracked variant stops pricing here, before its price is applied.
            check(!variantStockTracked) { "A14_VARIANT_STOCK_COMMIT_DEFERRED" }
            // isNull is also true for a missing key, so the delta path runs unless an override is
            // present. Example: unit 10.00 plus delta "1.255" gives 11.255, which rounds to 11.26.
            unit = if (!variant.isNull("price_override")) money(variant.opt("price_override"))
                else unit.add(decimal(variant.opt("price_delta"))).setScale(2, RoundingMode.HALF_UP)
        }

        // Chọn tier đúng nghiệp vụ Store Pro V2: áp đúng một mức thang giá có min_qty
        // lớn nhất không vượt quá số lượng đang bán. Không cộng chồng phần dư.
        var selectedTier: JSONObject? = null
        /**
         * Tier min_qty below 1 counts as 1, and on equal min_qty the first tier is kept because
         * the comparison is strict. Example: tiers 1, 5 and 10 with quantity 7 select the tier at
         * 5.
         */
        for (index in 0 until tiers.length()) {
            val tier = tiers.optJSONObject(index) ?: continue
            val minQty = tier.optInt("min_qty", 1).coerceAtLeast(1)
            if (minQty <= request.quantity && (selectedTier == null || minQty > selectedTier.optInt("min_qty", 1))) {
                selectedTier = tier
            }
        }
        /**
         * A selected tier with a zero, negative or unparseable unit_price still appears in the
         * snapshot but leaves unit unchanged.
         */
        if (selectedTier != null && decimal(selectedTier.opt("unit_price")) > BigDecimal.ZERO) {
            unit = money(selectedTier.opt("unit_price"))
        }

        /**
         * Groups or items with an id of zero or less are skipped. A repeated id overwrites the
         * earlier entry, and each option keeps its owning group for counting.
         */
        val groupMap = LinkedHashMap<Long, JSONObject>()
        val optionMap = LinkedHashMap<Long, Pair<JSONObject, JSONObject>>()
        for (index in 0 until groups.length()) {
            val group = groups.optJSONObject(index) ?: continue
            val groupId = group.optLong("id")
            if (groupId <= 0L) continue
            groupMap[groupId] = group
            val items = group.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val itemId = item.optLong("id")
                if (itemId > 0L) optionMap[itemId] = group to item
            }
        }

        val cleanSelected = request.selectedOptionIds.filter { it > 0L }.distinct()
        val countByGroup = LinkedHashMap<Long, Int>()
        val selectedArray = JSONArray()
        var optionTotal = BigDecimal.ZERO
        /**
         * An unknown option id aborts the whole line. Each delta is rounded before it is summed,
         * and the per-group counts feed the min and max checks below.
         */
        cleanSelected.forEach { itemId ->
            val pair = optionMap[itemId] ?: throw IllegalStateException("A14_OPTION_NOT_FOUND")
            val group = pair.first
            val item = pair.second
            val groupId = group.optLong("id")
            countByGroup[groupId] = (countByGroup[groupId] ?: 0) + 1
            val delta = decimal(item.opt("price_delta")).setScale(2, RoundingMode.HALF_UP)
            optionTotal = optionTotal.add(delta)
            selectedArray.put(JSONObject().apply {
                put("group_id", groupId)
                put("group_name", group.optString("name"))
                put("option_item_id", itemId)
                put("name", item.optString("name"))
                put("price_delta", delta.toDouble())
            })
        }

        val customArray = JSONArray()
        val customTextByGroup = LinkedHashMap<Long, String>()
        /**
         * The group must exist even when its type is single or multiple, yet values for those
         * types are then ignored. An unknown input_type falls back to single, so its value is also
         * dropped.
         */
        request.customValues.forEach { (groupId, rawValue) ->
            val group = groupMap[groupId] ?: throw IllegalStateException("A14_CUSTOM_GROUP_NOT_FOUND")
            val type = allowedType(group.optString("input_type", "single"))
            if (type == "single" || type == "multiple") return@forEach
            // Toggle becomes "1" for "1" or any casing of "true", otherwise "0". Number input is
            // cut to 60 characters and other text to 300, after trimming.
            val value = when (type) {
                "toggle" -> if (rawValue == "1" || rawValue.equals("true", true)) "1" else "0"
                "number" -> rawValue.trim().take(60)
                else -> rawValue.trim().take(300)
            }
            customTextByGroup[groupId] = value
            customArray.put(JSONObject().apply {
                put("group_id", groupId)
                put("group_name", group.optString("name"))
                put("input_type", type)
                // Toggles are stored as the integer 0 or 1, other types as text.
                put("value", if (type == "toggle") value.toInt() else value)
                put("label", "")
            })
        }

        /**
         * Runs over every group, not just the ones in the request, so a required group left out
         * still fails. Example: required, min 0, max 2 makes effectiveMin 1, so 0 picks fail as
         * missing and 3 picks fail as too many.
         */
        groupMap.forEach { (groupId, group) ->
            val type = allowedType(group.optString("input_type", "single"))
            if (type == "single" || type == "multiple") {
                val selectedCount = countByGroup[groupId] ?: 0
                val min = group.optInt("min_select", 0).coerceAtLeast(0)
                val max = group.optInt("max_select", 1).coerceAtLeast(1)
                val effectiveMin = if (group.optBoolean("is_required", false) && min <= 0) 1 else min
                check(selectedCount >= effectiveMin) { "A14_REQUIRED_OPTION_MISSING" }
                check(selectedCount <= max) { "A14_TOO_MANY_OPTIONS" }
            } else if (group.optBoolean("is_required", false)) {
                val value = customTextByGroup[groupId].orEmpty()
                // A required toggle must be switched on. A required note or number must be
                // non-blank after the earlier trimming.
                check(if (type == "toggle") value == "1" else value.isNotBlank()) { "A14_REQUIRED_OPTION_MISSING" }
            }
        }

        /**
         * Example: unit 11.26 plus options 2.50 gives 13.76, and at quantity 3 the line total is
         * 41.28.
         */
        val finalUnitPrice = unit.add(optionTotal).setScale(2, RoundingMode.HALF_UP)
        val lineTotal = finalUnitPrice.multiply(BigDecimal(request.quantity)).setScale(2, RoundingMode.HALF_UP)
        /**
         * Reports the raw tier fields, not the coerced min_qty. The unit_price is written as a
         * double.
         */
        val tierSnapshot = selectedTier?.let { tier ->
            JSONObject().apply {
                put("id", tier.optLong("id"))
                put("min_qty", tier.optInt("min_qty"))
                put("unit_price", decimal(tier.opt("unit_price")).toDouble())
                put("label", tier.optString("label"))
            }
        }

        /**
         * Records each input of the derivation so the final unit price can be retraced from base,
         * variant, tier and options.
         */
        val pricingProof = JSONObject().apply {
            put("product_id", request.productId)
            put("product_name", product.optString("name"))
            put("base_unit_price", base.toPlainString())
            put("variant_id", if (request.variantId > 0L) request.variantId else JSONObject.NULL)
            put("variant_label", variantLabel)
            put("variant_attributes", variantAttributes)
            put("tier", tierSnapshot ?: JSONObject.NULL)
            put("selected_options", selectedArray)
            put("custom_values", customArray)
            put("option_total", optionTotal.setScale(2, RoundingMode.HALF_UP).toPlainString())
            put("final_unit_price", finalUnitPrice.toPlainString())
            put("engine", "store_pro_v2_dynamic_attribute_price_offline_a14")
        }

        return JSONObject().apply {
            put("line_uuid", UUID.randomUUID().toString())
            put("product_id", request.productId)
            put("product_name_snapshot", product.optString("name"))
            put("quantity", request.quantity)
            put("unit_price", finalUnitPrice.toPlainString())
            put("base_unit_price", base.toPlainString())
            put("option_total", optionTotal.setScale(2, RoundingMode.HALF_UP).toPlainString())
            put("final_unit_price", finalUnitPrice.toPlainString())
            put("line_total", lineTotal.toPlainString())
            put("stock_tracked", product.optBoolean("stock_tracked", false))
            // Trailing zeros are stripped, so "5.00" is written as "5". A missing or null value is
            // written as JSON null.
            put("snapshot_available_qty", if (product.isNull("available_qty")) JSONObject.NULL else decimal(product.opt("available_qty")).stripTrailingZeros().toPlainString())
            put("configuration_mode", "ADVANCED_PRODUCT_A14")
            put("variant_id", if (request.variantId > 0L) request.variantId else JSONObject.NULL)
            put("variant_label", variantLabel)
            put("variant_stock_tracked", variantStockTracked)
            put("variant_allow_backorder", variantAllowBackorder)
            put("snapshot_variant_stock_qty", variantStockQty ?: JSONObject.NULL)
            put("selected_options", selectedArray)
            put("custom_values", customArray)
            put("tier", tierSnapshot ?: JSONObject.NULL)
            put("price_proof", pricingProof)
        }
    }

    /**
     * Linear scan that returns the first object whose id matches, skipping entries that are not
     * objects.
     */
    private fun findById(array: JSONArray, id: Long): JSONObject? {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            if (item.optLong("id") == id) return item
        }
        return null
    }

    /**
     * Trims and lowercases with Locale.ROOT, so the result does not depend on the device locale.
     * Any other value becomes single.
     */
    private fun allowedType(value: String): String = when (value.trim().lowercase(Locale.ROOT)) {
        "single", "multiple", "note", "number", "toggle" -> value.trim().lowercase(Locale.ROOT)
        else -> "single"
    }

    /**
     * Parses the value's text form, and null or non-numeric input yields zero instead of throwing.
     */
    private fun decimal(value: Any?): BigDecimal {
        return runCatching { BigDecimal(value?.toString()?.trim().orEmpty()) }.getOrDefault(BigDecimal.ZERO)
    }

    /**
     * All money amounts pass through here to get a fixed scale of 2 with HALF_UP rounding.
     */
    private fun money(value: Any?): BigDecimal = decimal(value).setScale(2, RoundingMode.HALF_UP)
}

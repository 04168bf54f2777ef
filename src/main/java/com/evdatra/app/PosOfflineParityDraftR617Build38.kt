/*
 * Keeps a point-of-sale cart draft for each table on the device, plus an index for each store and
 * sale point that records the active table and the unit count in each table's draft. Drafts and
 * the index are JSON objects stored through PosOfflineSecureDatabaseR617A3 under keys built from
 * the store, sale point and table ids. A successful save rewrites the draft and then refreshes
 * that table's entry in the index, and clear saves an empty draft, which drops the table from the
 * index. Reads reject records whose type tag, schema version or stored ids differ from the
 * request. Public methods are synchronized on this object, so the index read-modify-write steps do
 * not interleave within the process.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineParityDraftR617Build38 {
    /**
     * valid() requires a positive store id and sale point id and a table id of zero or more, so
     * table 0 is accepted.
     */
    data class Scope(val storeId: Long, val salePointId: Long, val tableId: Long)

    data class Draft(
        val cart: List<PosOfflineOrderJournalR617A5.AdvancedRequestedItem> = emptyList(),
        val customerId: Long = 0L,
        val paymentMethod: String = "cash",
        val cashReceived: String = "",
        val discountType: String = "none",
        val discountValue: String = "",
        val discountNote: String = "",
        val orderNote: String = "",
        val voucherIntentCode: String = "",
        val fulfillmentMode: String = "pickup",
        val shippingAddress: String = "",
        val updatedAtEpochMs: Long = 0L,
    ) {
        /**
         * Each line is clamped to 0..999 before summing; for example, quantities 3 and 1200 give 3
         * + 999 = 1002. save rejects out-of-range lines, so for a saved draft this is the raw sum,
         * at most 100 × 999 = 99,900.
         */
        fun quantityCount(): Int = cart.sumOf { it.quantity.coerceIn(0, MAX_QTY) }
    }

    /**
     * activeTableId is 0 when none is stored, and quantities holds only table ids with a positive
     * unit count.
     */
    data class Index(val activeTableId: Long = 0L, val quantities: Map<Long, Int> = emptyMap())

    @Synchronized
    fun load(context: Context, scope: Scope): Draft? {
        if (!scope.valid()) return null
        /**
         * A missing record and a storage exception both end as null.
         */
        val root = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, draftKey(scope)) }.getOrNull() ?: return null
        if (root.optString("type") != "YOREN_BUILD38_POS_TABLE_DRAFT" || root.optInt("schema_version") != SCHEMA) return null
        val storedScope = Scope(root.optLong("store_id"), root.optLong("sale_point_id"), root.optLong("table_id"))
        /**
         * The ids stored inside the record must match the requested scope as well as the key, or
         * the draft is ignored.
         */
        if (storedScope != scope) return null
        /**
         * toDraft returns null for the whole draft if any cart line fails its checks.
         */
        return root.toDraft()
    }

    @Synchronized
    fun save(context: Context, scope: Scope, draft: Draft): Boolean {
        // An oversized or out-of-range cart makes the whole save fail rather than being trimmed.
        if (!scope.valid() || draft.cart.size > MAX_LINES) return false
        if (draft.cart.any { !it.isBounded() }) return false
        val cart = JSONArray()
        draft.cart.forEach { item ->
            val selected = JSONArray(); item.selectedOptionIds.distinct().forEach { if (it > 0L) selected.put(it) }
            // Custom values are written in ascending id order, and each value is cut to 240
            // characters.
            val custom = JSONObject(); item.customValues.toSortedMap().forEach { (id, value) -> if (id > 0L) custom.put(id.toString(), value.take(240)) }
            cart.put(JSONObject()
                .put("product_id", item.productId)
                .put("quantity", item.quantity)
                .put("variant_id", item.variantId)
                .put("selected_option_ids", selected)
                .put("custom_values", custom)
                .put("line_note", item.lineNote.take(240)))
        }
        // The stored timestamp comes from the clock at save time, and draft.updatedAtEpochMs is
        // not written.
        val now = System.currentTimeMillis()
        // Enumerated fields are normalized here and again in toDraft: any payment other than
        // "transfer" becomes cash, any discount type other than percent or amount becomes none,
        // and any mode other than delivery becomes pickup.
        val root = JSONObject()
            .put("type", "YOREN_BUILD38_POS_TABLE_DRAFT")
            .put("schema_version", SCHEMA)
            .put("store_id", scope.storeId)
            .put("sale_point_id", scope.salePointId)
            .put("table_id", scope.tableId)
            .put("cart", cart)
            .put("customer_id", draft.customerId.coerceAtLeast(0L))
            .put("payment_method", if (draft.paymentMethod == "transfer") "transfer" else "cash")
            .put("cash_received", draft.cashReceived.take(32))
            .put("discount_type", draft.discountType.takeIf { it in setOf("percent", "amount") } ?: "none")
            .put("discount_value", draft.discountValue.take(32))
            .put("discount_note", draft.discountNote.take(160))
            .put("order_note", draft.orderNote.take(500))
            .put("voucher_intent_code", draft.voucherIntentCode.take(80))
            .put("fulfillment_mode", if (draft.fulfillmentMode == "delivery") "delivery" else "pickup")
            .put("shipping_address", draft.shippingAddress.take(500))
            .put("updated_at_epoch_ms", now)
            .put("device_only", true)
            .put("auto_server_sync", false)
        val saved = runCatching { PosOfflineSecureDatabaseR617A3.putSecureJson(context.applicationContext, draftKey(scope), root); true }.getOrDefault(false)
        // The index is touched only after the draft write succeeds; its own result is not checked,
        // so save can return true even if the index write failed.
        if (saved) updateIndex(context.applicationContext, scope.storeId, scope.salePointId, scope.tableId, draft.quantityCount())
        return saved
    }

    /**
     * Writes an empty draft instead of deleting the record, so load then returns an empty Draft,
     * and the zero unit count removes the table from the index.
     */
    @Synchronized
    fun clear(context: Context, scope: Scope): Boolean = save(context, scope, Draft())

    @Synchronized
    fun loadIndex(context: Context, storeId: Long, salePointId: Long): Index {
        if (storeId <= 0L || salePointId <= 0L) return Index()
        val root = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, indexKey(storeId, salePointId)) }.getOrNull() ?: return Index()
        // A record under the key whose tag, version or ids do not match reads as an empty Index.
        if (root.optString("type") != "YOREN_BUILD38_POS_DRAFT_INDEX" || root.optInt("schema_version") != SCHEMA || root.optLong("store_id") != storeId || root.optLong("sale_point_id") != salePointId) return Index()
        val quantities = LinkedHashMap<Long, Int>()
        val object_ = root.optJSONObject("quantities") ?: JSONObject()
        val keys = object_.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Keys that are not numbers are skipped, counts are clamped to 0..99,900, and zero
            // counts are left out.
            val id = key.toLongOrNull() ?: continue
            if (id >= 0L) {
                val count = object_.optInt(key, 0).coerceIn(0, MAX_QTY * MAX_LINES)
                if (count > 0) quantities[id] = count
            }
        }
        return Index(root.optLong("active_table_id").coerceAtLeast(0L), quantities)
    }

    @Synchronized
    fun saveActiveTable(context: Context, storeId: Long, salePointId: Long, tableId: Long): Boolean {
        // Keeps the stored quantities and replaces only the active table id; table 0 is allowed.
        if (storeId <= 0L || salePointId <= 0L || tableId < 0L) return false
        val current = loadIndex(context, storeId, salePointId)
        return writeIndex(context.applicationContext, storeId, salePointId, tableId, current.quantities)
    }

    /**
     * Runs only inside the synchronized save, so reading and rewriting the index happen as one
     * step; the active table is carried over unchanged.
     */
    private fun updateIndex(context: Context, storeId: Long, salePointId: Long, tableId: Long, quantity: Int) {
        val current = loadIndex(context, storeId, salePointId)
        val next = current.quantities.toMutableMap()
        // A quantity of 0 removes the table's entry instead of storing a zero.
        if (quantity > 0) next[tableId] = quantity else next.remove(tableId)
        writeIndex(context, storeId, salePointId, current.activeTableId, next)
    }

    private fun writeIndex(context: Context, storeId: Long, salePointId: Long, activeTableId: Long, quantities: Map<Long, Int>): Boolean {
        // Entries are sorted by table id, and counts are clamped to 1..99,900, matching the range
        // loadIndex keeps.
        val object_ = JSONObject(); quantities.toSortedMap().forEach { (id, count) -> if (id >= 0L && count > 0) object_.put(id.toString(), count.coerceIn(1, MAX_QTY * MAX_LINES)) }
        val root = JSONObject()
            .put("type", "YOREN_BUILD38_POS_DRAFT_INDEX")
            .put("schema_version", SCHEMA)
            .put("store_id", storeId)
            .put("sale_point_id", salePointId)
            .put("active_table_id", activeTableId.coerceAtLeast(0L))
            .put("quantities", object_)
            .put("updated_at_epoch_ms", System.currentTimeMillis())
            .put("device_only", true)
            .put("auto_server_sync", false)
        return runCatching { PosOfflineSecureDatabaseR617A3.putSecureJson(context, indexKey(storeId, salePointId), root); true }.getOrDefault(false)
    }

    /**
     * The return null statements inside the lambdas exit toDraft itself, so one malformed line
     * discards the whole draft.
     */
    private fun JSONObject.toDraft(): Draft? {
        val items = optJSONArray("cart") ?: JSONArray()
        if (items.length() > MAX_LINES) return null
        val cart = (0 until items.length()).map { index ->
            val item = items.optJSONObject(index) ?: return null
            val productId = item.optLong("product_id")
            val quantity = item.optInt("quantity")
            val variantId = item.optLong("variant_id")
            // These are the same bounds isBounded applies on save, so a draft that saved always
            // passes this check.
            if (productId <= 0L || quantity !in 1..MAX_QTY || variantId < 0L) return null
            val selected = mutableListOf<Long>()
            val selectedArray = item.optJSONArray("selected_option_ids") ?: JSONArray()
            // A selected option that is missing, not numeric or not positive reads as 0 or less
            // and rejects the whole draft.
            repeat(selectedArray.length()) { i -> selectedArray.optLong(i).takeIf { it > 0L }?.let { selected += it } ?: return null }
            val custom = linkedMapOf<Long, String>()
            val customObject = item.optJSONObject("custom_values") ?: JSONObject()
            // A custom-value key that is not a positive number rejects the whole draft; values are
            // cut to 240 characters.
            customObject.keys().forEach { key -> key.toLongOrNull()?.takeIf { it > 0L }?.let { custom[it] = customObject.optString(key).take(240) } ?: return null }
            PosOfflineOrderJournalR617A5.AdvancedRequestedItem(
                productId = productId,
                quantity = quantity,
                variantId = variantId,
                selectedOptionIds = selected.distinct(),
                customValues = custom,
                lineNote = item.optString("line_note").take(240),
            )
        }
        // Header fields are normalized and truncated with the same rules save uses, so values
        // outside those rules read back as defaults.
        return Draft(
            cart = cart,
            customerId = optLong("customer_id").coerceAtLeast(0L),
            paymentMethod = if (optString("payment_method", "cash") == "transfer") "transfer" else "cash",
            cashReceived = optString("cash_received").take(32),
            discountType = optString("discount_type", "none").takeIf { it in setOf("percent", "amount") } ?: "none",
            discountValue = optString("discount_value").take(32),
            discountNote = optString("discount_note").take(160),
            orderNote = optString("order_note").take(500),
            voucherIntentCode = optString("voucher_intent_code").take(80),
            fulfillmentMode = if (optString("fulfillment_mode", "pickup") == "delivery") "delivery" else "pickup",
            shippingAddress = optString("shipping_address").take(500),
            updatedAtEpochMs = optLong("updated_at_epoch_ms").coerceAtLeast(0L),
        )
    }

    private fun PosOfflineOrderJournalR617A5.AdvancedRequestedItem.isBounded(): Boolean =
        productId > 0L && quantity in 1..MAX_QTY && variantId >= 0L

    private fun Scope.valid(): Boolean = storeId > 0L && salePointId > 0L && tableId >= 0L
    /**
     * The draft key includes the table id, and the index key is shared by all tables of one store
     * and sale point.
     */
    private fun draftKey(scope: Scope): String = "b38.d.${scope.storeId}.${scope.salePointId}.${scope.tableId}"
    private fun indexKey(storeId: Long, salePointId: Long): String = "b38.index.$storeId.$salePointId"
    private const val SCHEMA = 1
    private const val MAX_LINES = 100
    private const val MAX_QTY = 999
}

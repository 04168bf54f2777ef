package com.evdatra.app

import android.content.Context
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineOrderJournalR617A5 {

    /**
     * Creates an advanced offline order: checks the signed snapshot, the table draft,
     * permissions, clock lease and device binding, prices the lines, applies the manual
     * discount and writes the order under the database key.
     */
    @Synchronized
    fun createAdvancedA14(
        context: Context,
        requestedItems: List<AdvancedRequestedItem>,
        manualDiscountType: String,
        manualDiscountValue: String,
        manualDiscountNote: String,
        voucherCode: String,
        tableId: Long,
        allowExistingTableDraft: Boolean,
        operationalRequiredA17: Boolean,
        offlineOrderUuidOverrideA22: String?,
        storeCustomerIdFix59: Long,
        orderNoteFix59: String,
        voucherIntentCodeFix60: String,
        fulfillmentModeFix60: String,
        shippingAddressFix60: String
    ): CreateResult {
        // Every failed check or error ends up here and is returned as CreateResult(false, ...)
        // with the sanitized message, so each check message doubles as a result code.
        return runCatching {
            YorenOfflineBusinessWriteGateR617Build48.require(context, "A14_CREATE_ADVANCED")
            val contract = PosOfflineSnapshotContractR617A5.safeLocalJournalState()
            check(contract) { "A14_CONTRACT_NOT_SAFE" }
            check(requestedItems.isNotEmpty() && requestedItems.size <= 100) { "A14_ITEM_COUNT_INVALID" }
            check(voucherCode.isBlank()) { "A14_VOUCHER_SAFE_DEFERRED" }
            val snapshot = PosOfflineSnapshotStoreR617A5.snapshot(context)
            // The defaults fail closed: a missing "cryptographically_verified" flag counts as
            // false, and a missing "stale" flag counts as stale.
            check(snapshot.optBoolean("cryptographically_verified", false) && !snapshot.optBoolean("stale", true)) { "A14_SNAPSHOT_NOT_READY" }
            check(snapshot.optBoolean("lease_binding_matches", false) && snapshot.optBoolean("offline_order_create_allowed", false)) { "A14_SNAPSHOT_LEASE_BINDING_INVALID" }
            // A missing payment or import flag defaults to true, so the snapshot has to deny both
            // explicitly.
            check(!snapshot.optBoolean("payment_offline_allowed", true) && !snapshot.optBoolean("import_accept_allowed", true)) { "A14_SNAPSHOT_UNSAFE_FLAGS" }
            val verified = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: error("A14_SNAPSHOT_PAYLOAD_MISSING")
            val dataset = verified.optJSONObject("dataset") ?: error("A14_SNAPSHOT_DATASET_MISSING")
            val selectedTable = if (tableId > 0L) {
                findTableA15(dataset, tableId) ?: error("A15_TABLE_NOT_IN_SIGNED_SNAPSHOT")
            } else {
                null
            }
            val draft = selectedTable?.optJSONObject("draft") ?: JSONObject()
            val tableVersion = if (selectedTable != null) draft.optInt("version", 0).coerceAtLeast(0) else 0
            val tableCartHash = if (selectedTable != null) draft.optString("cart_hash", "").lowercase() else ""
            if (selectedTable != null) {
                // The table draft hash must be a lowercase SHA-256 hex digest.
                check(tableCartHash.length == 64 && tableCartHash.all { value -> value in "0123456789abcdef" }) { "A15_TABLE_SNAPSHOT_HASH_INVALID" }
                // A version above zero means the table already has a draft, and only callers that
                // set allowExistingTableDraft may write over it.
                check(tableVersion <= 0 || allowExistingTableDraft) { "A15_TABLE_HAS_EXISTING_DRAFT_USE_CHECKOUT" }
            }
            val permissions = dataset.optJSONObject("permissions") ?: JSONObject()
            check(permissions.optBoolean("can_use_pos", false) && permissions.optBoolean("snapshot_order_create_allowed", false) && permissions.optBoolean("snapshot_local_journal_only", false)) { "A14_POS_PERMISSION_REQUIRED" }
            val fix58Status = UserPosCheckoutPolicyR617Fix58.status(context, verified.optLong("user_id"), verified.optLong("store_id"), verified.optLong("sale_point_id"))
            check(fix58Status.ready && fix58Status.advancedLocalJournal) { fix58Status.code }
            val fix59Data = UserPosLocalDraftPolicyR617Fix59.validateSelection(context, verified.optLong("user_id"), verified.optLong("store_id"), verified.optLong("sale_point_id"), storeCustomerIdFix59, tableId, requestedItems.map { it.lineNote }, orderNoteFix59)
            val fix60Data = UserPosCommercialIntentPolicyR617Fix60.validateIntent(context, verified.optLong("user_id"), verified.optLong("store_id"), verified.optLong("sale_point_id"), voucherIntentCodeFix60, fulfillmentModeFix60, shippingAddressFix60)
            val clock = PosOfflineClockGuardR617A3.evaluate(context)
            check(clock.trusted && !clock.revalidationRequired && clock.remainingSeconds > 0L && clock.estimatedServerEpoch > 0L) { clock.state }
            check(clock.leaseId == verified.optString("lease_id")) { "A14_CLOCK_LEASE_MISMATCH" }
            val leaseShadow = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            val leasePayload = leaseShadow?.optJSONObject("verified_payload") ?: error("A14_VERIFIED_LEASE_MISSING")
            check(leasePayload.optString("stage") == "R617-A5" && leasePayload.optInt("schema_version") == 5 && leasePayload.optString("lease_id") == verified.optString("lease_id")) { "A14_A5_LEASE_REQUIRED" }
            check(leasePayload.optBoolean("offline_order_create_allowed", false) && leasePayload.optBoolean("local_order_journal_only", false) && !leasePayload.optBoolean("payment_offline_allowed", true) && !leasePayload.optBoolean("import_accept_allowed", true)) { "A14_LEASE_SCOPE_INVALID" }
            val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
            // The installation id must match exactly, while the key fingerprint is compared
            // ignoring case.
            check(verified.optString("installation_id") == descriptor.installationId && verified.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, true)) { "A14_DEVICE_BINDING_MISMATCH" }
            val products = mutableMapOf<Long, JSONObject>()
            val array = dataset.optJSONArray("products") ?: JSONArray()
            for (i in 0 until array.length()) {
                // Entries without a positive id are skipped; if an id repeats, the later entry
                // replaces the earlier one.
                array.optJSONObject(i)?.takeIf { it.optLong("id") > 0L }?.let { products[it.optLong("id")] = it }
            }
            val snapshotLines = JSONArray()
            val stockByProduct = mutableMapOf<Long, Int>()
            var subtotal = BigDecimal.ZERO
            requestedItems.forEachIndexed { lineIndex, item ->
                check(item.productId > 0L && item.quantity in 1..999) { "A14_LINE_INVALID" }
                val product = products[item.productId] ?: error("A14_PRODUCT_NOT_IN_SNAPSHOT")
                val pricedResult = PosOfflineAdvancedPricingR617A14.resolve(product, PosOfflineAdvancedPricingR617A14.Request(item.productId, item.quantity, item.variantId, item.selectedOptionIds, item.customValues))
                // lineNotes is read by line position, so it must stay in the same order as
                // requestedItems. The note is put straight into the priced object.
                val priced = pricedResult.apply { put("note", fix59Data.lineNotes[lineIndex]) }
                snapshotLines.put(priced)
                subtotal = subtotal.add(moneyDecimal(priced.opt("line_total")))
                // Quantities add up across lines of the same product, so two variant lines of 2
                // and 3 give 5 for that product.
                stockByProduct[item.productId] = (stockByProduct[item.productId] ?: 0) + item.quantity
            }
            // Line totals are added unrounded, and the sum is rounded only once here.
            subtotal = subtotal.setScale(2, RoundingMode.HALF_UP)
            val discountType = manualDiscountType.trim().lowercase().ifBlank { "none" }
            // An unparseable or negative value becomes zero instead of failing the create.
            val discountRaw = runCatching { BigDecimal(manualDiscountValue.trim().ifBlank { "0" }) }.getOrDefault(BigDecimal.ZERO).max(BigDecimal.ZERO)
            val manualDiscount = when (discountType) {
                "amount" -> discountRaw.min(subtotal).setScale(2, RoundingMode.HALF_UP)
                "percent" -> subtotal.multiply(discountRaw.min(BigDecimal("100")).divide(BigDecimal("100"), 8, RoundingMode.HALF_UP)).min(subtotal).setScale(2, RoundingMode.HALF_UP)
                "none" -> BigDecimal.ZERO
                else -> error("A14_MANUAL_DISCOUNT_INVALID")
            }
            // A zero discount always passes; a nonzero one needs local discount preview to be
            // enabled.
            check(manualDiscount.signum() == 0 || fix58Status.manualDiscountLocalPreview) { "FIX58_MANUAL_DISCOUNT_LOCAL_PREVIEW_DISABLED" }
            val total = subtotal.subtract(manualDiscount).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
            // The database key is only available inside this block, and the order is written
            // there.
            PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { databaseKey: ByteArray, keyInfo: JSONObject ->
                writeAdvancedOrder(
                    context, stockByProduct, offlineOrderUuidOverrideA22, verified, descriptor, selectedTable,
                    tableVersion, tableCartHash, fix59Data, fix60Data, clock, snapshotLines, subtotal, discountType,
                    discountRaw, manualDiscountNote, manualDiscount, total, operationalRequiredA17, products,
                    databaseKey, keyInfo
                )
            }
        }.getOrElse { CreateResult(false, sanitize(it.message ?: it.javaClass.simpleName)) }
    }

}

/*
 * Keeps three secure JSON records: the runtime mode, one native offline cart draft, and the last
 * cart captured from the web POS page. storeWebEscrow parses a captured cart and checks it against
 * the Fix8 and Fix9 gates and the verified snapshot. It stores the escrow record, then checks
 * every line against the snapshot's pricing. Only if all checks pass does it hand the cart to
 * saveNativeDraft. saveNativeDraft and restoreNativeDraft both rerun the gates and the policy
 * validators. Every record carries STAGE, SCHEMA_VERSION and disabled import, sync and
 * reconciliation flags, and restore rejects any draft whose contract or flags differ.
 */
package com.evdatra.app

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** R617-FIX10: auto failover, native dirty draft, and exact WEB cart escrow.
 *
 * The bridge never commits stock, prices, payments, vouchers, tables or orders.
 * It only recognizes whether an interrupted WEB cart was simple enough to escrow
 * and safely restore into the dirty-aware native draft store.
 */
object PosOfflineSeamlessRuntimeR617Fix10 {
    /**
     * STAGE and SCHEMA_VERSION are stamped into every record; restoreNativeDraft rejects drafts
     * whose stage or schema_version differ, so changing either makes existing drafts unreadable.
     */
    const val STAGE = "R617-FIX10"
    const val RELEASE = "YOREN_POS_OFFLINE_NATIVE_POS_SEAMLESS_FAILOVER_R617_FIX10"
    const val SCHEMA_VERSION = 10

    /**
     * runtimeState reports MODE_ONLINE when nothing is stored, and onOfflineNativeStarted writes
     * MODE_OFFLINE.
     */
    const val MODE_ONLINE = "ONLINE"
    const val MODE_OFFLINE = "OFFLINE_NATIVE"
    const val MODE_DEGRADED = "DEGRADED"
    const val MODE_RECOVERING = "RECOVERING"

    /**
     * Keys into the secure database; each holds one JSON document that is replaced whole on every
     * write.
     */
    private const val RECORD_RUNTIME = "fix10.runtime.state"
    private const val RECORD_NATIVE_DRAFT = "fix10.native.draft"
    private const val RECORD_WEB_ESCROW = "fix10.web.cart.escrow"
    /**
     * Limit on the UTF-8 byte length of a captured escrow (512 × 1024 = 524288 bytes), checked
     * before the JSON is parsed.
     */
    private const val MAX_WEB_ESCROW_BYTES = 512 * 1024
    /**
     * Shared by escrow restore and native drafts: a 100-line cart is accepted, a 101-line cart is
     * refused.
     */
    private const val MAX_NATIVE_DRAFT_LINES = 100

    /**
     * Returned by restoreNativeDraft; orderNote, voucherIntentCode, fulfillmentMode and
     * shippingAddress hold what the Fix59/Fix60 policy validators returned, not the raw stored
     * text.
     */
    data class NativeDraft(
        val cart: List<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>,
        val tableId: Long,
        val customerId: Long,
        val paymentMethod: String,
        val cashReceived: String,
        val discountType: String,
        val discountValue: String,
        val discountNote: String,
        val orderNote: String,
        val voucherIntentCode: String,
        val fulfillmentMode: String,
        val shippingAddress: String,
        val source: String,
        val sourceHash: String
    )

    /**
     * ok is true once the escrow record has been persisted; restorable is true only when a native
     * draft was written. On failure, code holds a sanitized error message and sourceHash stays
     * empty.
     */
    data class EscrowResult(val ok: Boolean, val restorable: Boolean, val code: String, val cartLines: Int = 0, val sourceHash: String = "")

    /**
     * Any storage failure inside writeRuntime is swallowed, so this call never throws; the failed
     * URL is kept as online_pos_url.
     */
    fun onOfflineNativeStarted(context: Context, failedUrl: String?) {
        writeRuntime(context, MODE_OFFLINE, "FIX10_NATIVE_FAILOVER_ACTIVE", failedUrl)
    }

    fun onNetworkFailure(context: Context, failedUrl: String?) = Unit

    fun onValidatedNetworkChanged(context: Context, validated: Boolean, cartDirty: Boolean, checkoutInFlight: Boolean) = Unit

    fun onOnlinePosCommitted(context: Context, url: String?) = Unit

    /**
     * A dirty cart or a checkout in flight refuses immediately. Otherwise both gates must pass and
     * the A27 check must agree; false, false is passed to A27 because those two conditions were
     * already ruled out here.
     */
    fun canReturnOnline(context: Context, cartDirty: Boolean, checkoutInFlight: Boolean): Boolean {
        if (cartDirty || checkoutInFlight) return false
        val functionalGate = PosOfflineFunctionalAuthorityR617Fix8.evaluate(context)
        val parityGate = PosOfflineSnapshotDataParityR617Fix9.evaluate(context)
        return functionalGate.ok && parityGate.ok &&
            PosOfflineFailoverR617A27.canReturnOnline(context, false, false)
    }

    fun prepareWebDraftTrackerScript(context: Context, url: String?): String? = null

    /**
     * The callback is invoked exactly once, synchronously, and with ok and restorable both false
     * in either branch.
     */
    fun captureWebCartEscrow(view: WebView?, failedUrl: String?, callback: (EscrowResult) -> Unit) {
        if (view == null) {
            callback(EscrowResult(false, false, ""))
            return
        }
        view.context.applicationContext
        callback(EscrowResult(false, false, "FIX10_WEB_SCOPE_INVALID"))
    }

    /**
     * Exceptions raised through error() end in ok=false with the sanitized message. Early returns
     * after the escrow write give ok=true, restorable=false and a code naming the first reason the
     * cart cannot be restored natively.
     */
    fun storeWebEscrow(context: Context, rawJson: String): EscrowResult {
        return try {
            val appContext = context.applicationContext
            val bytes = rawJson.toByteArray(Charsets.UTF_8)
            // Size is measured in encoded bytes, so 300000 two-byte characters (600000 bytes) are
            // rejected even though the string is shorter than the limit.
            if (bytes.isEmpty() || bytes.size > MAX_WEB_ESCROW_BYTES) error("FIX10_WEB_ESCROW_SIZE_INVALID")
            val captured = JSONObject(rawJson)
            if (captured.optString("contract") != "YOREN_POS_WEB_CART_ESCROW_FIX10" || captured.optString("error").isNotBlank()) {
                error("FIX10_WEB_ESCROW_CAPTURE_INVALID")
            }
            // Both gates and the snapshot are checked before anything is stored; a gate's own code
            // becomes the exception message and then the result code.
            val functionalGate = PosOfflineFunctionalAuthorityR617Fix8.evaluate(appContext)
            if (!functionalGate.ok) error(functionalGate.code)
            val parityGate = PosOfflineSnapshotDataParityR617Fix9.evaluate(appContext)
            if (!parityGate.ok) error(parityGate.code)
            val snapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(appContext) ?: error("FIX10_SNAPSHOT_MISSING")
            if (captured.optLong("store_id") != snapshot.optLong("store_id") ||
                captured.optLong("sale_point_id") != snapshot.optLong("sale_point_id")) {
                error("FIX10_WEB_ESCROW_SCOPE_MISMATCH")
            }
            // The hash covers the exact raw bytes, so identical captures give identical hashes; it
            // later becomes the draft's source_hash.
            val sourceHash = sha256(bytes)
            // The escrow is written before any restorability check, so a capture that passes scope
            // checks is kept even when it cannot become a native draft; each write replaces the
            // previous escrow.
            val record = JSONObject()
                .put("type", "YOREN_POS_WEB_CART_ESCROW")
                .put("stage", STAGE)
                .put("schema_version", SCHEMA_VERSION)
                .put("source_hash", sourceHash)
                .put("captured", captured)
                .put("server_import_enabled", false)
                .put("automatic_sync_enabled", false)
                .put("payment_reconciliation_enabled", false)
                .put("stored_wall_ms", System.currentTimeMillis())
            PosOfflineSecureDatabaseR617A3.putSecureJson(appContext, RECORD_WEB_ESCROW, record)
            val cart = captured.optJSONArray("cart") ?: JSONArray()
            // An empty cart is escrowed but not restored, and the existing native draft is left
            // untouched.
            if (cart.length() == 0) return EscrowResult(true, false, "FIX10_WEB_CART_EMPTY", 0, sourceHash)
            // This throws after the escrow write, so a 101-line capture yields ok=false while its
            // escrow record stays stored.
            if (cart.length() > MAX_NATIVE_DRAFT_LINES) error("FIX10_WEB_CART_TOO_LARGE")
            // draft_write_attempted defaults to true, so a capture that omits it is treated as
            // uncertain and not restored.
            if (!captured.optBoolean("draft_tracker_ready", false) ||
                !captured.optBoolean("draft_tracker_baseline_clean", false) ||
                captured.optBoolean("draft_write_attempted", true)) {
                return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_DRAFT_WRITE_UNCERTAIN", cart.length(), sourceHash)
            }
            val discount = captured.optJSONObject("discount") ?: JSONObject()
            // voucher_code wins over voucher; any voucher at all keeps the cart escrow-only.
            val voucherCode = discount.optString("voucher_code").ifBlank { discount.optString("voucher") }
            if (voucherCode.isNotBlank()) return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_VOUCHER_REQUIRES_ONLINE", cart.length(), sourceHash)
            val requested = ArrayList<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>()
            // Every row must pass every check; the first failing row decides the code, and no
            // partial draft is ever written.
            for (index in 0 until cart.length()) {
                val row = cart.optJSONObject(index) ?: return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_ROW_INVALID", cart.length(), sourceHash)
                // kind defaults to main; an addons array with at least one entry refuses, and
                // orZero lets an absent array pass.
                if (row.optString("kind", "main") != "main" || row.optJSONArray("addons")?.length().orZero() > 0) {
                    return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_ADDON_REQUIRES_ONLINE", cart.length(), sourceHash)
                }
                if (row.optString("note").isNotBlank()) return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_LINE_NOTE_REQUIRES_ONLINE", cart.length(), sourceHash)
                // A missing status counts as accepted, but a missing is_new reads as 0 and refuses
                // the row.
                if (row.optString("status", "accepted") != "accepted") return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_STATUS_REQUIRES_ONLINE", cart.length(), sourceHash)
                if (row.optInt("is_new", 0) != 1) return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_EXISTING_LINE_REQUIRES_ONLINE", cart.length(), sourceHash)
                val productId = row.optLong("product_id", 0L)
                val quantity = row.optInt("qty", 0)
                val variantId = row.optLong("variant_id", 0L)
                // Quantity must lie in 1..999 and the product id must be positive; a variant id of
                // 0 is allowed.
                if (productId <= 0L || quantity !in 1..999 || variantId < 0L) return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_LINE_INVALID", cart.length(), sourceHash)
                val selections = ArrayList<Long>()
                val options = row.optJSONArray("selected_options") ?: JSONArray()
                for (optionIndex in 0 until options.length()) {
                    val option = options.optJSONObject(optionIndex) ?: return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_OPTION_INVALID", cart.length(), sourceHash)
                    val optionItemId = option.optLong("option_item_id", option.optLong("", 0L))
                    // Option ids must be positive and unique; a row listing option 5 twice refuses
                    // the whole escrow instead of merging.
                    if (optionItemId <= 0L || selections.contains(optionItemId)) return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_OPTION_INVALID", cart.length(), sourceHash)
                    selections.add(optionItemId)
                }
                // Custom values keep insertion order and are stringified; an absent value is
                // stored as an empty string, and a repeated group id refuses the row.
                val custom = LinkedHashMap<Long, String>()
                val customRows = row.optJSONArray("custom_values") ?: JSONArray()
                for (customIndex in 0 until customRows.length()) {
                    val item = customRows.optJSONObject(customIndex) ?: return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_CUSTOM_INVALID", cart.length(), sourceHash)
                    val groupId = item.optLong("group_id", 0L)
                    if (groupId <= 0L || custom.containsKey(groupId)) return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_CUSTOM_INVALID", cart.length(), sourceHash)
                    custom[groupId] = item.opt("value")?.toString().orEmpty()
                }
                val normalized = PosOfflineOrderJournalR617A5.AdvancedRequestedItem(productId, quantity, variantId, selections.distinct(), custom)
                val product = findProduct(snapshot, productId) ?: return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_PRODUCT_NOT_IN_SNAPSHOT", cart.length(), sourceHash)
                // Any exception from price resolution is treated like a missing proof and reported
                // as PRICE_PROOF_FAILED.
                val proof = try {
                    PosOfflineAdvancedPricingR617A14.resolve(
                        product,
                        PosOfflineAdvancedPricingR617A14.Request(productId, quantity, variantId, selections.distinct(), custom)
                    )
                } catch (_: Throwable) {
                    null
                } ?: return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_PRICE_PROOF_FAILED", cart.length(), sourceHash)
                // final_unit_price is preferred over price. Both sides are rounded to 2 decimals
                // HALF_UP before compareTo, so an emitted 12.504 matches a proof of 12.5, while
                // 12.51 reports PRICE_CHANGED.
                val emittedPrice = row.opt("final_unit_price") ?: row.opt("price")
                val exactEmitted = moneyOrNull(emittedPrice)
                    ?: return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_PRICE_INVALID", cart.length(), sourceHash)
                val exactProof = moneyOrNull(proof.opt("final_unit_price"))
                    ?: return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_PRICE_PROOF_FAILED", cart.length(), sourceHash)
                if (exactEmitted.compareTo(exactProof) != 0) return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_PRICE_CHANGED", cart.length(), sourceHash)
                requested.add(normalized)
            }
            val table = captured.optJSONObject("table")
            val tableId = table?.optLong("", 0L) ?: 0L
            // tableDraftVersion gives -1 for an unknown table and 0 when the table has no draft or
            // no version, so only a known table without an existing draft version qualifies.
            if (tableId <= 0L || !tableExists(snapshot, tableId) || tableDraftVersion(snapshot, tableId) != 0L) {
                return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_TABLE_BASE_REQUIRES_ONLINE", cart.length(), sourceHash)
            }
            val customer = captured.optJSONObject("customer")
            // The customer id is used only when selected is true; otherwise the draft has no
            // customer (0).
            val customerId = if (customer?.optBoolean("selected", false) == true) customer.optLong("", 0L) else 0L
            // manual_type takes precedence over type and defaults to none; for example, " Percent
            // " becomes percent.
            val discountType = discount.optString("manual_type", discount.optString("type", "none")).trim().lowercase()
            if (discountType !in setOf("none", "percent", "amount")) return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_DISCOUNT_INVALID", cart.length(), sourceHash)
            // manual_value is preferred over value, and a blank value counts as 0. Negative values
            // refuse, and percent above 100 refuses: percent 150 fails, while amount 150 passes.
            val discountValue = (discount.opt("manual_value") ?: discount.opt("value"))?.toString().orEmpty()
            val discountDecimal = runCatching { BigDecimal(discountValue.ifBlank { "0" }) }.getOrNull()
                ?: return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_DISCOUNT_INVALID", cart.length(), sourceHash)
            if (discountDecimal.compareTo(BigDecimal.ZERO) < 0 || (discountType == "percent" && discountDecimal.compareTo(BigDecimal("100")) > 0)) {
                return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_DISCOUNT_INVALID", cart.length(), sourceHash)
            }
            // The draft is saved with cash payment, no cash received, pickup fulfillment and the
            // escrow hash as its source. saveNativeDraft reruns the gates and policies, and its
            // false result is reported with ok still true.
            val saved = saveNativeDraft(
                appContext,
                requested,
                tableId,
                customerId,
                "cash",
                "",
                discountType,
                discountValue,
                discount.optString("note"),
                "",
                "",
                "pickup",
                "",
                "WEB_ESCROW_FIX10",
                sourceHash
            )
            if (!saved) return EscrowResult(true, false, "FIX10_WEB_CART_ESCROWED_NATIVE_BINDING_REJECTED", cart.length(), sourceHash)
            EscrowResult(true, true, "FIX10_WEB_CART_RESTORED_TO_NATIVE_DRAFT", requested.size, sourceHash)
        } catch (e: Throwable) {
            EscrowResult(false, false, sanitize(e.message ?: e.javaClass.simpleName))
        }
    }

    /**
     * An empty cart clears the draft and returns true without any gate check. Otherwise every
     * check runs before the single write at the end, so a false result leaves the previously
     * stored draft as it was. Text fields are trimmed and cut: cash and discount value to 48
     * characters, discount note to 160, source to 40, hash to 64.
     */
    fun saveNativeDraft(
        context: Context,
        cart: List<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>,
        tableId: Long,
        customerId: Long,
        paymentMethod: String,
        cashReceived: String,
        discountType: String,
        discountValue: String,
        discountNote: String,
        orderNoteFix59: String = "",
        voucherIntentCodeFix60: String = "",
        fulfillmentModeFix60: String = "pickup",
        shippingAddressFix60: String = "",
        source: String = "NATIVE_FIX10",
        sourceHash: String = ""
    ): Boolean {
        return try {
            val appContext = context.applicationContext
            if (cart.isEmpty()) {
                clearNativeDraft(appContext)
                return true
            }
            if (cart.size > MAX_NATIVE_DRAFT_LINES) error("FIX10_NATIVE_DRAFT_TOO_LARGE")
            val functionalGate = PosOfflineFunctionalAuthorityR617Fix8.evaluate(appContext)
            if (!functionalGate.ok) error(functionalGate.code)
            val parityGate = PosOfflineSnapshotDataParityR617Fix9.evaluate(appContext)
            if (!parityGate.ok) error(parityGate.code)
            val snapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(appContext) ?: error("FIX10_SNAPSHOT_MISSING")
            // The installation id is stamped into the draft, and restoreNativeDraft refuses the
            // draft on any other installation.
            val device = PosOfflineDeviceKeyStoreR617A2.descriptor(appContext)
            // Trimmed and lowercased, so " Cash " becomes cash; anything other than cash or
            // transfer fails.
            val method = paymentMethod.trim().lowercase()
            if (method !in setOf("cash", "transfer")) error("FIX10_PAYMENT_METHOD_INVALID")
            val discount = discountType.trim().lowercase()
            if (discount !in setOf("none", "percent", "amount")) error("FIX10_DISCOUNT_TYPE_INVALID")
            // Throws if a product is absent from the snapshot or its price cannot be resolved.
            validateCartAgainstSignedDataset(appContext, cart)
            // The note and intent values stored below are what these validators return, not the
            // caller's raw arguments.
            val orderPolicyFix59 = UserPosLocalDraftPolicyR617Fix59.validateSelection(
                appContext, snapshot.optLong("user_id"), snapshot.optLong("store_id"), snapshot.optLong("sale_point_id"), customerId, tableId, cart.map { it.lineNote }, orderNoteFix59
            )
            val commercialIntentFix60 = UserPosCommercialIntentPolicyR617Fix60.validateIntent(
                appContext, snapshot.optLong("user_id"), snapshot.optLong("store_id"), snapshot.optLong("sale_point_id"), voucherIntentCodeFix60, fulfillmentModeFix60, shippingAddressFix60
            )
            val draft = JSONObject()
                .put("type", "YOREN_POS_OFFLINE_NATIVE_DRAFT")
                .put("stage", STAGE)
                .put("schema_version", SCHEMA_VERSION)
                .put("installation_id", device.installationId)
                .put("snapshot_id", snapshot.optString("snapshot_id"))
                .put("snapshot_payload_hash", PosOfflineSnapshotStoreR617A5.verifiedRecord(appContext)?.optString("payload_hash").orEmpty().lowercase())
                .put("store_id", snapshot.optLong("store_id"))
                .put("sale_point_id", snapshot.optLong("sale_point_id"))
                .put("table_id", tableId)
                .put("customer_id", customerId)
                .put("payment_method", method)
                .put("cash_received", cashReceived.trim().take(48))
                .put("discount_type", discount)
                .put("discount_value", discountValue.trim().take(48))
                .put("discount_note", discountNote.trim().take(160))
                .put("order_note", orderPolicyFix59.orderNote)
                .put("local_draft_policy_stage", "R617-FIX59")
                .put("voucher_intent_code", commercialIntentFix60.voucherCode)
                .put("voucher_intent_state", commercialIntentFix60.voucherState)
                .put("fulfillment_intent", commercialIntentFix60.fulfillmentMode)
                .put("shipping_address", commercialIntentFix60.shippingAddress)
                .put("shipping_intent_state", commercialIntentFix60.shippingState)
                .put("commercial_intent_stage", "R617-FIX60")
                .put("source", source.take(40))
                .put("source_hash", sourceHash.lowercase().take(64))
                .put("cart", cartToJson(cart))
                .put("server_import_enabled", false)
                .put("automatic_sync_enabled", false)
                .put("payment_reconciliation_enabled", false)
                .put("updated_wall_ms", System.currentTimeMillis())
            PosOfflineSecureDatabaseR617A3.putSecureJson(appContext, RECORD_NATIVE_DRAFT, draft)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Returns null when nothing is stored or any check fails. A cleared draft has an empty cart
     * and therefore also yields null.
     */
    fun restoreNativeDraft(context: Context): NativeDraft? {
        return try {
            val appContext = context.applicationContext
            val draft = PosOfflineSecureDatabaseR617A3.readSecureJson(appContext, RECORD_NATIVE_DRAFT) ?: return null
            if (draft.optString("stage") != STAGE || draft.optInt("schema_version") != SCHEMA_VERSION) error("FIX10_DRAFT_CONTRACT_INVALID")
            // Each flag defaults to true when missing, so a record lacking any of them is
            // rejected.
            if (draft.optBoolean("server_import_enabled", true) || draft.optBoolean("automatic_sync_enabled", true) || draft.optBoolean("payment_reconciliation_enabled", true)) error("FIX10_DRAFT_UNSAFE_FLAGS")
            val functionalGate = PosOfflineFunctionalAuthorityR617Fix8.evaluate(appContext)
            if (!functionalGate.ok) error(functionalGate.code)
            val parityGate = PosOfflineSnapshotDataParityR617Fix9.evaluate(appContext)
            if (!parityGate.ok) error(parityGate.code)
            val snapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(appContext) ?: error("FIX10_SNAPSHOT_MISSING")
            val device = PosOfflineDeviceKeyStoreR617A2.descriptor(appContext)
            // A draft survives only on the same installation, snapshot id, payload hash, store and
            // sale point it was saved with.
            if (draft.optString("installation_id") != device.installationId) error("FIX10_DRAFT_INSTALLATION_MISMATCH")
            if (draft.optString("snapshot_id") != snapshot.optString("snapshot_id")) error("FIX10_DRAFT_SNAPSHOT_CHANGED")
            val expectedHash = PosOfflineSnapshotStoreR617A5.verifiedRecord(appContext)?.optString("payload_hash").orEmpty().lowercase()
            if (expectedHash.length != 64 || !draft.optString("snapshot_payload_hash").equals(expectedHash, ignoreCase = true)) error("FIX10_DRAFT_SNAPSHOT_HASH_CHANGED")
            if (draft.optLong("store_id") != snapshot.optLong("store_id") || draft.optLong("sale_point_id") != snapshot.optLong("sale_point_id")) error("FIX10_DRAFT_SCOPE_MISMATCH")
            // Malformed rows are dropped by jsonToCart, and the remaining lines are repriced
            // against the current snapshot.
            val cart = jsonToCart(draft.optJSONArray("cart") ?: JSONArray())
            if (cart.isEmpty() || cart.size > MAX_NATIVE_DRAFT_LINES) error("FIX10_DRAFT_CART_INVALID")
            validateCartAgainstSignedDataset(appContext, cart)
            val tableId = draft.optLong("table_id", 0L)
            val customerId = draft.optLong("customer_id", 0L)
            // The policies are rerun so that a stored note or intent must still pass the current
            // rules.
            val orderPolicyFix59 = UserPosLocalDraftPolicyR617Fix59.validateSelection(
                appContext, snapshot.optLong("user_id"), snapshot.optLong("store_id"), snapshot.optLong("sale_point_id"), customerId, tableId, cart.map { it.lineNote }, draft.optString("order_note")
            )
            val commercialIntentFix60 = UserPosCommercialIntentPolicyR617Fix60.validateIntent(
                appContext, snapshot.optLong("user_id"), snapshot.optLong("store_id"), snapshot.optLong("sale_point_id"), draft.optString("voucher_intent_code"), draft.optString("fulfillment_intent", "pickup"), draft.optString("shipping_address")
            )
            NativeDraft(
                cart,
                tableId,
                customerId,
                draft.optString("payment_method", "cash"),
                draft.optString("cash_received"),
                draft.optString("discount_type", "none"),
                draft.optString("discount_value"),
                draft.optString("discount_note"),
                orderPolicyFix59.orderNote,
                commercialIntentFix60.voucherCode,
                commercialIntentFix60.fulfillmentMode,
                commercialIntentFix60.shippingAddress,
                draft.optString("source", "NATIVE_FIX10"),
                draft.optString("source_hash")
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Writes a tombstone with an empty cart and cleared=true instead of deleting the record,
     * keeping the contract fields; storage errors are swallowed.
     */
    fun clearNativeDraft(context: Context) {
        try {
            PosOfflineSecureDatabaseR617A3.putSecureJson(
                context.applicationContext,
                RECORD_NATIVE_DRAFT,
                JSONObject()
                    .put("type", "YOREN_POS_OFFLINE_NATIVE_DRAFT")
                    .put("stage", STAGE)
                    .put("schema_version", SCHEMA_VERSION)
                    .put("cleared", true)
                    .put("cart", JSONArray())
                    .put("server_import_enabled", false)
                    .put("automatic_sync_enabled", false)
                    .put("payment_reconciliation_enabled", false)
                    .put("updated_wall_ms", System.currentTimeMillis())
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Read failures are treated as absence, and the default ONLINE state is returned without being
     * persisted.
     */
    fun runtimeState(context: Context): JSONObject {
        val stored = try {
            PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD_RUNTIME)
        } catch (_: Throwable) {
            null
        }
        return stored ?: JSONObject()
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("mode", MODE_ONLINE)
            .put("code", "FIX10_STATE_EMPTY")
    }

    /**
     * Returns the raw escrow record written by storeWebEscrow, or null when it is missing or
     * unreadable.
     */
    fun webEscrowState(context: Context): JSONObject? {
        return try { PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD_WEB_ESCROW) } catch (_: Throwable) { null }
    }

    /**
     * Reads the snapshot again and ignores the pricing result, relying only on resolve throwing
     * for an unknown or invalid line.
     */
    private fun validateCartAgainstSignedDataset(context: Context, cart: List<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>) {
        val snapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: error("FIX10_SNAPSHOT_MISSING")
        cart.forEach { item ->
            val product = findProduct(snapshot, item.productId) ?: error("FIX10_PRODUCT_NOT_IN_SNAPSHOT")
            PosOfflineAdvancedPricingR617A14.resolve(
                product,
                PosOfflineAdvancedPricingR617A14.Request(item.productId, item.quantity, item.variantId, item.selectedOptionIds, item.customValues)
            )
        }
    }

    /**
     * Group ids become string keys because JSON object keys are strings; jsonToCart parses them
     * back.
     */
    private fun cartToJson(cart: List<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>): JSONArray {
        val output = JSONArray()
        cart.forEach { item ->
            val custom = JSONObject()
            item.customValues.forEach { (groupId, value) -> custom.put(groupId.toString(), value) }
            output.put(JSONObject()
                .put("product_id", item.productId)
                .put("quantity", item.quantity)
                .put("variant_id", item.variantId)
                .put("selected_option_ids", JSONArray(item.selectedOptionIds))
                .put("custom_values", custom)
                .put("line_note", item.lineNote))
        }
        return output
    }

    /**
     * Skips non-object rows, non-positive option ids and non-numeric or non-positive custom keys,
     * and removes repeated option ids. Product and quantity are not checked here;
     * validateCartAgainstSignedDataset covers them afterwards.
     */
    private fun jsonToCart(input: JSONArray): List<PosOfflineOrderJournalR617A5.AdvancedRequestedItem> {
        val output = ArrayList<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>()
        for (index in 0 until input.length()) {
            val row = input.optJSONObject(index) ?: continue
            val selections = ArrayList<Long>()
            val selectionRows = row.optJSONArray("selected_option_ids") ?: JSONArray()
            for (selectionIndex in 0 until selectionRows.length()) {
                val id = selectionRows.optLong(selectionIndex, 0L)
                if (id > 0L) selections.add(id)
            }
            val custom = LinkedHashMap<Long, String>()
            val customRows = row.optJSONObject("custom_values") ?: JSONObject()
            val keys = customRows.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val groupId = key.toLongOrNull() ?: continue
                if (groupId > 0L) custom[groupId] = customRows.optString(key)
            }
            output.add(
                PosOfflineOrderJournalR617A5.AdvancedRequestedItem(
                    row.optLong("product_id"),
                    row.optInt("quantity"),
                    row.optLong("variant_id"),
                    selections.distinct(),
                    custom,
                    row.optString("line_note")
                )
            )
        }
        return output
    }

    /**
     * Linear scan of dataset.products returning the first match, or null when the dataset or
     * product list is absent.
     */
    private fun findProduct(snapshot: JSONObject, productId: Long): JSONObject? {
        val products = snapshot.optJSONObject("dataset")?.optJSONArray("products") ?: return null
        for (index in 0 until products.length()) {
            val product = products.optJSONObject(index) ?: continue
            if (product.optLong("") == productId) return product
        }
        return null
    }

    private fun tableExists(snapshot: JSONObject, tableId: Long): Boolean {
        val tables = snapshot.optJSONObject("dataset")?.optJSONArray("tables") ?: return false
        for (index in 0 until tables.length()) {
            val table = tables.optJSONObject(index) ?: continue
            if (table.optLong("") == tableId) return true
        }
        return false
    }

    /**
     * Returns -1 when the table or table list is absent, 0 when the table has no draft object or
     * version, and the stored version otherwise.
     */
    private fun tableDraftVersion(snapshot: JSONObject, tableId: Long): Long {
        val tables = snapshot.optJSONObject("dataset")?.optJSONArray("tables") ?: return -1L
        for (index in 0 until tables.length()) {
            val table = tables.optJSONObject(index) ?: continue
            if (table.optLong("") == tableId) return table.optJSONObject("draft")?.optLong("version", 0L) ?: 0L
        }
        return -1L
    }

    /**
     * Copies the current state through a toString round trip so unrelated keys survive and listed
     * keys are overwritten. The code is cut to 96 characters and the reason to 1024; failures are
     * swallowed.
     */
    private fun writeRuntime(context: Context, mode: String, code: String, reason: String?) {
        try {
            val current = runtimeState(context)
            val next = JSONObject(current.toString())
                .put("type", "YOREN_POS_OFFLINE_SEAMLESS_RUNTIME")
                .put("release", RELEASE)
                .put("stage", STAGE)
                .put("schema_version", SCHEMA_VERSION)
                .put("mode", mode)
                .put("code", code.take(96))
                .put("online_pos_url", (reason ?: "").take(1024))
                .put("server_import_enabled", false)
                .put("automatic_sync_enabled", false)
                .put("payment_reconciliation_enabled", false)
                .put("voucher_offline_enabled", false)
                .put("tracked_variant_stock_offline_enabled", false)
                .put("transfer_auto_confirm_enabled", false)
                .put("updated_wall_ms", System.currentTimeMillis())
            PosOfflineSecureDatabaseR617A3.putSecureJson(context.applicationContext, RECORD_RUNTIME, next)
        } catch (_: Throwable) {
        }
    }

    /**
     * Scheme and host are compared case-insensitively with AppConfig.BASE_URL, and any parse
     * failure returns false.
     */
    private fun isExactPosRoute(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return false
        val base = runCatching { Uri.parse(AppConfig.BASE_URL) }.getOrNull() ?: return false
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true) &&
            (uri.path ?: "").trimEnd(*charArrayOf()).equals("", ignoreCase = true) &&
            (uri.getQueryParameter("")?.toLongOrNull() ?: 0L) > 0L
    }

    /**
     * Wraps the value in brackets and parses it as a JSON array so a JSON-quoted string literal is
     * unescaped; a blank value, the literal null or a parse failure give an empty string.
     */
    private fun decodeJavascriptString(value: String?): String {
        val encoded = value.orEmpty()
        if (encoded == "null" || encoded.isBlank()) return ""
        return try { JSONArray("[$encoded]").optString(0) } catch (_: Throwable) { "" }
    }

    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
    /**
     * Lets an absent JSON array count as zero entries.
     */
    private fun Int?.orZero(): Int = this ?: 0
    /**
     * Null, blank or the literal text null give null, and non-numeric text is caught and gives
     * null. Otherwise the value is rounded to 2 decimals HALF_UP, so "3.005" becomes 3.01.
     */
    private fun moneyOrNull(value: Any?): BigDecimal? =
        try {
            value?.toString()?.trim().takeUnless { it.isNullOrBlank() || it == "null" }
                ?.let { BigDecimal(it) }
                ?.setScale(2, RoundingMode.HALF_UP)
        } catch (_: Throwable) {
            null
        }
    /**
     * The result is uppercased and cut to 96 characters, and a blank result falls back to
     * FIX10_SAFE_CODE.
     */
    private fun sanitize(raw: String): String = raw.uppercase().replace(Regex(""), "_").trim(*charArrayOf()).take(96).ifBlank { FIX10_SAFE_CODE }
    private const val FIX10_SAFE_CODE = "FIX10_RUNTIME_FAILURE"
}

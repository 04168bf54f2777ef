package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.util.Base64
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Local journal of offline POS orders. A row moves from PENDING_LOCAL_ONLY to an acknowledged
 * status once a verified server receipt is sealed into it.
 *
 * Rebuilds and checks the encrypted server acknowledgements stored for offline POS orders. Each
 * ACKED_SERVER_RECEIPT status selects its own AAD prefix and its own set of payload rules.
 */
object PosOfflineOrderJournalR617A5 {
    /**
     * These private status strings are what trustedAckBlob and receiptAadForStatusA28 compare
     * against the stored status column. Equality is case-sensitive, so they must match the values
     * the acknowledge methods write, character for character.
     */
    private const val ACKED_SERVER_RECEIPT_A7 = "ACKED_SERVER_RECEIPT_A7"
    private const val ACKED_SERVER_RECEIPT_A8 = "ACKED_SERVER_RECEIPT_A8"
    private const val ACKED_SERVER_RECEIPT_A13 = "ACKED_SERVER_RECEIPT_A13"
    private const val ACKED_SERVER_RECEIPT_A14 = "ACKED_SERVER_RECEIPT_A14"
    private const val ACKED_SERVER_RECEIPT_A15 = "ACKED_SERVER_RECEIPT_A15"

    private const val ACKED_SERVER_RECEIPT_A17 = "ACKED_SERVER_RECEIPT_A17"

    private const val ACKED_SERVER_RECEIPT_A18 = "ACKED_SERVER_RECEIPT_A18"

    private const val ACKED_SERVER_RECEIPT_A31 = "ACKED_SERVER_RECEIPT_A31"
    /**
     * trustedAckBlob requires exactly this lowercase value in payment_status for the unpaid
     * stages. A receipt carrying "Unpaid" or "UNPAID" would not be trusted.
     */
    private const val PAYMENT_STATUS_UNPAID = "unpaid"

    /**
     * Each prefix starts the receipt AAD for its status, so a receipt sealed under one status
     * neither hash-matches nor decrypts under another. Changing a prefix makes every stored
     * receipt of that status fail trustedAckBlob. The A15, A17, A18 and A31 prefixes are written
     * inline in their builders further down.
     */
    private const val AAD_PREFIX_A7 = "YOREN_POS_OFFLINE_RECEIPT_A7:"
    private const val AAD_PREFIX_A8 = "YOREN_POS_OFFLINE_RECEIPT_A8:"
    private const val AAD_PREFIX_A13 = "YOREN_POS_OFFLINE_RECEIPT_A13:"
    private const val AAD_PREFIX_A14 = "YOREN_POS_OFFLINE_RECEIPT_A14:"
    /**
     * This policy string is written into every advanced order payload, and A14 and later receipts
     * must echo it exactly, both in acknowledgeProductionReceipt and in trustedAckBlob.
     */
    private const val SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE = "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE"

    /**
     * This value is written as table_conflict_policy into advanced payloads. trustedAckBlob
     * requires it in A15 receipts, and the production acknowledge path compares table receipts
     * against the same literal.
     */
    private const val TABLE_CONFLICT_POLICY = "SERVER_VERSION_AND_CART_HASH"

    private const val DATABASE = "pos_offline_orders_r617a5.db"
    /**
     * ensureSchema stores this as db.version on every open. The tables and columns themselves are
     * brought up by CREATE IF NOT EXISTS and ensureColumn, not by comparing versions.
     */
    private const val DATABASE_SCHEMA = 4
    private const val DIR = "pos_offline_orders_r617a5"
    /**
     * The same 128-bit tag length is used by seal and openCipher. Changing it would make every
     * stored order and receipt fail to decrypt.
     */
    private const val GCM_TAG_BITS = 128
    /**
     * This caps the number of requested lines in create and createAdvancedA14. An empty request is
     * rejected as well, so the accepted range is 1 to 100 lines.
     */
    private const val MAX_ITEMS_PER_ORDER = 100
    /**
     * snapshot() passes this as the list limit and reports it as max_local_orders. list itself
     * caps any limit at 500.
     */
    private const val MAX_ORDERS = 500
    /**
     * In create this bounds each request line and also the merged quantity per product. For
     * example, two lines of 500 for one product sum to 1000 and fail with A5_LINE_QTY_EXCEEDED.
     */
    private const val MAX_QTY_PER_LINE = 999
    /**
     * These public status constants repeat the private values so callers can compare
     * AckResult.code or the status field that list returns.
     */
    const val STATUS_ACKED_SERVER_RECEIPT_A13 = "ACKED_SERVER_RECEIPT_A13"
    const val STATUS_ACKED_SERVER_RECEIPT_A14 = "ACKED_SERVER_RECEIPT_A14"
    const val STATUS_ACKED_SERVER_RECEIPT_A15 = "ACKED_SERVER_RECEIPT_A15"
    const val STATUS_ACKED_SERVER_RECEIPT_A17 = "ACKED_SERVER_RECEIPT_A17"
    const val STATUS_ACKED_SERVER_RECEIPT_A18 = "ACKED_SERVER_RECEIPT_A18"
    const val STATUS_ACKED_SERVER_RECEIPT_A31 = "ACKED_SERVER_RECEIPT_A31"
    const val STATUS_ACKED_SERVER_RECEIPT_A7 = "ACKED_SERVER_RECEIPT_A7"
    const val STATUS_ACKED_SERVER_RECEIPT_A8 = "ACKED_SERVER_RECEIPT_A8"
    /**
     * insertEncrypted always writes this status. The acknowledge methods only update rows still
     * holding it, and the guarded UPDATE checks it again.
     */
    const val STATUS_PENDING_LOCAL_ONLY = "PENDING_LOCAL_ONLY"

    // Checks the stored snapshot, lease and clock state, builds the per-product quantities,
    // and returns a result or a sanitized failure.
    @Synchronized
    fun create(
        context: Context,
        requestedItems: List<RequestedItem>,
        tableId: Long = 0L
    ): CreateResult = try {
        // The write gate runs before anything is read. Whatever it throws is caught at the end of
        // the method and becomes a failed CreateResult carrying a sanitized code, like every check
        // below.
        YorenOfflineBusinessWriteGateR617Build48.require(context, "A5_CREATE")
        check(PosOfflineSnapshotContractR617A5.safeLocalJournalState()) { "A5_CONTRACT_NOT_SAFE" }
        // The line count is checked before any store or database is touched. An empty list or more
        // than 100 lines fails at once with A5_ITEM_COUNT_INVALID.
        check(requestedItems.isNotEmpty() && requestedItems.size <= MAX_ITEMS_PER_ORDER) { "A5_ITEM_COUNT_INVALID" }
        // This status object is the snapshot store's summary. The booleans read from it below
        // decide whether a local order may be created at all.
        val status = PosOfflineSnapshotStoreR617A5.snapshot(context)
        // Each optional boolean defaults to the failing side. A missing
        // "cryptographically_verified" reads false and a missing "stale" reads true, so an
        // incomplete status object blocks creation rather than allowing it.
        check(status.optBoolean("cryptographically_verified", false)) { "A5_SNAPSHOT_MISSING" }
        check(!status.optBoolean("stale", true)) { "A5_SNAPSHOT_STALE" }
        check(status.optBoolean("lease_binding_matches", false)) { "A5_SNAPSHOT_LEASE_BINDING_MISMATCH" }
        check(status.optBoolean("offline_order_create_allowed", false)) { "A5_LOCAL_ORDER_NOT_AUTHORIZED" }
        // Flags that must be false default to true when absent. A snapshot status without
        // "payment_offline_allowed" therefore fails with A5_PAYMENT_FLAG_INVALID, and the same
        // holds for "import_accept_allowed".
        check(!status.optBoolean("payment_offline_allowed", true)) { "A5_PAYMENT_FLAG_INVALID" }
        check(!status.optBoolean("import_accept_allowed", true)) { "A5_IMPORT_FLAG_INVALID" }
        // The verified payload carries the lease id, device binding and dataset. It is read
        // separately from the summary above, and both must be present.
        val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(context)
            ?: throw IllegalStateException("A5_SNAPSHOT_PAYLOAD_MISSING")
        val dataset = payload.optJSONObject("dataset") ?: throw IllegalStateException("A5_SNAPSHOT_DATASET_MISSING")
        // A missing permissions object becomes an empty one, so each of the three permission
        // checks below reads false and fails with its own code.
        val permissions = dataset.optJSONObject("permissions") ?: JSONObject()
        check(permissions.optBoolean("can_use_pos", false)) { "A5_POS_PERMISSION_REQUIRED" }
        check(permissions.optBoolean("snapshot_order_create_allowed", false)) { "A5_SNAPSHOT_ORDER_PERMISSION_REQUIRED" }
        check(permissions.optBoolean("snapshot_local_journal_only", false)) { "A5_SNAPSHOT_LOCAL_SCOPE_REQUIRED" }
        // The clock guard must be trusted, need no revalidation and still have offline time left.
        // Its estimated server epoch and deadline are later copied into the order payload.
        val clock = PosOfflineClockGuardR617A3.evaluate(context)
        // On failure the message is the clock state's string form, which sanitize reduces to
        // capitals, digits and underscores before it is returned as the code.
        check(clock.trusted && !clock.revalidationRequired) { clock.state.toString() }
        check(clock.remainingSeconds > 0L && clock.estimatedServerEpoch > 0L) { "A5_OFFLINE_WINDOW_EXPIRED" }
        // The clock, the snapshot payload and the lease shadow below must all name the same lease
        // id. The ids are compared exactly, including case.
        check(clock.leaseId == payload.optString("lease_id")) { "A5_CLOCK_LEASE_MISMATCH" }
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")?.optJSONObject("verified_payload")
            ?: throw IllegalStateException("A5_VERIFIED_LEASE_MISSING")
        // The lease shadow must be the R617-A5 stage at schema 5. Its scope flags follow the same
        // defaults as the snapshot flags: required permissions default to false, and forbidden
        // server writes default to true.
        check(lease.optString("stage") == "R617-A5" && lease.optInt("schema_version") == 5) { "A5_LEASE_REQUIRED" }
        check(lease.optString("lease_id") == payload.optString("lease_id")) { "A5_LEASE_SNAPSHOT_MISMATCH" }
        check(lease.optBoolean("offline_order_create_allowed", false) && lease.optBoolean("local_order_journal_only", false)) { "A5_LEASE_LOCAL_SCOPE_REQUIRED" }
        check(!lease.optBoolean("payment_offline_allowed", true) && !lease.optBoolean("import_accept_allowed", true) && !lease.optBoolean("live_order_import_allowed", true)) { "A5_LEASE_SERVER_WRITE_FLAG_INVALID" }
        check(lease.optBoolean("kill_switch_closed", false)) { "A5_KILL_SWITCH_REQUIRED" }
        // Products are keyed by positive id. An entry without an id, or with id 0, is dropped, and
        // a later entry with the same id replaces an earlier one.
        val products = LinkedHashMap<Long, JSONObject>()
        dataset.optJSONArray("products")?.let { array ->
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val id = item.optLong("id", 0L)
                if (id > 0L) products[id] = item
            }
        }
        // This is a LinkedHashMap so merged products keep first-seen order when createLocalOrder
        // writes the item lines. For example, requests (7,2), (9,1), (7,3) give {7:5, 9:1}, with
        // product 7 written first.
        val quantities = LinkedHashMap<Long, Int>()
        for (requested in requestedItems) {
            // Each line is checked before it is merged, so a single zero or negative quantity
            // fails with A5_LINE_INVALID even when the product's total would be positive.
            check(requested.productId > 0L && requested.quantity in 1..MAX_QTY_PER_LINE) { "A5_LINE_INVALID" }
            val value = (quantities[requested.productId] ?: 0) + requested.quantity
            check(value in 1..MAX_QTY_PER_LINE) { "A5_LINE_QTY_EXCEEDED" }
            quantities[requested.productId] = value
        }
        // resolveTable returns null for tableId 0 or below. For a positive id that is not in the
        // dataset it throws A5_TABLE_NOT_IN_SNAPSHOT.
        val table = resolveTable(dataset, tableId)
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        // The installation id must match exactly. The fingerprint is compared ignoring case, and
        // createLocalOrder writes it lowercased.
        check(payload.optString("installation_id") == descriptor.installationId) { "A5_INSTALLATION_MISMATCH" }
        check(payload.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, true)) { "A5_DEVICE_KEY_MISMATCH" }
        for ((productId, quantity) in quantities) {
            // Every merged product must be in the signed dataset before the key is requested.
            // createLocalOrder repeats the lookup with its own code.
            val product = products[productId] ?: throw IllegalStateException("A5_PRODUCT_REQUIRED")
            // "active" takes precedence and "is_active" is only the fallback. With neither present
            // the product counts as active, while soft deletion in either spelling blocks it.
            check(!product.optBoolean("soft_deleted", false) && !product.optBoolean("softDeleted", false) && product.optBoolean("active", product.optBoolean("is_active", true))) { "A5_PRODUCT_UNAVAILABLE" }
        }
        // The database key is only handed out inside withDatabaseKey, so the whole write runs in
        // its block. The CreateResult that createLocalOrder returns becomes the value of create.
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
            createLocalOrder(context, quantities, payload, descriptor, table, clock, products, key)
        }
    } catch (error: Throwable) {
        // Any Throwable ends here, including errors from the key manager, SQLite or the signer. An
        // exception with no message falls back to its simple class name before sanitize runs.
        CreateResult(false, sanitize(error.message ?: error.javaClass.simpleName))
    }

    // Builds an offline order from a grouped basket: it checks each line against the product snapshot
    // and local stock, writes the signed order inside one database transaction, and gives back the
    // created result. A rejected line or a full journal throws IllegalStateException with its reason code.
    private const val MAX_LOCAL_ORDERS = 500L

    /**
     * The caller must already have checked the snapshot, lease, clock and device binding. This
     * method only checks capacity and, for each product, kind, configuration, price and stock,
     * using the same key both to read pending rows and to seal the new one.
     */
    private fun createLocalOrder(
        context: Context,
        grouped: LinkedHashMap<Long, Int>,
        snapshot: JSONObject,
        descriptor: PosOfflineDeviceKeyStoreR617A2.Descriptor,
        selectedTable: JSONObject?,
        clock: PosOfflineClockGuardR617A3.Status,
        productsById: Map<Long, JSONObject>,
        key: ByteArray
    ): CreateResult {
        open(context).use { db ->
            configure(db)
            ensureSchema(db)
            // The capacity check, sequence read, stock reads, insert and sequence update share one
            // transaction. A failure at any step leaves neither a new row nor an advanced
            // sequence.
            db.beginTransaction()
            try {
                // count includes acknowledged rows as well as pending ones, so the journal refuses
                // new orders once it holds 500 rows of any status.
                if (count(db) >= MAX_LOCAL_ORDERS) error("A5_LOCAL_JOURNAL_CAPACITY_REACHED")
                // The next sequence is read here but only stored by setSequence after the insert.
                // For example, last_sequence 41 gives 42, and 42 becomes last_sequence only if the
                // transaction commits.
                val seq = nextSequence(db)
                val items = JSONArray()
                var subtotal = BigDecimal.ZERO
                grouped.forEach { (productId, qty) ->
                    val product = productsById[productId] ?: error("A5_PRODUCT_NOT_IN_SNAPSHOT")
                    // A product whose kind is not "main" is refused, and a missing kind counts as
                    // main. This path writes plain quantity-times-price lines only, which is also
                    // why any configuration groups, variants or tiers block the product below.
                    if (product.optString("kind", "main") != "main") error("A5_ADDON_STANDALONE_NOT_SUPPORTED")
                    if (product.optBoolean("out_of_stock", false)) error("A5_PRODUCT_OUT_OF_STOCK")
                    val cfg = product.optJSONObject("configuration") ?: JSONObject()
                    val hasBlocking = (cfg.optJSONArray("groups")?.length() ?: 0) != 0 || (cfg.optJSONArray("variants")?.length() ?: 0) != 0 || (cfg.optJSONArray("tiers")?.length() ?: 0) != 0
                    if (hasBlocking) error("A5_CONFIGURABLE_PRODUCT_NOT_SUPPORTED")
                    // moneyDecimal rounds to two places, HALF_UP, before the negativity check. A
                    // price of "2.505" becomes 2.51, a missing price becomes 0.00, and a JSON null
                    // or non-numeric price throws A5_DECIMAL_INVALID.
                    val price = moneyDecimal(product.opt("price"))
                    if (price < BigDecimal.ZERO) error("A5_PRODUCT_PRICE_INVALID")
                    // Stock is checked only for tracked products with a non-null available_qty.
                    // The snapshot quantity minus quantities still pending in this journal must
                    // cover the request: available 10, pending 7, requested 4 leaves 3, which is
                    // less than 4 and fails with A5_LOCAL_STOCK_EXCEEDED.
                    if (product.optBoolean("stock_tracked", false) && !product.isNull("available_qty")) {
                        val before = decimal(product.opt("available_qty"))
                        // pendingQuantity decrypts every row without a trusted acknowledgement, so
                        // this runs once per tracked product, inside the open transaction.
                        val pending = pendingQuantity(db, key, productId)
                        val afterPending = before.subtract(BigDecimal(pending))
                        if (afterPending < BigDecimal(qty)) error("A5_LOCAL_STOCK_EXCEEDED")
                    }
                    // Line totals are rounded to cents before being added. For example, 2.51 × 3
                    // gives 7.53, and the subtotal is the sum of these rounded totals.
                    val lineTotal = price.multiply(BigDecimal(qty)).setScale(2, RoundingMode.HALF_UP)
                    subtotal = subtotal.add(lineTotal)
                    // Each line gets its own random line_uuid. snapshot_available_qty records the
                    // raw snapshot value with trailing zeros stripped, not the value left after
                    // pending orders.
                    items.put(JSONObject()
                        .put("line_uuid", UUID.randomUUID().toString())
                        .put("product_id", productId)
                        .put("product_name_snapshot", product.optString("name"))
                        .put("quantity", qty)
                        .put("unit_price", price.setScale(2, RoundingMode.HALF_UP).toPlainString())
                        .put("line_total", lineTotal.toPlainString())
                        .put("stock_tracked", product.optBoolean("stock_tracked", false))
                        .put("snapshot_available_qty", if (product.isNull("available_qty")) JSONObject.NULL else decimal(product.opt("available_qty")).stripTrailingZeros().toPlainString())
                        .put("configuration_mode", "SIMPLE_ONLY_A5")
                    )
                }
                // The subtotal is rescaled so a sum of no lines or of mixed scales still prints
                // with two decimals. It is used as both subtotal and total_price because this path
                // has no discount or fee.
                subtotal = subtotal.setScale(2, RoundingMode.HALF_UP)
                // UUID.randomUUID().toString() is lowercase. The acknowledge methods look rows up
                // by the exact string, so callers must echo this form.
                val orderUuid = UUID.randomUUID().toString()
                val elapsed = SystemClock.elapsedRealtime()
                // The payload stored in a row is the one hashed and signed, and list recomputes
                // the hash from that stored payload. Adding or renaming fields here therefore only
                // affects new rows; older rows still verify.
                val payload = JSONObject()
                    .put("type", "YOREN_POS_OFFLINE_ORDER_JOURNAL")
                    .put("contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
                    .put("schema_version", 5)
                    .put("stage", "R617-A5")
                    .put("offline_order_uuid", orderUuid)
                    .put("device_sequence", seq)
                    .put("lease_id", snapshot.optString("lease_id"))
                    .put("snapshot_id", snapshot.optString("snapshot_id"))
                    .put("snapshot_version", snapshot.optLong("snapshot_version"))
                    .put("device_id", snapshot.optLong("device_id"))
                    .put("installation_id", descriptor.installationId)
                    .put("device_public_key_fingerprint", descriptor.publicKeyFingerprint.lowercase(Locale.ROOT))
                    .put("store_id", snapshot.optLong("store_id"))
                    .put("sale_point_id", snapshot.optLong("sale_point_id"))
                    .put("user_id", snapshot.optLong("user_id"))
                    .put("table_id", selectedTable?.optLong("id", 0L) ?: 0L)
                    .put("table_name_snapshot", selectedTable?.optString("name") ?: JSONObject.NULL)
                    .put("created_elapsed_ms", elapsed)
                    .put("created_estimated_server_epoch", clock.estimatedServerEpoch)
                    .put("offline_deadline_epoch", clock.offlineDeadlineEpoch)
                    .put("remaining_seconds_at_create", clock.remainingSeconds)
                    .put("clock_guard_state", clock.state)
                    .put("wall_time_observed_ms", System.currentTimeMillis())
                    .put("items", items)
                    .put("subtotal", subtotal.toPlainString())
                    .put("discount_total", "0.00")
                    .put("shipping_fee", "0.00")
                    .put("total_price", subtotal.toPlainString())
                    .put("payment_status", "unpaid")
                    .put("payment_method", JSONObject.NULL)
                    .put("amount_paid", "0.00")
                    .put("local_status", "PENDING_LOCAL_ONLY")
                    .put("server_order_id", JSONObject.NULL)
                    .put("server_import_allowed", false)
                    .put("payment_offline_allowed", false)
                    .put("inventory_mode", "SNAPSHOT_MINUS_PENDING_LOCAL_A5")
                    .put("customer_data_present", false)
                    .put("driver_data_present", false)
                // canonicalJson sorts object keys, so the hash does not depend on the order in
                // which the fields were put. list and the migration export rebuild the same
                // canonical string to re-check the hash and the signature.
                val canonical = canonicalJson(payload)
                // sha256 gives 64 lowercase hex characters. This value feeds the signature input,
                // the envelope, the AAD and the payload_hash column.
                val payloadHash = sha256(canonical.toByteArray(Charsets.UTF_8))
                // The signed input is the version tag, the hex hash and the canonical text, joined
                // by newlines. verifyDeviceSignature is later given the same three parts in the
                // same order.
                val input = "YOREN_POS_OFFLINE_ORDER_V1\n$payloadHash\n$canonical"
                val signature = PosOfflineDeviceKeyStoreR617A2.sign(context, input)
                // The envelope keeps the payload, its hash and the signature together. This whole
                // object is what insertEncrypted seals, while the signature is also stored in a
                // plain column for the readers' checks.
                val envelope = JSONObject()
                    .put("payload", payload)
                    .put("payload_hash", payloadHash)
                    .put("signature_algorithm", "SHA256withECDSA")
                    .put("device_signature_base64", signature)
                    .put("signature_input_version", "YOREN_POS_OFFLINE_ORDER_V1")
                // insertEncrypted always writes PENDING_LOCAL_ONLY. It throws on a duplicate uuid
                // or device_sequence, and the throw rolls the transaction back.
                insertEncrypted(db, key, orderUuid, seq, payload, payloadHash, signature, envelope)
                // The sequence is stored only after the insert succeeds, so a rejected insert
                // never consumes a sequence number.
                setSequence(db, seq)
                db.setTransactionSuccessful()
                // The return value is computed before the finally block runs. endTransaction then
                // commits because setTransactionSuccessful was called just above.
                return CreateResult(true, "LOCAL_ORDER_JOURNALED", orderUuid, seq, subtotal.toPlainString(), payloadHash)
            } finally {
                // If any step above threw, setTransactionSuccessful was never reached and
                // endTransaction rolls everything back.
                db.endTransaction()
            }
        }
    }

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
        operationalRequiredA17: Boolean = false,
        offlineOrderUuidOverrideA22: String? = null,
        storeCustomerIdFix59: Long = 0L,
        orderNoteFix59: String = "",
        voucherIntentCodeFix60: String = "",
        fulfillmentModeFix60: String = "pickup",
        shippingAddressFix60: String = ""
    ): CreateResult {
        // runCatching turns every failure into a failed CreateResult with a sanitized code, the
        // write gate included. Nothing is written until writeAdvancedOrder runs inside the key
        // block.
        return runCatching {
            YorenOfflineBusinessWriteGateR617Build48.require(context, "A14_CREATE_ADVANCED")
            val contract = PosOfflineSnapshotContractR617A5.safeLocalJournalState()
            check(contract) { "A14_CONTRACT_NOT_SAFE" }
            check(requestedItems.isNotEmpty() && requestedItems.size <= MAX_ITEMS_PER_ORDER) { "A14_ITEM_COUNT_INVALID" }
            // A non-blank voucherCode is refused outright. Voucher intent travels separately as
            // voucherIntentCodeFix60 and is only recorded in the payload, never applied to the
            // price.
            check(voucherCode.isBlank()) { "A14_VOUCHER_SAFE_DEFERRED" }
            val snapshot = PosOfflineSnapshotStoreR617A5.snapshot(context)
            // These defaults match create: a missing verified flag or stale flag blocks the order,
            // as do missing binding or create flags and missing payment or import flags.
            check(snapshot.optBoolean("cryptographically_verified", false) && !snapshot.optBoolean("stale", true)) { "A14_SNAPSHOT_NOT_READY" }
            check(snapshot.optBoolean("lease_binding_matches", false) && snapshot.optBoolean("offline_order_create_allowed", false)) { "A14_SNAPSHOT_LEASE_BINDING_INVALID" }
            check(!snapshot.optBoolean("payment_offline_allowed", true) && !snapshot.optBoolean("import_accept_allowed", true)) { "A14_SNAPSHOT_UNSAFE_FLAGS" }
            val verified = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: error("A14_SNAPSHOT_PAYLOAD_MISSING")
            val dataset = verified.optJSONObject("dataset") ?: error("A14_SNAPSHOT_DATASET_MISSING")
            // tableId 0 or below means no table. A positive id must be present in the signed
            // dataset, or the call fails with A15_TABLE_NOT_IN_SIGNED_SNAPSHOT.
            val selectedTable = if (tableId > 0L) {
                findTableA15(dataset, tableId) ?: error("A15_TABLE_NOT_IN_SIGNED_SNAPSHOT")
            } else {
                null
            }
            // A table without a draft object reads as an empty one. That gives version 0 and an
            // empty cart hash, which then fails the 64-hex check for any selected table.
            val draft = selectedTable?.optJSONObject("draft") ?: JSONObject()
            // Negative versions are coerced to 0, which this method treats as no existing draft.
            // Without a table, the version and hash are always 0 and empty.
            val tableVersion = if (selectedTable != null) draft.optInt("version", 0).coerceAtLeast(0) else 0
            val tableCartHash = if (selectedTable != null) draft.optString("cart_hash", "").lowercase() else ""
            if (selectedTable != null) {
                // The table draft hash must be a lowercase SHA-256 hex digest.
                check(tableCartHash.length == 64 && tableCartHash.all { value -> value in "0123456789abcdef" }) { "A15_TABLE_SNAPSHOT_HASH_INVALID" }
                // A table whose draft version is above 0 is accepted only with
                // allowExistingTableDraft, which createTableCheckoutA15 passes as true. Direct
                // callers passing false get A15_TABLE_HAS_EXISTING_DRAFT_USE_CHECKOUT.
                check(tableVersion <= 0 || allowExistingTableDraft) { "A15_TABLE_HAS_EXISTING_DRAFT_USE_CHECKOUT" }
            }
            val permissions = dataset.optJSONObject("permissions") ?: JSONObject()
            // All three permissions must be present and true. The missing-object default of an
            // empty JSONObject makes each of them read false.
            check(permissions.optBoolean("can_use_pos", false) && permissions.optBoolean("snapshot_order_create_allowed", false) && permissions.optBoolean("snapshot_local_journal_only", false)) { "A14_POS_PERMISSION_REQUIRED" }
            // fix58Status must be ready and must allow the advanced local journal, and its own
            // code becomes the failure code. It is consulted again below for manual discounts.
            val fix58Status = UserPosCheckoutPolicyR617Fix58.status(context, verified.optLong("user_id"), verified.optLong("store_id"), verified.optLong("sale_point_id"))
            check(fix58Status.ready && fix58Status.advancedLocalJournal) { fix58Status.code }
            // validateSelection receives the line notes in requestedItems order. The lineNotes it
            // returns are read back by the same index when each line is priced.
            val fix59Data = UserPosLocalDraftPolicyR617Fix59.validateSelection(context, verified.optLong("user_id"), verified.optLong("store_id"), verified.optLong("sale_point_id"), storeCustomerIdFix59, tableId, requestedItems.map { it.lineNote }, orderNoteFix59)
            // fix60Data carries the voucher intent, fulfillment mode and shipping address that
            // writeAdvancedOrder copies into the payload as given.
            val fix60Data = UserPosCommercialIntentPolicyR617Fix60.validateIntent(context, verified.optLong("user_id"), verified.optLong("store_id"), verified.optLong("sale_point_id"), voucherIntentCodeFix60, fulfillmentModeFix60, shippingAddressFix60)
            val clock = PosOfflineClockGuardR617A3.evaluate(context)
            // All four clock conditions are combined into one check. On failure the clock state's
            // string form becomes the code after sanitize.
            check(clock.trusted && !clock.revalidationRequired && clock.remainingSeconds > 0L && clock.estimatedServerEpoch > 0L) { clock.state }
            check(clock.leaseId == verified.optString("lease_id")) { "A14_CLOCK_LEASE_MISMATCH" }
            val leaseShadow = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            val leasePayload = leaseShadow?.optJSONObject("verified_payload") ?: error("A14_VERIFIED_LEASE_MISSING")
            // The lease shadow must still be the R617-A5 schema 5 shadow and must name the same
            // lease as the verified snapshot payload.
            check(leasePayload.optString("stage") == "R617-A5" && leasePayload.optInt("schema_version") == 5 && leasePayload.optString("lease_id") == verified.optString("lease_id")) { "A14_A5_LEASE_REQUIRED" }
            check(leasePayload.optBoolean("offline_order_create_allowed", false) && leasePayload.optBoolean("local_order_journal_only", false) && !leasePayload.optBoolean("payment_offline_allowed", true) && !leasePayload.optBoolean("import_accept_allowed", true)) { "A14_LEASE_SCOPE_INVALID" }
            // The device descriptor binds the order to this installation. The fingerprint is
            // compared ignoring case, as in create.
            val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
            check(verified.optString("installation_id") == descriptor.installationId && verified.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, true)) { "A14_DEVICE_BINDING_MISMATCH" }
            // Products are keyed by positive id, and a later duplicate id replaces an earlier one.
            // Entries without an id are skipped.
            val products = mutableMapOf<Long, JSONObject>()
            val array = dataset.optJSONArray("products") ?: JSONArray()
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.takeIf { it.optLong("id") > 0L }?.let { products[it.optLong("id")] = it }
            }
            val snapshotLines = JSONArray()
            val stockByProduct = mutableMapOf<Long, Int>()
            var subtotal = BigDecimal.ZERO
            // Each request becomes its own priced line. Unlike create, lines for the same product
            // are not merged, because their variants, options and custom values may differ.
            requestedItems.forEachIndexed { lineIndex, item ->
                check(item.productId > 0L && item.quantity in 1..999) { "A14_LINE_INVALID" }
                val product = products[item.productId] ?: error("A14_PRODUCT_NOT_IN_SNAPSHOT")
                // The pricing resolver returns the priced line as a JSONObject. Its line_total is
                // what feeds the subtotal, and its variant fields feed the variant stock check in
                // writeAdvancedOrder.
                val pricedResult = PosOfflineAdvancedPricingR617A14.resolve(product, PosOfflineAdvancedPricingR617A14.Request(item.productId, item.quantity, item.variantId, item.selectedOptionIds, item.customValues))
                // apply mutates the priced object in place, adding the validated note for this
                // line's index.
                val priced = pricedResult.apply { put("note", fix59Data.lineNotes[lineIndex]) }
                snapshotLines.put(priced)
                // Each line total is rounded to cents by moneyDecimal before it is summed.
                subtotal = subtotal.add(moneyDecimal(priced.opt("line_total")))
                // Quantities are summed per product for the product-level stock check. For
                // example, product 5 ordered as one line of 2 and another of 3 with different
                // variants counts as 5.
                stockByProduct[item.productId] = (stockByProduct[item.productId] ?: 0) + item.quantity
            }
            subtotal = subtotal.setScale(2, RoundingMode.HALF_UP)
            // The type is trimmed and lowercased, and a blank type becomes "none". For example, "
            // Percent " is treated as "percent".
            val discountType = manualDiscountType.trim().lowercase().ifBlank { "none" }
            // Unparseable values become 0 and negative values are raised to 0. For example, "abc"
            // gives 0, "-5" gives 0 and " 7.5 " gives 7.5.
            val discountRaw = runCatching { BigDecimal(manualDiscountValue.trim().ifBlank { "0" }) }.getOrDefault(BigDecimal.ZERO).max(BigDecimal.ZERO)
            // With a subtotal of 20.00: amount "25" is capped at 20.00; percent "15" gives 0.15 ×
            // 20.00 = 3.00; percent "150" is capped at 100% and gives 20.00. Any other type fails
            // with A14_MANUAL_DISCOUNT_INVALID.
            val manualDiscount = when (discountType) {
                "amount" -> discountRaw.min(subtotal).setScale(2, RoundingMode.HALF_UP)
                "percent" -> subtotal.multiply(discountRaw.min(BigDecimal("100")).divide(BigDecimal("100"), 8, RoundingMode.HALF_UP)).min(subtotal).setScale(2, RoundingMode.HALF_UP)
                "none" -> BigDecimal.ZERO
                else -> error("A14_MANUAL_DISCOUNT_INVALID")
            }
            // A non-zero discount needs manualDiscountLocalPreview from fix58Status. A zero
            // discount passes whatever its type.
            check(manualDiscount.signum() == 0 || fix58Status.manualDiscountLocalPreview) { "FIX58_MANUAL_DISCOUNT_LOCAL_PREVIEW_DISABLED" }
            // The total is floored at zero and rounded to cents. For example, 20.00 − 3.00 gives
            // 17.00.
            val total = subtotal.subtract(manualDiscount).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
            // keyInfo supplies database_key_id_hash, which is recorded in the payload. The
            // database key seals the row and also decrypts pending rows for the stock checks.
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

    // Writes the priced advanced order inside one transaction, the same way createLocalOrder
    // writes a simple one: capacity, local stock (snapshot quantity minus pending local orders),
    // then the signed, sealed row and the next device sequence. A22 recovery passes the order
    // uuid it reserved before the checkout started.
    private fun writeAdvancedOrder(
        context: Context,
        stockByProduct: Map<Long, Int>,
        offlineOrderUuidOverrideA22: String?,
        snapshot: JSONObject,
        descriptor: PosOfflineDeviceKeyStoreR617A2.Descriptor,
        selectedTable: JSONObject?,
        tableVersion: Int,
        tableCartHash: String,
        draft: UserPosLocalDraftPolicyR617Fix59.Selection,
        intent: UserPosCommercialIntentPolicyR617Fix60.Intent,
        clock: PosOfflineClockGuardR617A3.Status,
        lines: JSONArray,
        subtotal: BigDecimal,
        discountType: String,
        discountValue: BigDecimal,
        discountNote: String,
        discount: BigDecimal,
        total: BigDecimal,
        operationalRequiredA17: Boolean,
        productsById: Map<Long, JSONObject>,
        key: ByteArray,
        keyInfo: JSONObject
    ): CreateResult {
        open(context).use { db ->
            configure(db)
            ensureSchema(db)
            db.beginTransaction()
            try {
                // count includes acknowledged rows, so the 500-row limit applies to the whole
                // journal.
                if (count(db) >= MAX_LOCAL_ORDERS) error("A5_LOCAL_JOURNAL_CAPACITY_REACHED")
                // The override is trimmed and lowercased, and a blank override falls back to a
                // random uuid. A non-blank one must survive a parse-and-print round trip
                // unchanged: "1-2-3-4-5" parses but prints zero-padded, so it fails
                // A22_ORDER_UUID_INVALID.
                val orderUuid = offlineOrderUuidOverrideA22?.trim()?.lowercase(Locale.ROOT)?.ifBlank { null }
                    ?.also { check(runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false)) { "A22_ORDER_UUID_INVALID" } }
                    ?: UUID.randomUUID().toString()
                // A recovered checkout that already wrote its order gets the same order back.
                val existing = db.rawQuery("SELECT device_sequence,payload_hash FROM offline_order_journal WHERE offline_order_uuid=?", arrayOf(orderUuid)).use { if (it.moveToFirst()) it.getLong(0) to it.getString(1) else null }
                // When a row with this uuid already exists, the call succeeds without re-checking
                // stock or writing anything. It reports the stored sequence and payload hash, so a
                // repeated recovery call never creates a second order.
                if (existing != null) {
                    db.setTransactionSuccessful()
                    return CreateResult(true, "A22_LOCAL_ORDER_ALREADY_JOURNALED", orderUuid, existing.first, total.toPlainString(), existing.second)
                }
                // The product-level check uses the per-product sums and subtracts pending
                // quantities, exactly as createLocalOrder does.
                stockByProduct.forEach { (productId, qty) ->
                    val product = productsById[productId] ?: error("A14_PRODUCT_NOT_IN_SNAPSHOT")
                    if (product.optBoolean("stock_tracked", false) && !product.isNull("available_qty")) {
                        val available = decimal(product.opt("available_qty")).subtract(BigDecimal(pendingQuantity(db, key, productId)))
                        if (available < BigDecimal(qty)) error("A14_LOCAL_STOCK_EXCEEDED")
                    }
                }
                // Variant stock is checked per line, and only when the line has
                // variant_stock_tracked plus non-null variant_id and snapshot_variant_stock_qty.
                // For example, snapshot 6, pending 4 and line quantity 3 leave 2, which fails.
                for (i in 0 until lines.length()) {
                    val line = lines.optJSONObject(i) ?: continue
                    if (line.optBoolean("variant_stock_tracked", false) && !line.isNull("variant_id") && !line.isNull("snapshot_variant_stock_qty")) {
                        val left = line.optInt("snapshot_variant_stock_qty") - pendingVariantQuantity(db, key, line.optLong("variant_id"))
                        if (left < line.optInt("quantity")) error("A14_LOCAL_VARIANT_STOCK_EXCEEDED")
                    }
                }
                // The sequence is taken only after all checks pass. The recovery return above
                // never consumes one.
                val seq = nextSequence(db)
                // customer may be null. The payload then records a walk-in binding, customer id 0
                // and null snapshot fields.
                val customer = draft.customer
                // This payload is stage R617-A14 at schema 14, but it is hashed, signed, sealed
                // and stored by the same routine as the simple orders.
                val payload = JSONObject()
                    .put("type", "YOREN_POS_OFFLINE_ORDER_JOURNAL")
                    .put("contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
                    .put("schema_version", 14)
                    .put("stage", "R617-A14")
                    .put("offline_order_uuid", orderUuid)
                    .put("device_sequence", seq)
                    .put("lease_id", snapshot.optString("lease_id"))
                    .put("snapshot_id", snapshot.optString("snapshot_id"))
                    .put("snapshot_version", snapshot.optLong("snapshot_version"))
                    .put("device_id", snapshot.optLong("device_id"))
                    .put("installation_id", descriptor.installationId)
                    .put("device_public_key_fingerprint", descriptor.publicKeyFingerprint.lowercase(Locale.ROOT))
                    .put("store_id", snapshot.optLong("store_id"))
                    .put("sale_point_id", snapshot.optLong("sale_point_id"))
                    .put("user_id", snapshot.optLong("user_id"))
                    .put("table_id", selectedTable?.optLong("id", 0L) ?: 0L)
                    .put("table_name_snapshot", selectedTable?.optString("name") ?: JSONObject.NULL)
                    .put("table_base_version", tableVersion)
                    .put("table_base_cart_hash", tableCartHash)
                    .put("table_conflict_policy", TABLE_CONFLICT_POLICY)
                    .put("store_customer_id", customer?.optLong("id", 0L) ?: 0L)
                    .put("customer_type_snapshot", customer?.optString("type", "store_customer") ?: "walk_in")
                    .put("customer_name_snapshot", customer?.optString("name") ?: JSONObject.NULL)
                    .put("customer_phone_snapshot", customer?.optString("phone") ?: JSONObject.NULL)
                    .put("customer_updated_at_snapshot", customer?.optString("updated_at") ?: JSONObject.NULL)
                    .put("customer_binding_intent", if (customer != null) "EXISTING_STORE_CUSTOMER" else "WALK_IN")
                    .put("order_note", draft.orderNote)
                    .put("local_draft_policy_stage", "R617-FIX59")
                    .put("customer_data_present", customer != null)
                    .put("customer_data_storage", if (customer != null) "AES-256-GCM/noBackup" else JSONObject.NULL)
                    .put("created_elapsed_ms", SystemClock.elapsedRealtime())
                    .put("created_estimated_server_epoch", clock.estimatedServerEpoch)
                    .put("offline_deadline_epoch", clock.offlineDeadlineEpoch)
                    .put("remaining_seconds_at_create", clock.remainingSeconds)
                    .put("clock_guard_state", clock.state)
                    .put("wall_time_observed_ms", System.currentTimeMillis())
                    .put("items", lines)
                    .put("subtotal", subtotal.toPlainString())
                    .put("manual_discount", if (discount.signum() == 0 && discountType == "none") JSONObject.NULL else JSONObject()
                        .put("type", discountType)
                        .put("value", discountValue.toPlainString())
                        .put("amount", discount.toPlainString())
                        .put("note", discountNote.trim().take(160)))
                    .put("discount_total", discount.toPlainString())
                    .put("voucher_code", "")
                    .put("voucher_offline_policy", "SAFE_DEFERRED_SERVER_REVALIDATION")
                    .put("voucher_intent_code", intent.voucherCode)
                    .put("voucher_intent_state", intent.voucherState)
                    .put("fulfillment_intent", intent.fulfillmentMode)
                    .put("shipping_address_snapshot", intent.shippingAddress)
                    .put("shipping_intent_state", intent.shippingState)
                    .put("shipping_fee", "0.00")
                    .put("commercial_intent_stage", "R617-FIX60")
                    .put("commercial_intent_server_revalidation_required", intent.voucherCode.isNotBlank() || intent.fulfillmentMode == "delivery")
                    .put("shipping_data_present", intent.shippingAddress.isNotBlank())
                    .put("shipping_data_storage", if (intent.shippingAddress.isNotBlank()) "AES-256-GCM/noBackup" else JSONObject.NULL)
                    .put("total_price", total.toPlainString())
                    .put("payment_status", "unpaid")
                    .put("payment_method", JSONObject.NULL)
                    .put("amount_paid", "0.00")
                    .put("local_status", "PENDING_LOCAL_ONLY")
                    .put("server_order_id", JSONObject.NULL)
                    .put("server_import_allowed", false)
                    .put("payment_offline_allowed", false)
                    .put("operational_required_a17", operationalRequiredA17)
                    .put("inventory_mode", "SNAPSHOT_MINUS_PENDING_LOCAL_A14")
                    .put("variant_stock_policy", SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE)
                    .put("variant_stock_tracked_offline", false)
                    .put("advanced_product_parity", true)
                    .put("driver_data_present", false)
                    .put("database_key_id_hash", keyInfo.optString("database_key_id_hash"))
                // The canonical string, hash and signed input are built exactly as in
                // createLocalOrder. list verifies both kinds of row with one code path.
                val canonical = canonicalJson(payload)
                val payloadHash = sha256(canonical.toByteArray(Charsets.UTF_8))
                val signature = PosOfflineDeviceKeyStoreR617A2.sign(context, "YOREN_POS_OFFLINE_ORDER_V1\n$payloadHash\n$canonical")
                val envelope = JSONObject()
                    .put("payload", payload)
                    .put("payload_hash", payloadHash)
                    .put("signature_algorithm", "SHA256withECDSA")
                    .put("device_signature_base64", signature)
                    .put("signature_input_version", "YOREN_POS_OFFLINE_ORDER_V1")
                // insertEncrypted always stores PENDING_LOCAL_ONLY. A duplicate uuid or sequence
                // throws and rolls back.
                insertEncrypted(db, key, orderUuid, seq, payload, payloadHash, signature, envelope)
                setSequence(db, seq)
                db.setTransactionSuccessful()
                // The reported total is the discounted total. The subtotal and discount are only
                // visible in the stored payload.
                return CreateResult(true, "LOCAL_ORDER_JOURNALED", orderUuid, seq, total.toPlainString(), payloadHash)
            } finally {
                db.endTransaction()
            }
        }
    }
    @Synchronized fun createTableCheckoutA15(context: Context, tableId: Long): CreateResult {
        return try {
            YorenOfflineBusinessWriteGateR617Build48.require(context, "A15_CREATE_TABLE_CHECKOUT")
            if (tableId <= 0L) throw IllegalStateException("A15_TABLE_ID_INVALID")
            val snapshot = PosOfflineSnapshotStoreR617A5.snapshot(context)
            // Only the verified and stale flags are checked here. createAdvancedA14 repeats the
            // full snapshot, lease, clock and device checks before anything is written.
            if (!snapshot.optBoolean("cryptographically_verified") || snapshot.optBoolean("stale", true)) throw IllegalStateException("A15_SNAPSHOT_NOT_READY")
            val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: throw IllegalStateException("A15_SNAPSHOT_PAYLOAD_MISSING")
            val dataset = payload.optJSONObject("dataset") ?: throw IllegalStateException("A15_SNAPSHOT_DATASET_MISSING")
            val table = findTableA15(dataset, tableId) ?: throw IllegalStateException("A15_TABLE_NOT_IN_SIGNED_SNAPSHOT")
            // Unlike createAdvancedA14, a table with no draft object is an error here, because
            // there is no cart to check out.
            val draft = table.optJSONObject("draft") ?: throw IllegalStateException("A15_TABLE_DRAFT_MISSING")
            val draftVersion = draft.optInt("version", 0)
            val draftHash = draft.optString("cart_hash", "").lowercase(Locale.ROOT)
            // The draft must have a positive version and a cart hash that is exactly 64 hex
            // characters after lowercasing. Otherwise it fails with
            // A15_TABLE_DRAFT_NOT_CHECKOUT_READY.
            if (draftVersion <= 0 || !Regex("^[a-f0-9]{64}$").matches(draftHash)) throw IllegalStateException("A15_TABLE_DRAFT_NOT_CHECKOUT_READY")
            val cart = draft.optJSONArray("cart") ?: JSONArray()
            // The cart must hold between 1 and 100 rows. A missing cart counts as empty and fails.
            if (cart.length() !in 1..100) throw IllegalStateException("A15_TABLE_DRAFT_EMPTY_OR_TOO_LARGE")
            val productsById = mutableMapOf<Long, JSONObject>()
            val products = dataset.optJSONArray("products") ?: JSONArray()
            for (i in 0 until products.length()) products.optJSONObject(i)?.takeIf { it.optLong("id") > 0L }?.let { productsById[it.optLong("id")] = it }
            val quantities = LinkedHashMap<Long, Int>()
            for (i in 0 until cart.length()) {
                val row = cart.optJSONObject(i) ?: throw IllegalStateException("A15_TABLE_DRAFT_ROW_INVALID")
                // Rows whose kind is not "main", and rows with any addons, are refused here rather
                // than dropped, so the order matches the whole draft or is not created.
                if (row.optString("kind", "main") != "main" || (row.optJSONArray("addons")?.length() ?: 0) != 0) throw IllegalStateException("A15_TABLE_DRAFT_ADDON_DEFERRED")
                val productId = row.optLong("product_id", 0L)
                val qty = row.optInt("qty", 0)
                // Each row needs a positive product id and a quantity from 1 to 999. A missing qty
                // reads as 0 and fails.
                if (productId <= 0L || qty !in 1..999) throw IllegalStateException("A15_TABLE_DRAFT_ROW_INVALID")
                val product = productsById[productId] ?: throw IllegalStateException("A15_TABLE_PRODUCT_NOT_IN_SNAPSHOT")
                val config = product.optJSONObject("configuration") ?: JSONObject()
                // Products with any groups, variants or tiers are refused. The draft rows carry no
                // variant or option choices that could be priced.
                val hasComplexConfig = (config.optJSONArray("groups")?.length() ?: 0) > 0 ||
                    (config.optJSONArray("variants")?.length() ?: 0) > 0 ||
                    (config.optJSONArray("tiers")?.length() ?: 0) > 0
                if (hasComplexConfig) throw IllegalStateException("A15_TABLE_DRAFT_COMPLEXITY_DEFERRED")
                // Both prices are compared at two decimals, so "4.5" and "4.50" match while 4.49
                // against 4.50 fails with A15_TABLE_DRAFT_PRICE_CHANGED.
                if (moneyDecimal(row.opt("price")) != moneyDecimal(product.opt("price"))) throw IllegalStateException("A15_TABLE_DRAFT_PRICE_CHANGED")
                // Rows for the same product are merged. Two rows of 600 give 1200, which
                // createAdvancedA14 then rejects as A14_LINE_INVALID because each line must be 1
                // to 999.
                quantities[productId] = (quantities[productId] ?: 0) + qty
            }
            // Each merged product becomes one plain advanced line, with no variant, options,
            // custom values or note.
            val requestedItems = quantities.map { (productId, qty) -> AdvancedRequestedItem(productId, qty) }
            // The call passes no discount, no voucher and allowExistingTableDraft true, because a
            // checkout-ready draft always has a version above 0.
            val result = createAdvancedA14(context, requestedItems, "none", "0", "", "", tableId, true)
            // A failed result is rethrown so its code passes through the catch below. An already
            // sanitized code comes out of sanitize unchanged.
            if (!result.ok) throw IllegalStateException(result.code.toString())
            result
        } catch (e: Throwable) { CreateResult(false, sanitize(e.message ?: e.javaClass.simpleName)) }
    }

    /**
     * list returns rows newest first by device_sequence, with the limit coerced into 1..500: 0
     * becomes 1 and 1000 becomes 500.
     */
    fun list(context: Context, limit: Int = 100): JSONArray {
        val result = PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
            val out = JSONArray()
            open(context).use { db ->
                configure(db); ensureSchema(db)
                // The column order fixes the indices used below. Columns 0 to 3 identify and sign
                // the row, 4 to 6 hold the sealed order, 7 to 10 hold status and server ids, and
                // 11 to 13 hold the sealed receipt.
                db.query("offline_order_journal", arrayOf("offline_order_uuid", "device_sequence", "payload_hash", "device_signature_base64", "nonce", "ciphertext", "aad_hash", "status", "server_order_id", "server_order_code", "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"), null, null, null, null, "device_sequence DESC", limit.coerceIn(1, 500).toString()).use { cursor ->
                    while (cursor.moveToNext()) {
                        val uuid = cursor.getString(0)
                        val seq = cursor.getLong(1)
                        val payloadHash = cursor.getString(2)
                        val signature = cursor.getString(3)
                        val aad = aad(uuid, seq, payloadHash)
                        // The stored AAD hash is compared before decrypting. This mismatch, a GCM
                        // tag failure, a bad hash or a bad signature on any single row throws, and
                        // the whole list fails with no partial result.
                        if (!cursor.getString(6).equals(sha256(aad.toByteArray(Charsets.UTF_8)), true)) throw IllegalStateException("A5_ORDER_AAD_MISMATCH")
                        // openCipher throws when the key, AAD, nonce or ciphertext do not match
                        // what was sealed.
                        val plain = openCipher(key, aad, cursor.getBlob(4), cursor.getBlob(5))
                        // The decrypted bytes are zeroed in the finally block once the envelope
                        // has been parsed, whether parsing succeeds or not.
                        try {
                            val envelope = JSONObject(String(plain, Charsets.UTF_8))
                            val payload = envelope.optJSONObject("payload") ?: throw IllegalStateException("A5_ORDER_PAYLOAD_MISSING")
                            val canonical = canonicalJson(payload)
                            // The hash is checked two ways: the value recomputed from the
                            // decrypted payload and the copy inside the envelope must both equal
                            // the payload_hash column.
                            if (!sha256(canonical.toByteArray(Charsets.UTF_8)).equals(payloadHash, true) || !envelope.optString("payload_hash").equals(payloadHash, true)) throw IllegalStateException("A5_ORDER_PAYLOAD_HASH_MISMATCH")
                            // The signature is checked over the same three-part input that
                            // createLocalOrder and writeAdvancedOrder signed, using the device key
                            // descriptor of this installation.
                            if (!verifyDeviceSignature(context, "YOREN_POS_OFFLINE_ORDER_V1\n$payloadHash\n$canonical", signature)) throw IllegalStateException("A5_ORDER_DEVICE_SIGNATURE_INVALID")
                            val serverOrderId = if (cursor.isNull(8)) 0L else cursor.getLong(8)
                            val serverOrderCode = if (cursor.isNull(9)) "" else cursor.getString(9)
                            val serverReceiptId = if (cursor.isNull(10)) "" else cursor.getString(10)
                            // trustedAck is true only when the status is in TRUSTED_ACK_STATUSES,
                            // the server ids are present and the sealed receipt verifies.
                            // Otherwise the server fields are reported as null, even when their
                            // columns hold values.
                            val trustedAck = trustedAckFromCursor(key, uuid, seq, payloadHash, cursor.getString(7), serverOrderId, serverOrderCode, serverReceiptId, cursor, 11, 12, 13)
                            out.put(JSONObject()
                                .put("offline_order_uuid", uuid)
                                .put("device_sequence", seq)
                                .put("status", cursor.getString(7))
                                .put("payload_hash", payloadHash)
                                .put("device_signature_base64", signature)
                                .put("cryptographically_verified", true)
                                .put("server_ack_trusted", trustedAck)
                                .put("server_order_id", if (trustedAck) serverOrderId else JSONObject.NULL)
                                .put("server_order_code", if (trustedAck) serverOrderCode else JSONObject.NULL)
                                .put("server_receipt_id", if (trustedAck) serverReceiptId else JSONObject.NULL)
                                .put("payload", payload))
                        } finally { plain.fill(0) }
                    }
                }
            }
            out
        }
        // Failures in the observer are swallowed, and the verified list is returned either way.
        runCatching { UserPosShadowDualReadRuntimeR617Fix69.observeSafely(context.applicationContext, result) }
        return result
    }

    // Delegates to listForLocalDisplayFix71.
    fun listForLocalDisplayFix70(context: Context, limit: Int = 20): JSONArray =
        listForLocalDisplayFix71(context, limit)

    /**
     * The display list is limited to 1..20 entries. With no positive retention_user_id in shared
     * preferences the verified list is returned as is; otherwise it goes through the recovery
     * resolver for that user.
     */
    fun listForLocalDisplayFix71(context: Context, limit: Int = 20): JSONArray {
        val base = list(context, limit.coerceIn(1, 20))
        val userId = context.applicationContext.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            .getLong("retention_user_id", 0L)
        if (userId <= 0L) return base
        return UserPosRuntimeRecoveryR617Fix71.resolveDisplay(context.applicationContext, userId, base)
    }

    // Migration copy only: it never deletes or updates the old rows. The before/after digest of the
    // verified source records catches rows that changed while the copy block ran.
    @Synchronized
    @Throws(JSONException::class)
    fun <T> withVerifiedShadowMigrationSnapshotFix66(
        context: Context,
        block: (JSONArray, String) -> T
    ): T {
        // The full verified export is read before the block runs. Any row that fails verification
        // throws here, and the block never runs.
        val before = verifiedShadowMigrationRecordsFix66(context)
        val beforeJson = canonicalJson(before)
        // The fingerprint is the SHA-256 hex of the canonical JSON of every exported record, in
        // ascending sequence order.
        val beforeFingerprint = sha256(beforeJson.toByteArray(Charsets.UTF_8))
        // The block receives a copy parsed from the canonical text, so changing that array cannot
        // alter the before fingerprint.
        val result = block(JSONArray(beforeJson), beforeFingerprint)
        // The records are read and fingerprinted again after the block. Any difference throws,
        // which withholds the block's result but does not undo anything the block did.
        val after = verifiedShadowMigrationRecordsFix66(context)
        val afterFingerprint = sha256(canonicalJson(after).toByteArray(Charsets.UTF_8))
        if (afterFingerprint != beforeFingerprint) {
            throw IllegalStateException("FIX66_LEGACY_SOURCE_CHANGED_DURING_COPY")
        }
        return result
    }

    // Read-only export of the legacy journal. Each row is decrypted and verified before it is exported;
    // pending rows must carry no acknowledgement material, all other rows need a trusted server acknowledgement.
    private fun verifiedShadowMigrationRecordsFix66(context: Context): JSONArray = PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
        val out = JSONArray()
        // This export never writes to or deletes from the journal. It opens its own connection and
        // rejects the whole source instead of returning part of it.
        open(context).use { db ->
            configure(db); ensureSchema(db)
            // A journal above 500 rows is refused outright rather than exported in part.
            if (count(db) > 500L) throw IllegalStateException("FIX66_SOURCE_LIMIT_EXCEEDED")
            val columns = arrayOf(
                "offline_order_uuid","device_sequence","store_id","sale_point_id","lease_id","snapshot_id","snapshot_version",
                "status","payload_hash","device_signature_base64","nonce","ciphertext","aad_hash","created_elapsed_ms",
                "created_estimated_server_epoch","server_order_id","server_order_code","server_receipt_id",
                "server_receipt_nonce","server_receipt_ciphertext","server_receipt_aad_hash","server_receipt_acked_wall_ms"
            )
            // Rows are read in ascending sequence order. The before and after fingerprints depend
            // on this order being stable.
            db.query("offline_order_journal", columns, null, null, null, null, "device_sequence ASC", "500").use { c ->
                while (c.moveToNext()) {
                    // The uuid is lowercased and must then be canonical, so the same lowercase
                    // form goes into the AAD and the exported record.
                    val uuid = c.getString(0).orEmpty().lowercase(Locale.ROOT)
                    val seq = c.getLong(1)
                    val storeId = c.getLong(2)
                    val saleId = c.getLong(3)
                    val payloadHash = c.getString(8).orEmpty().lowercase(Locale.ROOT)
                    val deviceSig = c.getString(9).orEmpty()
                    // The uuid must be canonical, and the sequence, store id and sale point id
                    // must all be positive. Otherwise the whole export fails with
                    // FIX66_SOURCE_IDENTITY_INVALID.
                    if (!runCatching { UUID.fromString(uuid).toString() == uuid }.getOrDefault(false) ||
                        seq <= 0L || storeId <= 0L || saleId <= 0L
                    ) throw IllegalStateException("FIX66_SOURCE_IDENTITY_INVALID")
                    // Regex.matches needs the entire hash to be 64 lowercase hex characters. A
                    // blank device signature also fails.
                    if (!Regex("[0-9a-f]{64}").matches(payloadHash) || deviceSig.isBlank()) {
                        throw IllegalStateException("FIX66_SOURCE_CRYPTO_METADATA_INVALID")
                    }
                    val orderAad = aad(uuid, seq, payloadHash)
                    // The stored AAD hash must match the rebuilt AAD before anything is decrypted.
                    if (!c.getString(12).orEmpty().equals(sha256(orderAad.toByteArray(Charsets.UTF_8)), ignoreCase = true)) {
                        throw IllegalStateException("FIX66_SOURCE_ORDER_AAD_MISMATCH")
                    }
                    val plain = openCipher(key, orderAad, c.getBlob(10), c.getBlob(11))
                    // The envelope is parsed and the decrypted bytes are zeroed in the finally
                    // block, whether parsing succeeds or not.
                    val envelope = try { JSONObject(String(plain, Charsets.UTF_8)) } finally { plain.fill(0) }
                    val payload = envelope.optJSONObject("payload") ?: throw IllegalStateException("FIX66_SOURCE_PAYLOAD_MISSING")
                    val canon = canonicalJson(payload)
                    // The recomputed hash must equal the lowercased column exactly. The envelope's
                    // own copy may differ only in case.
                    if (sha256(canon.toByteArray(Charsets.UTF_8)) != payloadHash ||
                        !envelope.optString("payload_hash").equals(payloadHash, ignoreCase = true)
                    ) throw IllegalStateException("FIX66_SOURCE_PAYLOAD_HASH_MISMATCH")
                    // The envelope must repeat the column's signature and carry the expected
                    // algorithm and signature input labels.
                    if (envelope.optString("device_signature_base64") != deviceSig ||
                        envelope.optString("signature_algorithm") != "SHA256withECDSA" ||
                        envelope.optString("signature_input_version") != "YOREN_POS_OFFLINE_ORDER_V1"
                    ) throw IllegalStateException("FIX66_SOURCE_ORDER_ENVELOPE_INVALID")
                    val device = "YOREN_POS_OFFLINE_ORDER_V1\n$payloadHash\n$canon"
                    if (!verifyDeviceSignature(context, device, deviceSig)) throw IllegalStateException("FIX66_SOURCE_DEVICE_SIGNATURE_INVALID")
                    // The payload's uuid and sequence must match the row's columns, so a sealed
                    // envelope cannot be presented under another row's identity.
                    if (!payload.optString("offline_order_uuid").equals(uuid, ignoreCase = true) ||
                        payload.optLong("device_sequence") != seq) throw IllegalStateException("FIX66_SOURCE_PAYLOAD_IDENTITY_MISMATCH")
                    // The payload's store and sale point must match the plain columns that were
                    // written from it.
                    if (payload.optLong("store_id") != storeId ||
                        payload.optLong("sale_point_id") != saleId
                    ) throw IllegalStateException("FIX66_SOURCE_PAYLOAD_SCOPE_MISMATCH")
                    // A missing server_import_allowed reads as true and fails, so only payloads
                    // that explicitly say false are exported.
                    if (payload.optBoolean("server_import_allowed", true)) throw IllegalStateException("FIX66_SOURCE_IMPORT_FLAG_UNSAFE")
                    val status = c.getString(7).orEmpty()
                    val orderId = if (c.isNull(15)) 0L else c.getLong(15)
                    val orderCode = if (c.isNull(16)) "" else c.getString(16).orEmpty()
                    val receiptId = if (c.isNull(17)) "" else c.getString(17).orEmpty()
                    // material is true only when the row's sealed receipt verifies for its status,
                    // using receipt columns 18 to 20.
                    val material = trustedAckFromCursor(key, uuid, seq, payloadHash, status, orderId, orderCode, receiptId, c, 18, 19, 20)
                    val ackEnvelope: Any
                    // A pending row must carry no acknowledgement at all: no trusted receipt, no
                    // server ids and no receipt blobs or acknowledgement time. Any of these fails
                    // the export.
                    if (status == "PENDING_LOCAL_ONLY") {
                        if (material || orderId != 0L || orderCode.isNotBlank() || receiptId.isNotBlank() ||
                            !c.isNull(18) || !c.isNull(19) || !c.isNull(20) || !c.isNull(21)
                        ) throw IllegalStateException("FIX66_PENDING_SOURCE_HAS_ACK_MATERIAL")
                        ackEnvelope = JSONObject.NULL
                    } else {
                        if (!material) throw IllegalStateException("FIX66_SOURCE_ACK_NOT_TRUSTED")
                        // For an acknowledged row the receipt AAD is rebuilt from its status, and
                        // an unknown status fails. The receipt is decrypted again here so the full
                        // envelope can be exported.
                        val ackAad = receiptAadForStatusA28(status, uuid, seq, payloadHash, receiptId)
                            ?: throw IllegalStateException("FIX66_SOURCE_ACK_STATUS_INVALID")
                        if (!c.getString(20).orEmpty().equals(sha256(ackAad.toByteArray(Charsets.UTF_8)), ignoreCase = true)) {
                            throw IllegalStateException("FIX66_SOURCE_ACK_AAD_MISMATCH")
                        }
                        val ackPlain = openCipher(key, ackAad, c.getBlob(18), c.getBlob(19))
                        ackEnvelope = try { JSONObject(String(ackPlain, Charsets.UTF_8)) } finally { ackPlain.fill(0) }
                    }
                    // Each record copies the plain columns, both decrypted envelopes and the trust
                    // result. Server fields are nulled unless the receipt verified, and delete and
                    // update are marked not allowed.
                    val record = JSONObject()
                        .put("contract", "yoren.app.local.legacy_pos_journal_export.fix66.v1")
                        .put("stage", "R617-FIX66")
                        .put("schema_version", 66)
                        .put("offline_order_uuid", uuid)
                        .put("device_sequence", seq)
                        .put("store_id", storeId)
                        .put("sale_point_id", saleId)
                        .put("lease_id", c.getString(4).orEmpty())
                        .put("snapshot_id", c.getString(5).orEmpty())
                        .put("snapshot_version", c.getLong(6))
                        .put("status", status)
                        .put("payload_hash", payloadHash)
                        .put("device_signature_base64", deviceSig)
                        .put("created_elapsed_ms", c.getLong(13))
                        .put("created_estimated_server_epoch", c.getLong(14))
                        .put("server_ack_trusted", material)
                        .put("server_order_id", if (material) orderId else JSONObject.NULL)
                        .put("server_order_code", if (material) orderCode else JSONObject.NULL)
                        .put("server_receipt_id", if (material) receiptId else JSONObject.NULL)
                        .put("server_receipt_acked_wall_ms", if (material && !c.isNull(21)) c.getLong(21) else JSONObject.NULL)
                        .put("order_envelope", envelope)
                        .put("server_receipt_envelope", ackEnvelope)
                        .put("cryptographically_verified", true)
                        .put("source_delete_allowed", false)
                        .put("source_update_allowed", false)
                    // The record hash covers every field put above and is then added to the
                    // record. Checking it means removing source_record_sha256 and hashing the
                    // canonical form of the rest.
                    record.put("source_record_sha256", sha256(canonicalJson(record).toByteArray(Charsets.UTF_8)))
                    out.put(record)
                }
            }
            if (out.length() > 500) throw IllegalStateException("FIX66_SOURCE_LIMIT_EXCEEDED")
        }
        out
    }
    /**
     * TABLE and PENDING are used by the retention and lifecycle members below and equal the
     * literals used elsewhere.
     */
    private const val TABLE = "offline_order_journal"
    private const val PENDING = "PENDING_LOCAL_ONLY"

    /**
     * This lists acknowledged rows oldest first, with the limit coerced into 1..500. Rows lacking
     * server ids or receipt blobs, failing trustedAckBlob, carrying an unknown status, failing to
     * decrypt, or lacking a parseable accepted_at_utc are skipped without failing the call.
     */
    fun retentionCandidatesA28(context: Context, limit: Int): List<RetentionCandidateA28> = PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
        val result = ArrayList<RetentionCandidateA28>()
        open(context).use { db ->
            configure(db)
            ensureSchema(db)
            val columns = arrayOf(
                "offline_order_uuid", "device_sequence", "payload_hash", "status",
                "server_order_id", "server_order_code", "server_receipt_id",
                "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"
            )
            db.query(TABLE, columns, "status<>?", arrayOf(PENDING), null, null, "device_sequence ASC", limit.coerceIn(1, 500).toString()).use { cursor ->
                while (cursor.moveToNext()) {
                    val uuid = cursor.getString(0); val sequence = cursor.getLong(1); val payloadHash = cursor.getString(2); val status = cursor.getString(3)
                    val orderId = if (cursor.isNull(4)) 0L else cursor.getLong(4); val orderCode = if (cursor.isNull(5)) "" else cursor.getString(5); val receiptId = if (cursor.isNull(6)) "" else cursor.getString(6)
                    // The NULL checks come first so getBlob and getString below never read missing
                    // receipt columns.
                    if (orderId <= 0L || receiptId.isBlank() || cursor.isNull(7) || cursor.isNull(8) || cursor.isNull(9)) continue
                    val nonce = cursor.getBlob(7); val cipher = cursor.getBlob(8); val aadHash = cursor.getString(9)
                    // Trust is checked before decrypting again, so only receipts that
                    // trustedAckBlob accepts can become candidates.
                    if (!trustedAckBlob(key, uuid, sequence, payloadHash, status, orderId, orderCode, receiptId, nonce, cipher, aadHash)) continue
                    val aad = receiptAadForStatusA28(status, uuid, sequence, payloadHash, receiptId) ?: continue
                    val plain = runCatching { openCipher(key, aad, nonce, cipher) }.getOrNull() ?: continue
                    try {
                        val receipt = JSONObject(String(plain, Charsets.UTF_8))
                        // accepted_at_utc is read from verified_payload when present, and
                        // otherwise from a top-level payload object.
                        val payload = receipt.optJSONObject("verified_payload") ?: receipt.optJSONObject("payload") ?: continue
                        val acceptedUtc = parseSignedUtcA28(payload.optString("accepted_at_utc"))
                        // acceptedUtc is in epoch seconds. The envelope hash is taken from the
                        // decrypted bytes inside the try, before the finally block zeroes them.
                        if (acceptedUtc > 0L) result += RetentionCandidateA28(uuid, sequence, payloadHash, status, orderId, receiptId, acceptedUtc, sha256(plain))
                    } finally { plain.fill(0) }
                }
            }
        }
        result
    }

    /**
     * Any failure reports true, so callers treat the order as still present. This covers a uuid
     * that does not parse and any database error.
     */
    fun lifecycleContainsOrderA28(context: Context, offlineOrderUuid: String): Boolean = runCatching {
        // Parsing and printing the uuid gives the canonical lowercase form, which matches how the
        // rows store it.
        val uuid = UUID.fromString(offlineOrderUuid).toString().lowercase(Locale.ROOT)
        open(context).use { db -> configure(db); ensureSchema(db); db.rawQuery("SELECT 1 FROM $TABLE WHERE offline_order_uuid=? LIMIT 1", arrayOf(uuid)).use { it.moveToFirst() } }
    }.getOrDefault(true)

    @Synchronized
    fun deleteAcknowledgedForLifecycleA28(context: Context, candidate: RetentionCandidateA28): Boolean = runCatching {
        // Deletion through this legacy path is quarantined: it always fails closed and reports false.
        error("FIX66_LEGACY_JOURNAL_DELETE_QUARANTINED")
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
            open(context).use { db ->
                configure(db); ensureSchema(db)
                db.beginTransaction()
                try {
                    val row = db.query(TABLE, arrayOf("device_sequence", "payload_hash", "status", "server_order_id", "server_order_code", "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"), "offline_order_uuid=?", arrayOf(candidate.offlineOrderUuid), null, null, null, "1").use { cursor ->
                        if (!cursor.moveToFirst()) throw IllegalStateException("A28_ACKED_ORDER_NOT_FOUND")
                        arrayOf<Any?>(cursor.getLong(0), cursor.getString(1), cursor.getString(2), if (cursor.isNull(3)) 0L else cursor.getLong(3), if (cursor.isNull(4)) "" else cursor.getString(4), if (cursor.isNull(5)) "" else cursor.getString(5), if (cursor.isNull(6)) null else cursor.getBlob(6), if (cursor.isNull(7)) null else cursor.getBlob(7), if (cursor.isNull(8)) null else cursor.getString(8))
                    }
                    val sequence = row[0] as Long; val payloadHash = row[1] as String; val status = row[2] as String; val orderId = row[3] as Long; val orderCode = row[4] as String; val receiptId = row[5] as String; val nonce = row[6] as ByteArray?; val cipher = row[7] as ByteArray?; val aadHash = row[8] as String?
                    if (sequence != candidate.deviceSequence || !payloadHash.equals(candidate.payloadHash, true)) throw IllegalStateException("A28_ACKED_ORDER_IDENTITY_CHANGED")
                    if (status == PENDING || status != candidate.status) throw IllegalStateException("A28_PENDING_OR_STATUS_CHANGED")
                    if (orderId != candidate.serverOrderId || receiptId != candidate.serverReceiptId) throw IllegalStateException("A28_SERVER_ACK_IDENTITY_CHANGED")
                    if (nonce == null || cipher == null || aadHash.isNullOrBlank() || !trustedAckBlob(key, candidate.offlineOrderUuid, candidate.deviceSequence, candidate.payloadHash, status, orderId, orderCode, receiptId, nonce, cipher, aadHash)) throw IllegalStateException("A28_SERVER_ACK_NOT_TRUSTED")
                    val deleted = db.delete(TABLE, "offline_order_uuid=? AND status<>?", arrayOf(candidate.offlineOrderUuid, PENDING))
                    if (deleted != 1) throw IllegalStateException("A28_ACKED_ORDER_DELETE_FAILED")
                    db.setTransactionSuccessful(); true
                } finally { db.endTransaction() }
            }
        }
    }.getOrDefault(false)

    // The members below hold the storage
    // statistics, the snapshot summary and the pending quantity lookups for the local order journal.

    fun lifecycleStorageStatsA28(context: Context): JSONObject = runCatching {
        // The file path repeats the directory and file names used by open. A missing file reports
        // 0 bytes, and any failure reports -1 for every field.
        val db = File(File(context.applicationContext.noBackupFilesDir, "pos_offline_orders_r617a5"), "pos_offline_orders_r617a5.db")
        open(context).use { d ->
            configure(d)
            ensureSchema(d)
            // Every status other than PENDING_LOCAL_ONLY is counted as acknowledged here, whether
            // or not its receipt would verify.
            var pending = 0L; var acked = 0L
            d.rawQuery("SELECT status,COUNT(*) FROM offline_order_journal GROUP BY status", null).use {
                while (it.moveToNext()) { if (it.getString(0) == "PENDING_LOCAL_ONLY") pending += it.getLong(1) else acked += it.getLong(1) }
            }
            // last_sequence reads -1 only if the meta row is absent, and ensureSchema seeds that
            // row on every open.
            val last = d.rawQuery("SELECT last_sequence FROM offline_order_meta WHERE id=1", null).use { if (it.moveToFirst()) it.getLong(0) else -1L }
            JSONObject()
                .put("order_db_bytes", if (db.isFile) db.length() else 0L)
                .put("pending_orders", pending)
                .put("acked_orders", acked)
                .put("last_sequence_preserved", last)
        }
    }.getOrElse { JSONObject().put("order_db_bytes", -1L).put("pending_orders", -1L).put("acked_orders", -1L).put("last_sequence_preserved", -1L) }

    /**
     * This builds the journal summary from list, which verifies up to 500 rows. A single row that
     * fails verification makes the whole summary report safe false.
     */
    fun snapshot(context: Context): JSONObject {
        return runCatching {
            val list = list(context, MAX_ORDERS)
            var pending = 0; var acked = 0; var lines = 0
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                // Rows whose receipt verifies count as acknowledged. Every other row counts as
                // pending, including rows with an acknowledged status whose receipt fails, and
                // only pending rows add their item lines to the line count.
                if (item.optBoolean("server_ack_trusted", false)) acked++ else {
                    pending++
                    lines += item.optJSONObject("payload")?.optJSONArray("items")?.length() ?: 0
                }
            }
            // The counts come from the verified list, while the policy fields are fixed values
            // describing how this journal stores and signs orders.
            JSONObject()
                .put("release", "YOREN_POS_OFFLINE_ADVANCED_PRODUCT_DISCOUNT_PARITY_R617_A14")
                .put("local_database", "AES-256-GCM/noBackup")
                .put("device_signature", "SHA256withECDSA")
                .put("server_receipt_storage", "AES-256-GCM/AAD-bound")
                .put("pending_local_order_count", pending)
                .put("acked_server_receipt_count", acked)
                .put("pending_local_line_count", lines)
                .put("server_import_allowed", false)
                .put("payment_offline_allowed", false)
                .put("advanced_product_parity", true)
                .put("manual_discount_offline", true)
                .put("voucher_offline_policy", "SAFE_DEFERRED_SERVER_REVALIDATION")
                .put("variant_stock_policy", "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE")
                .put("delete_pending_order_allowed", false)
                .put("max_local_orders", MAX_ORDERS)
                .put("safe", true)
        }.getOrElse {
            // On failure only the release, the false flag and the sanitized error are returned,
            // with no counts.
            JSONObject()
                .put("release", "YOREN_POS_OFFLINE_LOCAL_ORDER_JOURNAL_R617_A5")
                .put("safe", false)
                .put("error", sanitize(it.message ?: it.javaClass.simpleName))
        }
    }

    /**
     * resolveTable is used by create. It returns null only for no table; a positive id must match
     * a table or the call throws.
     */
    private fun resolveTable(d: JSONObject, id: Long): JSONObject? {
        if (id <= 0L) return null
        val a = d.optJSONArray("tables") ?: JSONArray()
        for (i in 0 until a.length()) {
            val t = a.optJSONObject(i) ?: continue
            if (t.optLong("id", 0) == id) return t
        }
        // Reaching this point means a positive table id was not in the dataset, and create reports
        // that as A5_TABLE_NOT_IN_SNAPSHOT.
        throw IllegalStateException("A5_TABLE_NOT_IN_SNAPSHOT")
    }

    /**
     * This reads every row whatever its status and skips those whose receipt verifies. All others
     * are decrypted and their lines for productId summed, so a row with an acknowledged status but
     * an untrusted receipt still holds stock.
     */
    private fun pendingQuantity(db: SQLiteDatabase, key: ByteArray, productId: Long): Int {
        var qty = 0
        db.query(
            "offline_order_journal",
            arrayOf("offline_order_uuid", "device_sequence", "payload_hash", "nonce", "ciphertext", "aad_hash", "status", "server_order_id", "server_order_code", "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"),
            null,
            null,
            null,
            null,
            null
        ).use { c ->
            while (c.moveToNext()) {
                val uuid = c.getString(0)
                val sequence = c.getLong(1)
                val hash = c.getString(2)
                val aad = aad(uuid, sequence, hash)
                // An AAD hash mismatch on any row throws, which aborts the calling create and
                // rolls its transaction back.
                if (!c.getString(5).equals(sha256(aad.toByteArray(Charsets.UTF_8)), true)) throw IllegalStateException("A5_ORDER_AAD_MISMATCH")
                if (trustedAckFromCursor(key, uuid, sequence, hash, c.getString(6), if (c.isNull(7)) 0L else c.getLong(7), if (c.isNull(8)) "" else c.getString(8), if (c.isNull(9)) "" else c.getString(9), c, 10, 11, 12)) continue
                // Each pending order is decrypted with the key held by the caller, and the
                // plaintext is zeroed once its items are read.
                val plain = openCipher(key, aad, c.getBlob(3), c.getBlob(4))
                try {
                    val order = JSONObject(String(plain, Charsets.UTF_8))
                        .optJSONObject("payload")
                    val items = order?.optJSONArray("items") ?: JSONArray()
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i) ?: continue
                        // Quantities are summed across every matching line of every pending order.
                        // Two pending orders with 3 and 4 units of the product give 7.
                        if (item.optLong("product_id") == productId) qty += item.optInt("quantity", 0)
                    }
                } finally { plain.fill(0) }
            }
        }
        return qty
    }
    /**
     * This works like pendingQuantity but sums per variant. Untrusted rows are decrypted, and each
     * line whose variant_id equals the argument adds its quantity.
     */
    private fun pendingVariantQuantity(db: SQLiteDatabase, key: ByteArray, variantId: Long): Int {
        var qty = 0
        db.query("offline_order_journal", arrayOf("offline_order_uuid","device_sequence","payload_hash","nonce","ciphertext","aad_hash","status","server_order_id","server_order_code","server_receipt_id","server_receipt_nonce","server_receipt_ciphertext","server_receipt_aad_hash"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val uuid=c.getString(0); val sequence=c.getLong(1); val hash=c.getString(2); val aad=aad(uuid,sequence,hash)
                if(!c.getString(5).equals(sha256(aad.toByteArray(Charsets.UTF_8)),true)) throw IllegalStateException("A14_ORDER_AAD_MISMATCH")
                if(trustedAckFromCursor(key,uuid,sequence,hash,c.getString(6),if(c.isNull(7))0L else c.getLong(7),if(c.isNull(8)) "" else c.getString(8),if(c.isNull(9)) "" else c.getString(9),c,10,11,12)) continue
                val p=openCipher(key,aad,c.getBlob(3),c.getBlob(4)); try{
                    val items=JSONObject(String(p,Charsets.UTF_8)).optJSONObject("payload")?.optJSONArray("items") ?: JSONArray()
                    // The isNull check matters because optLong on a JSON null returns 0. Without
                    // it, lines with no variant could be counted against variant 0.
                    for(i in 0 until items.length()){ val it=items.optJSONObject(i)?:continue; if(!it.isNull("variant_id") && it.optLong("variant_id")==variantId) qty+=it.optInt("quantity",0) }
                } finally{ p.fill(0) }
            }
        }
        return qty
    }

    // Checks a server receipt for an offline order and then records or verifies its
    // acknowledgement in the local journal.

    @Synchronized
    fun acknowledgeServerReceipt(
        context: Context,
        offlineOrderUuid: String,
        deviceSequence: Long,
        orderPayloadHash: String,
        serverOrderId: Long,
        serverOrderCode: String,
        receiptId: String,
        verifiedReceiptEnvelope: JSONObject
    ): AckResult = runCatching {
        // Parsing alone would accept short forms. Comparing the printed form ignoring case rejects
        // them: "1-2-3-4-5" parses but prints zero-padded and fails A7_ACK_UUID_INVALID.
        val canonicalUuid = UUID.fromString(offlineOrderUuid).toString()
        check(canonicalUuid.equals(offlineOrderUuid, ignoreCase = true)) { "A7_ACK_UUID_INVALID" }
        // The order hash is only checked for length 64 here. Its content is compared against the
        // receipt and the stored row below.
        check(deviceSequence > 0L && serverOrderId > 0L && receiptId.isNotBlank() && orderPayloadHash.length == 64) { "A7_ACK_IDENTITY_INVALID" }
        // Only verified_payload is inspected, but the whole envelope is what gets sealed into the
        // row.
        val receipt = verifiedReceiptEnvelope.optJSONObject("verified_payload") ?: throw IllegalStateException("A7_ACK_VERIFIED_PAYLOAD_MISSING")
        check(receipt.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT") { "A7_ACK_RECEIPT_TYPE_INVALID" }
        // This path accepts only R617-A7 receipts at schema 7, the stage trustedAckBlob checks for
        // ACKED_SERVER_RECEIPT_A7.
        check(receipt.optString("stage") == "R617-A7" && receipt.optInt("schema_version") == 7) { "A7_ACK_RECEIPT_STAGE_INVALID" }
        check(receipt.optString("offline_order_uuid").equals(offlineOrderUuid, ignoreCase = true)) { "A7_ACK_RECEIPT_UUID_MISMATCH" }
        check(receipt.optLong("device_sequence") == deviceSequence) { "A7_ACK_RECEIPT_SEQUENCE_MISMATCH" }
        check(receipt.optString("payload_hash").equals(orderPayloadHash, ignoreCase = true)) { "A7_ACK_RECEIPT_ORDER_HASH_MISMATCH" }
        // Server order id, order code and receipt id must equal the arguments exactly, because
        // they are written to plain columns and checked again by trustedAckBlob.
        check(receipt.optLong("server_order_id") == serverOrderId && receipt.optString("server_order_code") == serverOrderCode && receipt.optString("receipt_id") == receiptId) { "A7_ACK_RECEIPT_SERVER_ID_MISMATCH" }
        // The receipt must confirm an unpaid canary order with no payment recorded offline.
        check(receipt.optString("state") in setOf("accepted", "duplicate") && receipt.optString("payment_status") == "unpaid" && !receipt.optBoolean("payment_recorded_offline", true) && receipt.optBoolean("canary", false)) { "A7_ACK_RECEIPT_SAFETY_INVALID" }

        // The row read, status decision and update run in one transaction on a fresh connection.
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
            open(context).use { db ->
                configure(db)
                ensureSchema(db)
                db.beginTransaction()
                try {
                    var currentStatus: String? = null
                    var currentServerOrderId = 0L
                    var currentServerOrderCode = ""
                    var currentReceiptId = ""
                    var currentNonce: ByteArray? = null
                    var currentCiphertext: ByteArray? = null
                    var currentReceiptAadHash: String? = null

                    // The lookup uses the uuid exactly as passed. Stored uuids are lowercase, so a
                    // mixed-case argument passes the parse check but fails with
                    // A7_ACK_ORDER_NOT_FOUND.
                    db.query("offline_order_journal", arrayOf("device_sequence", "payload_hash", "status", "server_order_id", "server_order_code", "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"), "offline_order_uuid=?", arrayOf(offlineOrderUuid), null, null, null, "1").use { cursor ->
                        check(cursor.moveToFirst()) { "A7_ACK_ORDER_NOT_FOUND" }
                        // The stored sequence and payload hash must match the receipt's identity,
                        // so a receipt cannot be attached to a different order.
                        check(cursor.getLong(0) == deviceSequence && (cursor.getString(1) as String).equals(orderPayloadHash, ignoreCase = true)) { "A7_ACK_LOCAL_IDENTITY_MISMATCH" }
                        currentStatus = cursor.getString(2)
                        currentServerOrderId = if (cursor.isNull(3)) 0L else cursor.getLong(3)
                        currentServerOrderCode = if (cursor.isNull(4)) "" else cursor.getString(4)
                        currentReceiptId = if (cursor.isNull(5)) "" else cursor.getString(5)
                        currentNonce = if (cursor.isNull(6)) null else cursor.getBlob(6)
                        currentCiphertext = if (cursor.isNull(7)) null else cursor.getBlob(7)
                        currentReceiptAadHash = if (cursor.isNull(8)) null else cursor.getString(8)
                    }
                    // Only two local states are accepted here: pending, which is acknowledged now,
                    // and already A7. Any other status, including later acknowledgement stages,
                    // fails with A7_ACK_LOCAL_STATUS_INVALID.
                    when (currentStatus as String) {
                        // First acknowledgement: seal the verified receipt and move the row out of pending.
                        "PENDING_LOCAL_ONLY" -> {
                            // receiptAad builds the A7 AAD, the same one trustedAckBlob rebuilds
                            // for this status.
                            val aad = receiptAad(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId)
                            // The whole envelope text is sealed, not a canonical form.
                            // trustedAckBlob later parses it back and reads its verified_payload.
                            val blob = seal(key, aad, verifiedReceiptEnvelope.toString().toByteArray(Charsets.UTF_8))
                            val values = ContentValues().apply {
                                put("status", "ACKED_SERVER_RECEIPT_A7")
                                put("server_order_id", serverOrderId)
                                put("server_order_code", serverOrderCode)
                                put("server_receipt_id", receiptId)
                                put("server_receipt_nonce", blob.first)
                                put("server_receipt_ciphertext", blob.second)
                                put("server_receipt_aad_hash", sha256(aad.toByteArray(Charsets.UTF_8)))
                                put("server_receipt_acked_wall_ms", System.currentTimeMillis())
                            }
                            // The UPDATE is guarded on status=PENDING_LOCAL_ONLY and must touch
                            // exactly one row. Otherwise the transaction rolls back with
                            // A7_ACK_UPDATE_FAILED.
                            check(db.update("offline_order_journal", values, "offline_order_uuid=? AND status=?", arrayOf(offlineOrderUuid, "PENDING_LOCAL_ONLY")) == 1) { "A7_ACK_UPDATE_FAILED" }
                            db.setTransactionSuccessful()
                            AckResult(true, "ACKED_SERVER_RECEIPT_A7", serverOrderId, receiptId)
                        }
                        // Already acknowledged: the stored receipt must still verify.
                        "ACKED_SERVER_RECEIPT_A7" -> {
                            // A repeat acknowledgement must find the earlier receipt still
                            // verifying. The result reports the stored ids, not the ones just
                            // passed in.
                            check(currentNonce != null && currentCiphertext != null && !currentReceiptAadHash.isNullOrBlank()) { "A7_ACK_EXISTING_RECEIPT_MISSING" }
                            check(trustedAckBlob(key, offlineOrderUuid, deviceSequence, orderPayloadHash, currentStatus.orEmpty(), currentServerOrderId, currentServerOrderCode, currentReceiptId, currentNonce!!, currentCiphertext!!, currentReceiptAadHash.orEmpty())) { "A7_ACK_EXISTING_RECEIPT_INVALID" }
                            db.setTransactionSuccessful()
                            AckResult(true, "ALREADY_ACKED_SERVER_RECEIPT_A7", currentServerOrderId, currentReceiptId)
                        }
                        else -> throw IllegalStateException("A7_ACK_LOCAL_STATUS_INVALID")
                    }
                } finally {
                    // The transaction commits only on the two success branches. Every failed check
                    // rolls back.
                    db.endTransaction()
                }
            }
        }
    }.getOrElse { AckResult(false, sanitize(it.message ?: it.javaClass.simpleName)) }

    // The member below is
    // acknowledgeProductionReceipt, which checks a verified production receipt against the local
    // offline order journal and records the acknowledgement.
    @Synchronized
    fun acknowledgeProductionReceipt(
        context: Context,
        offlineOrderUuid: String,
        deviceSequence: Long,
        orderPayloadHash: String,
        serverOrderId: Long,
        serverOrderCode: String,
        receiptId: String,
        verifiedReceiptEnvelope: JSONObject,
    ): AckResult = runCatching {
        // The same canonical uuid rule as the A7 path applies: the printed form must equal the
        // argument, ignoring case.
        check(UUID.fromString(offlineOrderUuid).toString().equals(offlineOrderUuid, true)) { "A13_ACK_UUID_INVALID" }
        // The identity arguments must be positive and non-blank, and the order hash must be 64
        // characters long.
        check(deviceSequence > 0L && serverOrderId > 0L && receiptId.isNotBlank() && orderPayloadHash.length == 64) { "A13_ACK_IDENTITY_INVALID" }
        val payload = verifiedReceiptEnvelope.optJSONObject("verified_payload") ?: error("A13_ACK_VERIFIED_PAYLOAD_MISSING")
        check(payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT") { "A13_ACK_RECEIPT_TYPE_INVALID" }
        val receiptStage = payload.optString("stage")
        val receiptSchema = payload.optInt("schema_version")
        // Stage and schema must form one of six fixed pairs. For example, stage R617-A14 with
        // schema 15 fails A13_A14_A17_A18_ACK_RECEIPT_STAGE_INVALID.
        val expectedReceiptStageSchema = (
            receiptStage == "R617-A13" && receiptSchema == 13
            ) || (
            receiptStage == "R617-A14" && receiptSchema == 14
            ) || (
            receiptStage == "R617-A15" && receiptSchema == 15
            ) || (
            receiptStage == "R617-A17" && receiptSchema == 17
            ) || (
            receiptStage == "R617-A18" && receiptSchema == 18
            ) || (
            receiptStage == "R617-A31" && receiptSchema == 31
            )
        // Only receipts passing this check reach the stage-specific rules below, so the later
        // mapping's fallback can only see R617-A13.
        check(expectedReceiptStageSchema) { "A13_A14_A17_A18_ACK_RECEIPT_STAGE_INVALID" }
        // The receipt's uuid, sequence and hash must match the arguments. uuid and hash may differ
        // only in case.
        check(payload.optString("offline_order_uuid").equals(offlineOrderUuid, true) && payload.optLong("device_sequence") == deviceSequence && payload.optString("payload_hash").equals(orderPayloadHash, true)) { "A13_ACK_RECEIPT_IDENTITY_MISMATCH" }
        check(payload.optLong("server_order_id") == serverOrderId && payload.optString("server_order_code") == serverOrderCode && payload.optString("receipt_id") == receiptId) { "A13_ACK_RECEIPT_SERVER_ID_MISMATCH" }
        // The receipt state must be accepted or duplicate, and production_core must be true. A
        // missing production_core reads as false.
        check(payload.optString("state") in setOf("accepted", "duplicate") && payload.optBoolean("production_core", false)) { "A13_A14_A17_ACK_RECEIPT_SAFETY_INVALID" }
        // A13, A14 and A15 receipts must report the order unpaid, with no payment recorded
        // offline.
        if (receiptStage !in setOf("R617-A17", "R617-A18", "R617-A31")) {
            check(payload.optString("payment_status") == "unpaid" && !payload.optBoolean("payment_recorded_offline", true)) { "A13_A14_ACK_PAYMENT_STATE_INVALID" }
        } else {
            // A17 and later receipts need the locally stored tender record for this order. The
            // receipt's tender hash must equal that record's payload_hash, ignoring case.
            val tenderRecord = PosOfflineOperationalTenderR617A17.read(context, offlineOrderUuid) ?: error("A17_ACK_TENDER_MISSING")
            val tenderPayload = tenderRecord.optJSONObject("payload") ?: error("A17_ACK_TENDER_PAYLOAD_MISSING")
            check(payload.optBoolean("operational_parity", false) && payload.optBoolean("payment_recorded_offline", false)) { "A17_ACK_OPERATIONAL_FLAGS_INVALID" }
            check(payload.optString("operational_tender_hash").equals(tenderRecord.optString("payload_hash"), true)) { "A17_ACK_TENDER_HASH_MISMATCH" }
            val method = tenderPayload.optString("payment_method")
            // For cash, the receipt must show paid, and the three amounts must equal the tender's
            // strings exactly, so "5.0" against "5.00" fails.
            if (method == "cash") {
                check(
                    payload.optString("payment_method") == "cash" &&
                        payload.optString("payment_status") == "paid" &&
                        payload.optString("amount_paid") == tenderPayload.optString("amount_paid") &&
                        payload.optString("cash_received_amount") == tenderPayload.optString("cash_received_amount") &&
                        payload.optString("cash_change_amount") == tenderPayload.optString("cash_change_amount")
                ) { "A17_ACK_CASH_STATE_INVALID" }
            } else {
                // Any method other than cash must be transfer. The order must then be unpaid, with
                // amount_paid exactly "0", "0.0" or "0.00".
                check(
                    method == "transfer" &&
                        payload.optString("payment_method") == "transfer" &&
                        payload.optString("payment_status") == "unpaid" &&
                        payload.optString("amount_paid") in setOf("0", "0.0", "0.00")
                ) { "A17_ACK_TRANSFER_STATE_INVALID" }
            }
            // A17 and later receipts must prove retention was revalidated and carry a non-blank
            // retention policy hash.
            check(payload.optBoolean("retention_revalidated", false) && payload.optString("retention_policy_hash").isNotBlank()) { "A17_ACK_RETENTION_PROOF_INVALID" }
            // A18 and A31 receipts must also match the locally stored print snapshot: both its
            // record hash and the print source hash inside its payload.
            if (receiptStage == "R617-A18" || receiptStage == "R617-A31") {
                val printRecord = PosOfflineReceiptParityR617A18.read(context, offlineOrderUuid)
                    ?: error("A18_ACK_RECEIPT_SNAPSHOT_MISSING")
                val printPayload = printRecord.optJSONObject("payload")
                    ?: error("A18_ACK_RECEIPT_SNAPSHOT_PAYLOAD_MISSING")
                check(payload.optBoolean("order_success_printing_parity", false)) {
                    "A18_ACK_PRINT_PARITY_FLAG_MISSING"
                }
                check(
                    payload.optString("offline_print_snapshot_hash")
                        .equals(printRecord.optString("payload_hash"), true)
                ) { "A18_ACK_PRINT_SNAPSHOT_HASH_MISMATCH" }
                check(
                    payload.optString("offline_print_source_hash")
                        .equals(printPayload.optString("print_source_hash"), true)
                ) { "A18_ACK_PRINT_SOURCE_HASH_MISMATCH" }
                // A31 receipts must also carry the certification flags, keep production activation
                // off, and carry a session id plus three hashes of 64 characters each.
                if (receiptStage == "R617-A31") {
                    check(
                        payload.optBoolean("final_live_certification_a31_required", false) &&
                            payload.optBoolean("certification_only_a31", false)
                    ) { "A31_ACK_CERTIFICATION_FLAG_MISSING" }
                    check(
                        !payload.optBoolean("production_activation", true) &&
                            payload.optBoolean("a25_must_remain_disarmed", false)
                    ) { "A31_ACK_PRODUCTION_BOUNDARY_INVALID" }
                    check(
                        payload.optString("final_live_certification_session_id_a31").isNotBlank() &&
                            payload.optString("final_live_certification_grant_hash_a31").length == 64 &&
                            payload.optString("final_live_certification_matrix_hash_a31").length == 64 &&
                            payload.optString("final_live_certification_sync_plan_hash_a31").length == 64
                    ) { "A31_ACK_BINDING_INVALID" }
                }
            }
        }
        // A14 and later receipts must confirm advanced product parity, untracked variant stock,
        // the deferred variant policy string and a deferred voucher.
        if (receiptStage in setOf("R617-A14", "R617-A15", "R617-A17", "R617-A18", "R617-A31")) {
            check(
                payload.optBoolean("advanced_product_parity", false) &&
                    !payload.optBoolean("variant_stock_tracked_offline", true) &&
                    payload.optString("variant_stock_policy") == "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE" &&
                    payload.optString("voucher_offline") == "SAFE_DEFERRED"
            ) { "A14_A17_ACK_ADVANCED_POLICY_INVALID" }
        }
        // The table rules apply only when the receipt says a table order was imported. Then table
        // checkout must be atomic, the table id positive, the cart hash 64 characters and the
        // conflict policy the expected one.
        if (receiptStage in setOf("R617-A15", "R617-A17", "R617-A18", "R617-A31") && payload.optBoolean("table_order_imported", false)) check(payload.optBoolean("table_checkout_atomic", false) && payload.optLong("table_id") > 0L && payload.optString("table_base_cart_hash").length == 64 && payload.optString("table_conflict_policy") == "SERVER_VERSION_AND_CART_HASH") { "A15_A17_ACK_TABLE_POLICY_INVALID" }

        // As in the A7 path, the row read, status decision and update run in one transaction.
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
            open(context).use { db ->
                configure(db); ensureSchema(db)
                db.beginTransaction()
                try {
                    db.query(
                        "offline_order_journal",
                        arrayOf("device_sequence", "payload_hash", "status", "server_order_id", "server_order_code", "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"),
                        "offline_order_uuid=?",
                        arrayOf(offlineOrderUuid),
                        null,
                        null,
                        null,
                        "1"
                    ).use { cursor ->
                        if (!cursor.moveToFirst()) error("A13_ACK_ORDER_NOT_FOUND")
                        // The stored sequence and payload hash must match before the stored status
                        // is even considered.
                        check(cursor.getLong(0) == deviceSequence && cursor.getString(1).equals(orderPayloadHash, true)) { "A13_ACK_LOCAL_IDENTITY_MISMATCH" }
                        val currentStatus = cursor.getString(2)
                        val currentServerOrderId = if (cursor.isNull(3)) 0L else cursor.getLong(3)
                        val currentServerOrderCode = if (cursor.isNull(4)) "" else cursor.getString(4)
                        val currentReceiptId = if (cursor.isNull(5)) "" else cursor.getString(5)
                        val existingNonce = if (cursor.isNull(6)) null else cursor.getBlob(6)
                        val existingCiphertext = if (cursor.isNull(7)) null else cursor.getBlob(7)
                        val existingAadHash = if (cursor.isNull(8)) null else cursor.getString(8)
                        // A row already acknowledged under any trusted status, including A7 or A8,
                        // is only re-verified. The new receipt is not stored, and the stored ids
                        // are returned with ALREADY_ACKED_SERVER_RECEIPT.
                        if (currentStatus in setOf("ACKED_SERVER_RECEIPT_A7", "ACKED_SERVER_RECEIPT_A8", "ACKED_SERVER_RECEIPT_A13", "ACKED_SERVER_RECEIPT_A14", "ACKED_SERVER_RECEIPT_A15", "ACKED_SERVER_RECEIPT_A17", "ACKED_SERVER_RECEIPT_A18", "ACKED_SERVER_RECEIPT_A31")) {
                            check(existingNonce != null && existingCiphertext != null && !existingAadHash.isNullOrBlank()) { "A13_ACK_EXISTING_RECEIPT_MISSING" }
                            check(trustedAckBlob(key, offlineOrderUuid, deviceSequence, orderPayloadHash, currentStatus, currentServerOrderId, currentServerOrderCode, currentReceiptId, existingNonce, existingCiphertext, existingAadHash)) { "A13_ACK_EXISTING_RECEIPT_INVALID" }
                            db.setTransactionSuccessful()
                            return@withDatabaseKey AckResult(true, "ALREADY_ACKED_SERVER_RECEIPT", currentServerOrderId, currentReceiptId)
                        }
                        // Apart from the already-acknowledged case, only a pending row can take a
                        // new receipt.
                        check(currentStatus == "PENDING_LOCAL_ONLY") { "A13_ACK_LOCAL_STATUS_INVALID" }
                        // The target status follows the receipt stage, and R617-A13 falls into the
                        // else branch.
                        val targetStatus = when (receiptStage) {
                            "R617-A14" -> "ACKED_SERVER_RECEIPT_A14"
                            "R617-A15" -> "ACKED_SERVER_RECEIPT_A15"
                            "R617-A17" -> "ACKED_SERVER_RECEIPT_A17"
                            "R617-A18" -> "ACKED_SERVER_RECEIPT_A18"
                            "R617-A31" -> "ACKED_SERVER_RECEIPT_A31"
                            else -> "ACKED_SERVER_RECEIPT_A13"
                        }
                        // The AAD is chosen from the same stage as the status, so the stored
                        // status and the AAD prefix always agree. trustedAckBlob relies on this
                        // when it picks the prefix from the status.
                        val aad = when (receiptStage) { "R617-A14" -> receiptAadA14(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId); "R617-A15" -> receiptAadA15(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId); "R617-A17" -> receiptAadA17(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId); "R617-A18" -> receiptAadA18(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId); "R617-A31" -> receiptAadA31(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId); else -> receiptAadA13(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId) }
                        val plaintext = verifiedReceiptEnvelope.toString().toByteArray(Charsets.UTF_8)
                        val (nonce, ciphertext) = seal(key, aad, plaintext)
                        val values = ContentValues().apply { put("status", targetStatus); put("server_order_id", serverOrderId); put("server_order_code", serverOrderCode); put("server_receipt_id", receiptId); put("server_receipt_nonce", nonce); put("server_receipt_ciphertext", ciphertext); put("server_receipt_aad_hash", sha256(aad.toByteArray(Charsets.UTF_8))); put("server_receipt_acked_wall_ms", System.currentTimeMillis()) }
                        // The guarded UPDATE must move exactly one pending row. Otherwise the
                        // transaction rolls back with A13_ACK_UPDATE_FAILED.
                        check(db.update("offline_order_journal", values, "offline_order_uuid=? AND status=?", arrayOf(offlineOrderUuid, "PENDING_LOCAL_ONLY")) == 1) { "A13_ACK_UPDATE_FAILED" }
                        db.setTransactionSuccessful()
                        AckResult(true, targetStatus, serverOrderId, receiptId)
                    }
                } finally { db.endTransaction() }
            }
        }
    }.getOrElse { AckResult(false, sanitize(it.message ?: it.javaClass.simpleName)) }
    /**
     * TABLE_ORDERS names the same table as the literal used elsewhere. The reconciliation path
     * uses it for both its read and its update.
     */
    private const val TABLE_ORDERS = "offline_order_journal"

    private const val STATUS_TRUSTED_A7 = "ACKED_SERVER_RECEIPT_A7"

    private const val STATUS_TRUSTED_A8 = "ACKED_SERVER_RECEIPT_A8"

    private const val STATUS_TRUSTED_A13 = "ACKED_SERVER_RECEIPT_A13"

    private const val STATUS_TRUSTED_A14 = "ACKED_SERVER_RECEIPT_A14"

    private const val STATUS_TRUSTED_A15 = "ACKED_SERVER_RECEIPT_A15"

    private const val STATUS_TRUSTED_A17 = "ACKED_SERVER_RECEIPT_A17"

    private const val STATUS_TRUSTED_A18 = "ACKED_SERVER_RECEIPT_A18"

    private const val STATUS_TRUSTED_A31 = "ACKED_SERVER_RECEIPT_A31"

    /**
     * TRUSTED_ACK_STATUSES lists every status trustedAckBlob knows how to verify.
     * trustedAckFromCursor and the reconciliation path test membership in this set before trusting
     * a row.
     */
    private val TRUSTED_ACK_STATUSES = setOf(
        STATUS_TRUSTED_A7,
        STATUS_TRUSTED_A8,
        STATUS_TRUSTED_A13,
        STATUS_TRUSTED_A14,
        STATUS_TRUSTED_A15,
        STATUS_TRUSTED_A17,
        STATUS_TRUSTED_A18,
        STATUS_TRUSTED_A31,
    )

    /**
     * The cheap checks run first. It returns false without decrypting when the status is not
     * trusted, the server order id is not positive, the receipt id is blank, or any receipt column
     * is NULL, since getBlob on NULL would yield nothing usable.
     */
    private fun trustedAckFromCursor(
        key: ByteArray,
        uuid: String,
        sequence: Long,
        payloadHash: String,
        status: String,
        serverOrderId: Long,
        serverOrderCode: String,
        receiptId: String,
        cursor: Cursor,
        nonceIndex: Int,
        cipherIndex: Int,
        aadHashIndex: Int
    ): Boolean {
        if (status !in TRUSTED_ACK_STATUSES || serverOrderId <= 0L || receiptId.isBlank()) return false
        if (cursor.isNull(nonceIndex) || cursor.isNull(cipherIndex) || cursor.isNull(aadHashIndex)) return false
        val nonce = cursor.getBlob(nonceIndex)
        val cipher = cursor.getBlob(cipherIndex)
        val expectedAadHash = cursor.getString(aadHashIndex)
        return trustedAckBlob(
            key,
            uuid,
            sequence,
            payloadHash,
            status,
            serverOrderId,
            serverOrderCode,
            receiptId,
            nonce,
            cipher,
            expectedAadHash
        )
    }

    @Synchronized
    fun acknowledgeReconciliationReceipt(
        context: Context,
        offlineOrderUuid: String,
        deviceSequence: Long,
        orderPayloadHash: String,
        serverOrderId: Long,
        serverOrderCode: String,
        receiptId: String,
        verifiedReceiptEnvelope: JSONObject
    ): AckResult = runCatching {
        // As in the other acknowledge paths, the uuid must be canonical, ignoring case, and is
        // then used as given for the row lookup.
        val uuid = UUID.fromString(offlineOrderUuid).toString()
        if (!uuid.equals(offlineOrderUuid, ignoreCase = true)) throw IllegalStateException("A8_ACK_UUID_INVALID")
        if (deviceSequence <= 0L || serverOrderId <= 0L || receiptId.isBlank() || orderPayloadHash.length != 64) {
            throw IllegalStateException("A8_ACK_IDENTITY_INVALID")
        }
        val payload = verifiedReceiptEnvelope.optJSONObject("verified_payload")
            ?: throw IllegalStateException("A8_ACK_VERIFIED_PAYLOAD_MISSING")
        // Only reconciliation receipts are accepted here, at stage R617-A8 and schema 8.
        if (payload.optString("type") != "YOREN_POS_OFFLINE_RECONCILIATION_RECEIPT") throw IllegalStateException("A8_ACK_RECEIPT_TYPE_INVALID")
        if (payload.optString("stage") != "R617-A8" || payload.optInt("schema_version") != 8) throw IllegalStateException("A8_ACK_RECEIPT_STAGE_INVALID")
        if (!payload.optString("offline_order_uuid").equals(offlineOrderUuid, ignoreCase = true) ||
            payload.optLong("device_sequence") != deviceSequence ||
            !payload.optString("payload_hash").equals(orderPayloadHash, ignoreCase = true)
        ) throw IllegalStateException("A8_ACK_RECEIPT_IDENTITY_MISMATCH")
        if (payload.optLong("server_order_id") != serverOrderId ||
            payload.optString("server_order_code") != serverOrderCode ||
            payload.optString("receipt_id") != receiptId
        ) throw IllegalStateException("A8_ACK_RECEIPT_SERVER_ID_MISMATCH")
        // The state must be consistent or consistent_recovered, and the import release one of
        // seven stages. The import must be unpaid with no offline payment, recovery must be true,
        // and production_business_write false; missing flags default to failing.
        if (payload.optString("state") !in setOf("consistent", "consistent_recovered") ||
            payload.optString("import_release") !in setOf("R617-A7", "R617-A13", "R617-A14", "R617-A15", "R617-A17", "R617-A18", "R617-A31") ||
            payload.optString("import_payment_status") != "unpaid" ||
            payload.optBoolean("payment_recorded_offline", true) ||
            payload.optBoolean("recovery", false).not() ||
            payload.optBoolean("production_business_write", true)
        ) throw IllegalStateException("A8_ACK_RECEIPT_SAFETY_INVALID")
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
            open(context).use { db ->
                configure(db); ensureSchema(db)
                db.beginTransaction()
                try {
                    // The row is copied into an array so the cursor can close before the checks.
                    // Indices follow the column list: 0 sequence, 1 hash, 2 status, 3 to 5 server
                    // ids, 6 to 8 receipt blobs and AAD hash.
                    val row = db.query(
                        TABLE_ORDERS,
                        arrayOf(
                            "device_sequence", "payload_hash", "status", "server_order_id", "server_order_code",
                            "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"
                        ),
                        "offline_order_uuid=?", arrayOf(offlineOrderUuid), null, null, null, "1"
                    ).use { c ->
                        if (!c.moveToFirst()) throw IllegalStateException("A8_ACK_ORDER_NOT_FOUND")
                        arrayOf(
                            c.getLong(0),
                            c.getString(1),
                            c.getString(2),
                            if (c.isNull(3)) 0L else c.getLong(3),
                            if (c.isNull(4)) "" else c.getString(4),
                            if (c.isNull(5)) "" else c.getString(5),
                            if (c.isNull(6)) null else c.getBlob(6),
                            if (c.isNull(7)) null else c.getBlob(7),
                            if (c.isNull(8)) null else c.getString(8)
                        )
                    }
                    val statusIndex = 2
                    // row[0] is a boxed Long, and != compares it with deviceSequence by value.
                    if (row[0] != deviceSequence || !(row[1] as String).equals(orderPayloadHash, ignoreCase = true)) throw IllegalStateException("A8_ACK_LOCAL_IDENTITY_MISMATCH")
                    val status = row[statusIndex] as String
                    // Already acknowledged: verify the stored sealed receipt instead of writing a new one.
                    if (status in TRUSTED_ACK_STATUSES) {
                        // Nullable casts are used because NULL receipt columns were stored as null
                        // in the array.
                        val nonce = row[6] as ByteArray?
                        val cipher = row[7] as ByteArray?
                        val expectedAadHash = row[8] as String?
                        if (nonce == null || cipher == null || expectedAadHash.isNullOrBlank()) throw IllegalStateException("A8_ACK_EXISTING_RECEIPT_MISSING")
                        val existingServerOrderId = row[3] as Long
                        val existingServerOrderCode = row[4] as String
                        val existingReceiptId = row[5] as String
                        if (!trustedAckBlob(
                                key,
                                offlineOrderUuid,
                                deviceSequence,
                                orderPayloadHash,
                                status,
                                existingServerOrderId,
                                existingServerOrderCode,
                                existingReceiptId,
                                nonce,
                                cipher,
                                expectedAadHash
                            )
                        ) {
                            throw IllegalStateException("A8_ACK_EXISTING_RECEIPT_INVALID")
                        }
                        db.setTransactionSuccessful()
                        // A row acknowledged under any trusted status is left unchanged. The
                        // stored ids are returned rather than the reconciliation receipt's.
                        return@withDatabaseKey AckResult(true, "ALREADY_ACKED_SERVER_RECEIPT", existingServerOrderId, existingReceiptId)
                    }
                    // Only a pending row can take a reconciliation receipt.
                    if (status != "PENDING_LOCAL_ONLY") throw IllegalStateException("A8_ACK_LOCAL_STATUS_INVALID")
                    // The A8 AAD is what trustedAckBlob rebuilds for ACKED_SERVER_RECEIPT_A8.
                    val aad = receiptAadA8(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId)
                    val envelopeText = verifiedReceiptEnvelope.toString()
                    val (nonce, cipher) = seal(key, aad, envelopeText.toByteArray(Charsets.UTF_8))
                    val values = ContentValues().apply {
                        // The row moves to the A8 status along with the server ids, the sealed
                        // envelope, its AAD hash and the wall-clock time of acknowledgement.
                        put("status", STATUS_TRUSTED_A8)
                        put("server_order_id", serverOrderId)
                        put("server_order_code", serverOrderCode)
                        put("server_receipt_id", receiptId)
                        put("server_receipt_nonce", nonce)
                        put("server_receipt_ciphertext", cipher)
                        put("server_receipt_aad_hash", sha256(aad.toByteArray(Charsets.UTF_8)))
                        put("server_receipt_acked_wall_ms", System.currentTimeMillis())
                    }
                    // The UPDATE is guarded on the pending status and must touch exactly one row.
                    if (db.update(TABLE_ORDERS, values, "offline_order_uuid=? AND status=?", arrayOf(offlineOrderUuid, "PENDING_LOCAL_ONLY")) != 1) {
                        throw IllegalStateException("A8_ACK_UPDATE_FAILED")
                    }
                    db.setTransactionSuccessful()
                    AckResult(true, STATUS_TRUSTED_A8, serverOrderId, receiptId)
                } finally { db.endTransaction() }
            }
        }
    }.getOrElse { AckResult(false, sanitize(it.message ?: it.javaClass.simpleName)) }

    /**
     * The AAD is the prefix followed by the lowercased uuid, the sequence, the lowercased hash and
     * the lowercased receipt id, joined by colons. Sequence 12 gives
     * prefix+uuid+":12:"+hash+":"+receipt. The receipt id is lowercased here but compared exactly
     * inside the payload.
     */
    private fun receiptAadA7(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String {
        return AAD_PREFIX_A7 + uuid.lowercase(Locale.ROOT) + ":" + sequence + ":" + payloadHash.lowercase(Locale.ROOT) + ":" + receiptId.lowercase(Locale.ROOT)
    }

    /**
     * This has the same shape as the A7 builder with the A8 prefix. The lowercasing makes the AAD
     * independent of the case the caller used.
     */
    private fun receiptAadA8(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String {
        return AAD_PREFIX_A8 + uuid.lowercase(Locale.ROOT) + ":" + sequence + ":" + payloadHash.lowercase(Locale.ROOT) + ":" + receiptId.lowercase(Locale.ROOT)
    }

    /**
     * This has the same shape with the A13 prefix.
     */
    private fun receiptAadA13(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String {
        return AAD_PREFIX_A13 + uuid.lowercase(Locale.ROOT) + ":" + sequence + ":" + payloadHash.lowercase(Locale.ROOT) + ":" + receiptId.lowercase(Locale.ROOT)
    }

    /**
     * This has the same shape with the A14 prefix.
     */
    private fun receiptAadA14(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String {
        return AAD_PREFIX_A14 + uuid.lowercase(Locale.ROOT) + ":" + sequence + ":" + payloadHash.lowercase(Locale.ROOT) + ":" + receiptId.lowercase(Locale.ROOT)
    }

    // Checks the AAD hash, decrypts the acknowledgement blob and validates its verified payload
    // against the order identity and the receipt stage named by the status; any failure yields false.
    private fun trustedAckBlob(
        key: ByteArray,
        uuid: String,
        sequence: Long,
        payloadHash: String,
        status: String,
        serverOrderId: Long,
        serverOrderCode: String,
        receiptId: String,
        nonce: ByteArray,
        cipher: ByteArray,
        aadHash: String
    ): Boolean {
        // Any exception, whether a hash mismatch, a failed decrypt or a parse error, yields false
        // instead of propagating.
        return runCatching {
            // The AAD is picked from the status. Any status without its own branch falls back to
            // the A7 AAD, so a mismatched status fails at the hash check that follows.
            val aad = if (status == ACKED_SERVER_RECEIPT_A8) receiptAadA8(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A13) receiptAadA13(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A14) receiptAadA14(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A15) receiptAadA15(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A17) receiptAadA17(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A18) receiptAadA18(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A31) receiptAadA31(uuid, sequence, payloadHash, receiptId)
                else receiptAadA7(uuid, sequence, payloadHash, receiptId)
            val aadBytes = aad.toByteArray(StandardCharsets.UTF_8)
            // A mismatched AAD hash throws before decrypting, and runCatching turns the throw into
            // false.
            if (!aadHash.equals(sha256(aadBytes), true)) throw IllegalStateException("Check failed.")
            val plain = openCipher(key, aad, nonce, cipher)
            try {
                // A missing verified_payload returns false directly. The finally block still
                // zeroes the plaintext.
                val payload = JSONObject(String(plain, StandardCharsets.UTF_8)).optJSONObject("verified_payload") ?: return false
                // Identity comes first: receipt id, server order id and order code must match
                // exactly, while uuid and hash may differ in case. Then each status has its own
                // stage rules: A8 needs reconciliation fields, A13 to A15 need unpaid production
                // receipts, A17 to A31 add tender, print and certification hashes, and A7 needs a
                // canary.
                payload.optString("receipt_id") == receiptId
                    && payload.optString("offline_order_uuid").equals(uuid, true)
                    && payload.optLong("device_sequence") == sequence
                    && payload.optString("payload_hash").equals(payloadHash, true)
                    && payload.optLong("server_order_id") == serverOrderId
                    && payload.optString("server_order_code") == serverOrderCode
                    && if (status == ACKED_SERVER_RECEIPT_A8) payload.optString("type") == "YOREN_POS_OFFLINE_RECONCILIATION_RECEIPT"
                        && payload.optString("stage") == "R617-A8"
                        && payload.optInt("schema_version") == 8
                        && setOf("consistent", "consistent_recovered").contains(payload.optString("state"))
                        && setOf("R617-A7", "R617-A13", "R617-A14", "R617-A15", "R617-A17", "R617-A18", "R617-A31").contains(payload.optString("import_release"))
                        && payload.optString("import_payment_status") == PAYMENT_STATUS_UNPAID
                        && !payload.optBoolean("payment_recorded_offline", true)
                        && payload.optBoolean("recovery", false)
                        && !payload.optBoolean("production_business_write", true)
                    else if (status == ACKED_SERVER_RECEIPT_A13) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A13"
                        && payload.optInt("schema_version") == 13
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optString("payment_status") == PAYMENT_STATUS_UNPAID
                        && !payload.optBoolean("payment_recorded_offline", true)
                        && payload.optBoolean("production_core", false)
                    else if (status == ACKED_SERVER_RECEIPT_A14) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A14"
                        && payload.optInt("schema_version") == 14
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optString("payment_status") == PAYMENT_STATUS_UNPAID
                        && !payload.optBoolean("payment_recorded_offline", true)
                        && payload.optBoolean("production_core", false)
                        && payload.optBoolean("advanced_product_parity", false)
                        && !payload.optBoolean("variant_stock_tracked_offline", true)
                        && payload.optString("variant_stock_policy") == SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE
                        && payload.optString("voucher_offline") == "SAFE_DEFERRED"
                    else if (status == ACKED_SERVER_RECEIPT_A15) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A15"
                        && payload.optInt("schema_version") == 15
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optString("payment_status") == PAYMENT_STATUS_UNPAID
                        && !payload.optBoolean("payment_recorded_offline", true)
                        && payload.optBoolean("production_core", false)
                        && payload.optBoolean("advanced_product_parity", false)
                        && payload.optBoolean("table_order_imported", false)
                        && payload.optBoolean("table_checkout_atomic", false)
                        && payload.optLong("table_id") > 0L
                        && payload.optString("table_base_cart_hash").length == 64
                        && payload.optString("table_conflict_policy") == TABLE_CONFLICT_POLICY
                    else if (status == ACKED_SERVER_RECEIPT_A17) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A17"
                        && payload.optInt("schema_version") == 17
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optBoolean("payment_recorded_offline", false)
                        && payload.optBoolean("operational_parity", false)
                        && payload.optString("operational_tender_hash").length == 64
                        && payload.optBoolean("retention_revalidated", false)
                        && payload.optBoolean("production_core", false)
                        && payload.optBoolean("advanced_product_parity", false)
                        && !payload.optBoolean("variant_stock_tracked_offline", true)
                        && payload.optString("variant_stock_policy") == SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE
                        && payload.optString("voucher_offline") == "SAFE_DEFERRED"
                    else if (status == ACKED_SERVER_RECEIPT_A18) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A18"
                        && payload.optInt("schema_version") == 18
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optBoolean("payment_recorded_offline", false)
                        && payload.optBoolean("operational_parity", false)
                        && payload.optBoolean("order_success_printing_parity", false)
                        && payload.optString("operational_tender_hash").length == 64
                        && payload.optString("offline_print_snapshot_hash").length == 64
                        && payload.optString("offline_print_source_hash").length == 64
                        && payload.optBoolean("retention_revalidated", false)
                        && payload.optBoolean("production_core", false)
                        && payload.optBoolean("advanced_product_parity", false)
                        && !payload.optBoolean("variant_stock_tracked_offline", true)
                        && payload.optString("variant_stock_policy") == SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE
                        && payload.optString("voucher_offline") == "SAFE_DEFERRED"
                    else if (status == ACKED_SERVER_RECEIPT_A31) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A31"
                        && payload.optInt("schema_version") == 31
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optBoolean("payment_recorded_offline", false)
                        && payload.optBoolean("operational_parity", false)
                        && payload.optBoolean("order_success_printing_parity", false)
                        && payload.optString("operational_tender_hash").length == 64
                        && payload.optString("offline_print_snapshot_hash").length == 64
                        && payload.optString("offline_print_source_hash").length == 64
                        && payload.optBoolean("retention_revalidated", false)
                        && payload.optBoolean("production_core", false)
                        && payload.optBoolean("advanced_product_parity", false)
                        && !payload.optBoolean("variant_stock_tracked_offline", true)
                        && payload.optString("variant_stock_policy") == SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE
                        && payload.optString("voucher_offline") == "SAFE_DEFERRED"
                        && payload.optBoolean("final_live_certification_a31_required", false)
                        && payload.optBoolean("certification_only_a31", false)
                        && !payload.optBoolean("production_activation", true)
                        && payload.optBoolean("a25_must_remain_disarmed", false)
                        && payload.optString("final_live_certification_session_id_a31").isNotBlank()
                        && payload.optString("final_live_certification_grant_hash_a31").length == 64
                        && payload.optString("final_live_certification_matrix_hash_a31").length == 64
                        && payload.optString("final_live_certification_sync_plan_hash_a31").length == 64
                    else payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A7"
                        && payload.optInt("schema_version") == 7
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optString("payment_status") == PAYMENT_STATUS_UNPAID
                        && !payload.optBoolean("payment_recorded_offline", true)
                        && payload.optBoolean("canary", false)
            } finally { plain.fill(0) }
        }.getOrDefault(false)
    }

    /**
     * This returns null for PENDING_LOCAL_ONLY and any unknown status. Callers use that to skip
     * the row or fail on it.
     */
    private fun receiptAadForStatusA28(status: String, uuid: String, sequence: Long, payloadHash: String, receiptId: String): String? = when (status) {
        ACKED_SERVER_RECEIPT_A7 -> receiptAadA7(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A8 -> receiptAadA8(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A13 -> receiptAadA13(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A14 -> receiptAadA14(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A15 -> receiptAadA15(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A17 -> receiptAadA17(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A18 -> receiptAadA18(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A31 -> receiptAadA31(uuid, sequence, payloadHash, receiptId)
        else -> null
    }

    /**
     * This returns epoch seconds for a "yyyy-MM-dd HH:mm:ss" UTC string. A blank or unparseable
     * value gives 0, and retention treats 0 as no candidate.
     */
    private fun parseSignedUtcA28(value: String): Long {
        return runCatching {
            if (value.isBlank()) return@runCatching 0L
            // Non-lenient parsing rejects out-of-range fields instead of rolling them over. The
            // time zone is fixed to UTC, so the device zone has no effect.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
            (format.parse(value)?.time ?: 0L) / 1000L
        }.getOrDefault(0L)
    }
    /**
     * The A15 prefix is inline rather than a constant, but the layout matches the other builders
     * exactly.
     */
    private fun receiptAadA15(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String = "YOREN_POS_OFFLINE_RECEIPT_A15:${uuid.lowercase(Locale.ROOT)}:$sequence:${payloadHash.lowercase(Locale.ROOT)}:${receiptId.lowercase(Locale.ROOT)}"
    private fun receiptAadA17(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String = "YOREN_POS_OFFLINE_RECEIPT_A17:${uuid.lowercase(Locale.ROOT)}:$sequence:${payloadHash.lowercase(Locale.ROOT)}:${receiptId.lowercase(Locale.ROOT)}"
    private fun receiptAadA18(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String = "YOREN_POS_OFFLINE_RECEIPT_A18:${uuid.lowercase(Locale.ROOT)}:$sequence:${payloadHash.lowercase(Locale.ROOT)}:${receiptId.lowercase(Locale.ROOT)}"
    private fun receiptAadA31(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String = "YOREN_POS_OFFLINE_RECEIPT_A31:${uuid.lowercase(Locale.ROOT)}:$sequence:${payloadHash.lowercase(Locale.ROOT)}:${receiptId.lowercase(Locale.ROOT)}"
    /**
     * receiptAad is the A7 builder under another name, used by acknowledgeServerReceipt.
     */
    private fun receiptAad(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String = receiptAadA7(uuid, sequence, payloadHash, receiptId)

    /**
     * Unlike resolveTable this never throws. A missing tables array or unknown id gives null, and
     * each caller picks its own error code.
     */
    private fun findTableA15(dataset: JSONObject, tableId: Long): JSONObject? {
        val tables = dataset.optJSONArray("tables") ?: return null
        for (i in 0 until tables.length()) {
            val table = tables.optJSONObject(i) ?: continue
            if (table.optLong("id") == tableId) return table
        }
        return null
    }

    /**
     * Each call returns a new connection, and every caller closes it through use.
     */
    private fun open(context: Context): SQLiteDatabase {
        val dir = File(context.applicationContext.noBackupFilesDir, "pos_offline_orders_r617a5")
        // mkdirs ignores its result. If the directory cannot be made, openDatabase fails with an
        // exception instead.
        dir.mkdirs()
        val file = File(dir, "pos_offline_orders_r617a5.db")
        val canonical = file.canonicalPath
        // The resolved path must sit under the no-backup directory, so a symlinked directory
        // pointing elsewhere is refused.
        check(canonical.startsWith(context.applicationContext.noBackupFilesDir.canonicalPath + File.separator)) { "A5_DATABASE_PATH_INVALID" }
        // NO_LOCALIZED_COLLATORS skips Android's locale metadata table, and CREATE_IF_NECESSARY
        // makes an empty database on first use.
        return SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.CREATE_IF_NECESSARY)
    }

    /**
     * These settings apply per connection, so they run on every open. secure_delete overwrites
     * deleted content, TRUNCATE empties the rollback journal instead of deleting it, and FULL
     * syncs at each commit.
     */
    private fun configure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        applySqlitePragmaQueryCompatBuildFix2(db, "PRAGMA secure_delete=ON")
        applySqlitePragmaQueryCompatBuildFix2(db, "PRAGMA journal_mode=TRUNCATE")
        applySqlitePragmaQueryCompatBuildFix2(db, "PRAGMA synchronous=FULL")
    }

    // PRAGMA statements are run as queries and stepped once so they take effect.
    private fun applySqlitePragmaQueryCompatBuildFix2(db: SQLiteDatabase, sql: String) {
        db.rawQuery(sql, null).use { it.moveToFirst() }
    }

    /**
     * The schema step is idempotent and runs on every open. It creates what is missing and leaves
     * existing rows untouched.
     */
    private fun ensureSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS offline_order_journal (
                offline_order_uuid TEXT NOT NULL PRIMARY KEY,
                device_sequence INTEGER NOT NULL UNIQUE,
                store_id INTEGER NOT NULL,
                sale_point_id INTEGER NOT NULL,
                lease_id TEXT NOT NULL,
                snapshot_id TEXT NOT NULL,
                snapshot_version INTEGER NOT NULL,
                status TEXT NOT NULL,
                payload_hash TEXT NOT NULL,
                device_signature_base64 TEXT NOT NULL,
                nonce BLOB NOT NULL,
                ciphertext BLOB NOT NULL,
                aad_hash TEXT NOT NULL,
                created_elapsed_ms INTEGER NOT NULL,
                created_estimated_server_epoch INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // The receipt columns are added only when absent. Rows that existed before get NULLs
        // there, which trustedAckFromCursor treats as not acknowledged.
        ensureColumn(db, "offline_order_journal", "server_order_id", "INTEGER")
        ensureColumn(db, "offline_order_journal", "server_order_code", "TEXT")
        ensureColumn(db, "offline_order_journal", "server_receipt_id", "TEXT")
        ensureColumn(db, "offline_order_journal", "server_receipt_nonce", "BLOB")
        ensureColumn(db, "offline_order_journal", "server_receipt_ciphertext", "BLOB")
        ensureColumn(db, "offline_order_journal", "server_receipt_aad_hash", "TEXT")
        ensureColumn(db, "offline_order_journal", "server_receipt_acked_wall_ms", "INTEGER")
        // One index serves status-filtered scans in sequence order, and the other serves
        // receipt-id lookups.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_a5_order_status_sequence ON offline_order_journal(status,device_sequence)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_a7_order_server_receipt ON offline_order_journal(server_receipt_id)")
        // The CHECK(id=1) constraint keeps the meta table to a single row.
        db.execSQL("CREATE TABLE IF NOT EXISTS offline_order_meta (id INTEGER NOT NULL PRIMARY KEY CHECK(id=1), last_sequence INTEGER NOT NULL)")
        // INSERT OR IGNORE seeds last_sequence 0 on the first open only, so later opens never
        // reset the counter.
        db.execSQL("INSERT OR IGNORE INTO offline_order_meta(id,last_sequence) VALUES(1,0)")
        // db.version is overwritten every time. Nothing here reads it back.
        db.version = DATABASE_SCHEMA
    }

    private fun ensureColumn(db: SQLiteDatabase, table: String, column: String, definition: String) {
        val exists = db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            val index = cursor.getColumnIndex("name")
            var found = false
            while (cursor.moveToNext()) {
                if (index >= 0 && cursor.getString(index) == column) {
                    found = true
                    break
                }
            }
            found
        }
        // The table and column names are interpolated into SQL, and ensureSchema passes only fixed
        // literals for them.
        if (!exists) db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
    }

    /**
     * SQL adds one to the stored value. With last_sequence 41 this returns 42, and nothing changes
     * until setSequence runs.
     */
    private fun nextSequence(db: SQLiteDatabase): Long = db.rawQuery("SELECT last_sequence+1 FROM offline_order_meta WHERE id=1", null).use { c ->
        check(c.moveToFirst()) { "A5_SEQUENCE_STATE_MISSING" }
        // coerceAtLeast(1) keeps sequences positive even if last_sequence were negative. The
        // migration export rejects any sequence of 0 or below.
        c.getLong(0).coerceAtLeast(1L)
    }

    /**
     * The meta row must be updated exactly once. A missing row throws and rolls back the caller's
     * transaction.
     */
    private fun setSequence(db: SQLiteDatabase, sequence: Long) {
        val updated = db.update("offline_order_meta", ContentValues().apply { put("last_sequence", sequence) }, "id=1", null)
        check(updated == 1) { "A5_SEQUENCE_UPDATE_FAILED" }
    }

    /**
     * This stores plain copies of the identity and scope fields next to the sealed envelope, so
     * rows can be counted, ordered and matched without decrypting.
     */
    private fun insertEncrypted(db: SQLiteDatabase, key: ByteArray, uuid: String, sequence: Long, payload: JSONObject, payloadHash: String, deviceSignature: String, envelope: JSONObject) {
        val aad = aad(uuid, sequence, payloadHash)
        // The envelope is sealed under the order AAD. Opening it later needs the same uuid,
        // sequence and hash.
        val encrypted = seal(key, aad, envelope.toString().toByteArray(StandardCharsets.UTF_8))
        val row = ContentValues().apply {
            put("offline_order_uuid", uuid); put("device_sequence", sequence); put("store_id", payload.optLong("store_id")); put("sale_point_id", payload.optLong("sale_point_id")); put("lease_id", payload.optString("lease_id")); put("snapshot_id", payload.optString("snapshot_id")); put("snapshot_version", payload.optLong("snapshot_version")); put("status", "PENDING_LOCAL_ONLY"); put("payload_hash", payloadHash); put("device_signature_base64", deviceSignature); put("nonce", encrypted.first); put("ciphertext", encrypted.second); put("aad_hash", sha256(aad.toByteArray(StandardCharsets.UTF_8))); put("created_elapsed_ms", payload.optLong("created_elapsed_ms")); put("created_estimated_server_epoch", payload.optLong("created_estimated_server_epoch"))
        }
        // insertOrThrow raises SQLException on a duplicate uuid or sequence, so a failure
        // propagates as an exception.
        val inserted = db.insertOrThrow("offline_order_journal", null, row)
        check(inserted != -1L) { "A5_LOCAL_ORDER_INSERT_FAILED" }
    }

    /**
     * Rows of every status are counted. An empty journal gives 0.
     */
    private fun count(db: SQLiteDatabase): Long = db.rawQuery("SELECT COUNT(*) FROM offline_order_journal", null).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * The uuid goes in as given here, unlike the receipt AADs, so readers must pass the stored
     * lowercase form. Sequence 12 gives prefix+uuid+":12:"+hash.
     */
    private fun aad(uuid: String, sequence: Long, payloadHash: String): String = "YOREN_POS_OFFLINE_ORDER_A5:$uuid:$sequence:${payloadHash.lowercase(Locale.ROOT)}"

    /**
     * A fresh 12-byte random nonce is drawn on every call, so the same key never reuses one.
     * Java's GCM output is the ciphertext with the 16-byte tag appended, and it is returned paired
     * with the nonce.
     */
    private fun seal(key: ByteArray, aad: String, plain: ByteArray): Pair<ByteArray, ByteArray> {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return nonce to Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
            updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
        }.doFinal(plain)
    }

    /**
     * doFinal throws AEADBadTagException when the key, AAD, nonce or ciphertext differ from the
     * seal, which the callers either propagate or turn into false.
     */
    private fun openCipher(key: ByteArray, aad: String, iv: ByteArray, ciphertext: ByteArray): ByteArray = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, iv))
        updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
    }.doFinal(ciphertext)

    /**
     * This verifies against the public key of the current device descriptor. Any error, such as
     * bad PEM, bad Base64 or a wrong key type, gives false rather than an exception.
     */
    private fun verifyDeviceSignature(context: Context, canonical: String, signatureBase64: String): Boolean = runCatching {
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        // The PEM armor lines and all whitespace are removed, leaving the Base64 body of an X.509
        // SubjectPublicKeyInfo.
        val pem = descriptor.publicKeyPem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace("\\s".toRegex(), "")
        val public = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)))
        Signature.getInstance("SHA256withECDSA").run { initVerify(public); update(canonical.toByteArray(StandardCharsets.UTF_8)); verify(Base64.decode(signatureBase64, Base64.DEFAULT)) }
    }.getOrDefault(false)

    /**
     * moneyDecimal rounds HALF_UP to two places. "2.505" gives 2.51 and 3 gives 3.00.
     */
    private fun moneyDecimal(value: Any?): BigDecimal = decimal(value).setScale(2, RoundingMode.HALF_UP)
    /**
     * A Kotlin null becomes 0, but a JSON null prints as "null" and throws A5_DECIMAL_INVALID, as
     * does any non-numeric text.
     */
    private fun decimal(value: Any?): BigDecimal = runCatching { BigDecimal(value?.toString() ?: "0") }.getOrElse { throw IllegalStateException("A5_DECIMAL_INVALID") }

    /**
     * Keys are sorted, arrays keep their order, strings are quoted by JSONObject.quote and numbers
     * use toString. {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}, and changing any rule
     * here would break every stored hash and signature.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { "${JSONObject.quote(it)}:${canonicalJson(value.opt(it))}" }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { canonicalJson(value.opt(it)) }
        is String -> JSONObject.quote(value); is Boolean -> value.toString(); is Number -> value.toString(); else -> JSONObject.quote(value.toString())
    }

    /**
     * Failed results carry only ok false and a sanitized code. Successful ones add the uuid,
     * sequence, total and payload hash, with the total as a two-decimal string.
     */
    data class CreateResult(
        val ok: Boolean,
        val code: String,
        val offlineOrderUuid: String = "",
        val deviceSequence: Long = 0L,
        val total: String = "0.00",
        val payloadHash: String = ""
    )

    /**
     * On success, code holds the resulting status or an ALREADY_ACKED code, and the server ids are
     * the stored ones when the row was already acknowledged.
     */
    data class AckResult(
        val ok: Boolean,
        val code: String,
        val serverOrderId: Long = 0L,
        val receiptId: String = ""
    )

    /**
     * acceptedAtServerEpoch is in seconds from parseSignedUtcA28. serverReceiptEnvelopeHash is the
     * SHA-256 hex of the decrypted receipt envelope bytes.
     */
    data class RetentionCandidateA28(
        val offlineOrderUuid: String,
        val deviceSequence: Long,
        val payloadHash: String,
        val status: String,
        val serverOrderId: Long,
        val serverReceiptId: String,
        val acceptedAtServerEpoch: Long,
        val serverReceiptEnvelopeHash: String
    )

    /**
     * create merges these per product id and rejects any product id or quantity outside the line
     * limits.
     */
    data class RequestedItem(
        val productId: Long,
        val quantity: Int
    )

    /**
     * The defaults describe a plain line: no variant, no options, no custom values and no note.
     * lineNote is validated by the draft policy before use.
     */
    data class AdvancedRequestedItem(
        val productId: Long,
        val quantity: Int,
        val variantId: Long = 0L,
        val selectedOptionIds: List<Long> = emptyList(),
        val customValues: Map<Long, String> = emptyMap(),
        val lineNote: String = ""
    )

    /**
     * The digest is printed as two lowercase hex digits per byte, so a negative byte such as -1
     * gives "ff" and every hash is 64 characters long.
     */
    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Upper-cases, collapses disallowed runs to '_', trims '_' and caps at 96 characters.
    private fun sanitize(value: String): String = value.uppercase()
        .replace(Regex("[^A-Z0-9_]+"), "_")
        .trim('_')
        .take(96)
        .ifBlank { "A5_LOCAL_ORDER_FAILED" }
}

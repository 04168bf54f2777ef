package com.evdatra.app

import android.content.Context
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineOrderJournalR617A5 {
    private const val DATABASE = "pos_offline_orders_r617a5.db"
    private const val DATABASE_SCHEMA = 4
    private const val DIR = "pos_offline_orders_r617a5"
    private const val GCM_TAG_BITS = 128
    private const val MAX_ITEMS_PER_ORDER = 100
    private const val MAX_ORDERS = 500
    private const val MAX_QTY_PER_LINE = 999
    const val STATUS_ACKED_SERVER_RECEIPT_A13 = "ACKED_SERVER_RECEIPT_A13"
    const val STATUS_ACKED_SERVER_RECEIPT_A14 = "ACKED_SERVER_RECEIPT_A14"
    const val STATUS_ACKED_SERVER_RECEIPT_A15 = "ACKED_SERVER_RECEIPT_A15"
    const val STATUS_ACKED_SERVER_RECEIPT_A17 = "ACKED_SERVER_RECEIPT_A17"
    const val STATUS_ACKED_SERVER_RECEIPT_A18 = "ACKED_SERVER_RECEIPT_A18"
    const val STATUS_ACKED_SERVER_RECEIPT_A31 = "ACKED_SERVER_RECEIPT_A31"
    const val STATUS_ACKED_SERVER_RECEIPT_A7 = "ACKED_SERVER_RECEIPT_A7"
    const val STATUS_ACKED_SERVER_RECEIPT_A8 = "ACKED_SERVER_RECEIPT_A8"
    const val STATUS_PENDING_LOCAL_ONLY = "PENDING_LOCAL_ONLY"

    // Checks the stored snapshot, lease and clock state, builds the per-product quantities,
    // and returns a result or a sanitized failure.
    @Synchronized
    fun create(
        context: Context,
        requestedItems: List<RequestedItem>,
        tableId: Long = 0L
    ): CreateResult = try {
        YorenOfflineBusinessWriteGateR617Build48.require(context, "A5_CREATE")
        check(PosOfflineSnapshotContractR617A5.safeLocalJournalState()) { "A5_CONTRACT_NOT_SAFE" }
        check(requestedItems.isNotEmpty() && requestedItems.size <= MAX_ITEMS_PER_ORDER) { "A5_ITEM_COUNT_INVALID" }
        val status = PosOfflineSnapshotStoreR617A5.snapshot(context)
        check(status.optBoolean("cryptographically_verified", false)) { "A5_SNAPSHOT_MISSING" }
        // The defaults are chosen so that a missing flag fails: absent "stale" counts as stale,
        // and absent payment or import flags count as allowed.
        check(!status.optBoolean("stale", true)) { "A5_SNAPSHOT_STALE" }
        check(status.optBoolean("lease_binding_matches", false)) { "A5_SNAPSHOT_LEASE_BINDING_MISMATCH" }
        check(status.optBoolean("offline_order_create_allowed", false)) { "A5_LOCAL_ORDER_NOT_AUTHORIZED" }
        check(!status.optBoolean("payment_offline_allowed", true)) { "A5_PAYMENT_FLAG_INVALID" }
        check(!status.optBoolean("import_accept_allowed", true)) { "A5_IMPORT_FLAG_INVALID" }
        val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(context)
            ?: throw IllegalStateException("A5_SNAPSHOT_PAYLOAD_MISSING")
        val dataset = payload.optJSONObject("dataset") ?: throw IllegalStateException("A5_SNAPSHOT_DATASET_MISSING")
        val permissions = dataset.optJSONObject("permissions") ?: JSONObject()
        check(permissions.optBoolean("can_use_pos", false)) { "A5_POS_PERMISSION_REQUIRED" }
        check(permissions.optBoolean("snapshot_order_create_allowed", false)) { "A5_SNAPSHOT_ORDER_PERMISSION_REQUIRED" }
        check(permissions.optBoolean("snapshot_local_journal_only", false)) { "A5_SNAPSHOT_LOCAL_SCOPE_REQUIRED" }
        val clock = PosOfflineClockGuardR617A3.evaluate(context)
        // The clock state itself becomes the failure message.
        check(clock.trusted && !clock.revalidationRequired) { clock.state.toString() }
        check(clock.remainingSeconds > 0L && clock.estimatedServerEpoch > 0L) { "A5_OFFLINE_WINDOW_EXPIRED" }
        // The clock lease, the snapshot lease and the verified lease below must all share one
        // lease id.
        check(clock.leaseId == payload.optString("lease_id")) { "A5_CLOCK_LEASE_MISMATCH" }
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")?.optJSONObject("verified_payload")
            ?: throw IllegalStateException("A5_VERIFIED_LEASE_MISSING")
        check(lease.optString("stage") == "R617-A5" && lease.optInt("schema_version") == 5) { "A5_LEASE_REQUIRED" }
        check(lease.optString("lease_id") == payload.optString("lease_id")) { "A5_LEASE_SNAPSHOT_MISMATCH" }
        check(lease.optBoolean("offline_order_create_allowed", false) && lease.optBoolean("local_order_journal_only", false)) { "A5_LEASE_LOCAL_SCOPE_REQUIRED" }
        check(!lease.optBoolean("payment_offline_allowed", true) && !lease.optBoolean("import_accept_allowed", true) && !lease.optBoolean("live_order_import_allowed", true)) { "A5_LEASE_SERVER_WRITE_FLAG_INVALID" }
        check(lease.optBoolean("kill_switch_closed", false)) { "A5_KILL_SWITCH_REQUIRED" }
        val products = LinkedHashMap<Long, JSONObject>()
        dataset.optJSONArray("products")?.let { array ->
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val id = item.optLong("id", 0L)
                // Entries that are not objects or have an id of 0 or less are skipped. A later
                // duplicate id replaces the earlier one.
                if (id > 0L) products[id] = item
            }
        }
        val quantities = LinkedHashMap<Long, Int>()
        for (requested in requestedItems) {
            check(requested.productId > 0L && requested.quantity in 1..MAX_QTY_PER_LINE) { "A5_LINE_INVALID" }
            // Lines for the same product are merged, and the merged quantity must stay within 999.
            // Example: 600 + 500 = 1100 is rejected, even though each line is valid alone.
            val value = (quantities[requested.productId] ?: 0) + requested.quantity
            check(value in 1..MAX_QTY_PER_LINE) { "A5_LINE_QTY_EXCEEDED" }
            quantities[requested.productId] = value
        }
        val table = resolveTable(dataset, tableId)
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        check(payload.optString("installation_id") == descriptor.installationId) { "A5_INSTALLATION_MISMATCH" }
        check(payload.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, true)) { "A5_DEVICE_KEY_MISMATCH" }
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { database, key ->
            database.beginTransactionNonExclusive()
            try {
                val metadata = readStoreMetadataLocked(context, database, key, autoRepair = false)
                val orders = readOrdersLocked(context, database, key)
                // The sequence continues from the last stored entry. An empty journal starts from
                // 0.
                var sequence = 0L
                if (orders.length() > 0) {
                    val tail = orders.optJSONObject(orders.length() - 1) ?: throw IllegalStateException("A5_ORDER_TAIL_INVALID")
                    sequence = tail.optLong("store_offline_sequence", 0L)
                }
                // The reference starts at the highest of three values: the 10^12 floor, the stored
                // next reference, and the sequence offset by 10^12. Example: with sequence 5 and a
                // stored next of 1_000_000_000_003, it starts at 1_000_000_000_005.
                val firstReference = maxOf(
                    1_000_000_000_000L,
                    metadata.optLong("next_generated_reference_minor", 1_000_000_000_000L),
                    sequence + 1_000_000_000_000L
                )
                val lamportBase = metadata.optLong("last_lamport", 0L)
                val nowMillis = System.currentTimeMillis()
                // Both counters must fit in 47 bits, so the largest allowed value is
                // 140_737_488_355_327. A negative base or a non-positive clock is rejected here,
                // before any files are written.
                check(lamportBase in 0..((1L shl 47) - 1L) && nowMillis in 1..((1L shl 47) - 1L)) { "A5_TIME_COUNTER_OUT_OF_RANGE" }
                val scan = scanJournalLocked(context, database, key)
                // The journal scan must have verified exactly as many orders as were read from the
                // store. Any gap blocks appending to the journal.
                check(scan.isHealthy && scan.commitPoint != null && scan.verifiedOrderCount == orders.length()) { "A5_JOURNAL_INTEGRITY_STALE" }
                val snapshotHash = payload.optString("snapshot_hash").ifBlank { payload.optString("content_hash") }
                val migrationHash = scan.commitPoint.optString("store_migration_hash")
                // Up to 64 references are tried. Lamport and sequence stay the same between
                // attempts, so only the reference changes the draft and with it the order id. An
                // existing order id or content hash moves on to the next reference.
                for (attempt in 0 until 64) {
                    check(lamportBase < ((1L shl 47) - 1L)) { "A5_LAMPORT_EXHAUSTED" }
                    // The Lamport value always moves forward by at least one, even if the wall
                    // clock is behind. Example: with base 1_700_000_000_500 and now
                    // 1_700_000_000_000, the result is 1_700_000_000_501.
                    val nextLamport = maxOf(lamportBase + 1L, nowMillis.coerceAtMost((1L shl 47) - 1L))
                    val nextSequence = sequence + 1L
                    val reference = firstReference + attempt
                    check(reference <= 999_999_999_999_999L) { "A5_REFERENCE_EXHAUSTED" }
                    val fields = JSONArray()
                    var total = BigDecimal.ZERO
                    for ((productId, quantity) in quantities) {
                        // Each requested product must be present in the verified snapshot.
                        val product = products[productId] ?: throw IllegalStateException("A5_PRODUCT_REQUIRED")
                        check(!product.optBoolean("soft_deleted", false) && !product.optBoolean("softDeleted", false) && product.optBoolean("active", product.optBoolean("is_active", true))) { "A5_PRODUCT_UNAVAILABLE" }
                        val price = PosMonetaryV2.parse(product.opt("selling_price")).withScale(0)
                        val amount = price.multiply(BigDecimal.valueOf(quantity.toLong()))
                        total = total.add(amount)
                        fields.put(JSONObject().put("product_snapshot_id", product.optLong("id")).put("name", product.optString("name")).put("price", price.toPlainString()).put("quantity", quantity).put("amount", amount.toPlainString()))
                    }
                    // The total must be positive and have at most 18 digits.
                    check(total.signum() > 0 && total.precision() <= 18) { "A5_TOTAL_INVALID" }
                    val baseDraft = JSONObject()
                        .put("order_format", "R617-A5-LOCAL-ORDER-V1")
                        .put("offline_reference_policy", PosOfflineSnapshotContractR617A5.OFFLINE_REFERENCE_POLICY)
                        .put("offline_server_reference_finance_policy", PosOfflineSnapshotContractR617A5.OFFLINE_SERVER_REFERENCE_FINANCE_POLICY)
                        .put("offline_reference_pending_server_assignment", true)
                        .put("accounting_authorized_offline", false)
                        .put("payment_commitment_offline", false)
                        .put("trusted_epoch", clock.estimatedServerEpoch)
                        .put("trusted_elapsed_ms", clock.estimatedElapsedMs)
                        .put("lamport", nextLamport)
                        .put("table_id", table?.optLong("id") ?: 0L)
                        .put("table_name", table?.optString("name", "") ?: "")
                        .put("items", fields)
                        .put("total_amount_minor", total.toPlainString())
                        .put("generated_reference_minor", reference)
                        .put("device_public_key_fingerprint", descriptor.publicKeyFingerprint)
                        .put("installation_id", descriptor.installationId)
                        .put("lease_id", payload.optString("lease_id"))
                        .put("store_snapshot_hash", payload.optString("snapshot_hash"))
                        .put("journal_store_migration_hash", migrationHash)
                        .put("kill_switch_epoch", payload.optLong("kill_switch_epoch"))
                    // The order id hashes a draft that has no order_id in it. The copy below adds
                    // the id, and the content hash covers that copy.
                    val orderId = sha("OFFLINE_ORDER_ID_V2|$migrationHash|$nextSequence|$baseDraft")
                    val draftWithId = JSONObject(baseDraft.toString()).put("order_id", orderId)
                    val contentHash = sha("EVENT|" + draftWithId.toString())
                    if (findOrderByEventHashLocked(orders, contentHash) != null || findOrderByIdLocked(orders, orderId) != null) {
                        continue
                    }

                    val eventId = sha("EVENT_ID_V2|$orderId|$contentHash")
                    // This links to the tail entry's hash. An empty journal links to the genesis
                    // hash instead.
                    val event = JSONObject().put("event_id", eventId).put("order_id", orderId).put("event_type", "LOCAL_ORDER_CREATED").put("store_migration_hash", migrationHash).put("store_snapshot_hash", snapshotHash).put("lease_id", payload.optString("lease_id")).put("planned_order_event_count", 1).put("order_event_index", 0).put("draft", draftWithId).put("draft_hash", contentHash)
                        .put("previous_order_hash", orders.optJSONObject(orders.length() - 1)?.optString("entry_hash", PosOfflineSnapshotContractR617A5.GENESIS_HASH) ?: PosOfflineSnapshotContractR617A5.GENESIS_HASH)
                        .put("store_offline_sequence", nextSequence)
                        .put("lamport", nextLamport)
                    val entryHash = sha(event.toString())
                    val entry = JSONObject().put("event", event).put("entry_hash", entryHash).put("event_hash", entryHash).put("content_hash", contentHash).put("stored_at", nowMillis)
                    // createNewFile returns false when the file already exists, so an existing
                    // order or event file is never overwritten.
                    check(dataFile(context, "orders", "$orderId.json").createNewFile()) { "A5_ORDER_ENTRY_COLLISION" }
                    check(dataFile(context, "events", "$entryHash.json").createNewFile()) { "A5_EVENT_ID_COLLISION" }
                    // The same entry is stored under its order id and under its entry hash.
                    writeEncryptedLocked(context, "orders", "$orderId.json", entry, key, 1)
                    writeEncryptedLocked(context, "events", "$entryHash.json", entry, key, 1)
                    // The entry is added to the in-memory list only after both files are written.
                    // Later steps, such as the order count, see it included.
                    orders.put(entry)
                    val nextReference = reference + 1L
                    val indexOrders = JSONObject().put("database_schema_version", DATABASE_SCHEMA).put("installation_id", descriptor.installationId).put("orders", orders)
                    val newMetadata = JSONObject()
                        .put("database_schema_version", DATABASE_SCHEMA)
                        .put("installation_id", descriptor.installationId)
                        .put("device_public_key_fingerprint", descriptor.publicKeyFingerprint)
                        .put("next_generated_reference_minor", nextReference)
                        .put("last_lamport", nextLamport)
                        .put("updated_at_epoch_ms", nowMillis)
                        .put("upload_authorized", false)
                        .put("import_authorized", false)
                        .put("store_migration_hash", migrationHash)
                        .put("store_snapshot_hash", snapshotHash)
                        .put("order_count", orders.length())
                    // The transaction id is tied to this order, the new order count and the
                    // journal head after the append.
                    val transactionId = sha("JOURNAL_TXN_V1|$orderId|$contentHash|${orders.length()}|${generatedJournalHeadFromCurrentState(orders)}")
                    writeCommitJournalLocked(context, database, key, transactionId, newMetadata, orders, migrationHash, snapshotHash)
                    writeEncryptedLocked(context, "indexes", "index.json", indexOrders, key, DATABASE_SCHEMA)
                    writeMetadataLocked(context, database, newMetadata, DATABASE_SCHEMA)
                    database.setTransactionSuccessful()
                    // The transaction was marked successful above, so the endTransaction in
                    // finally commits it.
                    return@withDatabaseKey CreateResult(false, "A5_ORDER_CREATED", entry, reference, formatReferenceMinor(reference))
                }

                // Reaching this means all 64 references collided, and the transaction ends without
                // being marked successful.
                throw IllegalStateException("A5_REFERENCE_COLLISION")
            } finally {
                // This always runs. Without setTransactionSuccessful, the database changes are
                // rolled back.
                database.endTransaction()
            }
        }
    } catch (error: Throwable) {
        // Any failure, including each check above, is turned into a failed result carrying the
        // sanitized message. Nothing is thrown to the caller.
        CreateResult(false, sanitize(error.message ?: error.javaClass.simpleName))
    }

}

/*
 * Turns a hash-checked, locally preprocessed offline cash order and its local commit receipt into
 * a self-hashed import envelope, and checks the acknowledgement that comes back for it. build
 * first checks the preprocessed envelope, payload and receipt against their recorded SHA-256
 * digests and against each other. It then assembles a fixed-shape body and hashes that body's
 * canonical JSON. Finally it runs validateImportEnvelope on the result, so the same rules hold for
 * what is built and what is checked later. validateAckPayload binds an acknowledgement to the
 * operation UUID, client request UUID, device sequence and import hash of one envelope.
 */
package com.evdatra.app

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object UserPosServerImportContractR617Fix34 {
    /**
     * SCHEMA_VERSION and STAGE are written into every built envelope, and validateImportEnvelope
     * and validateAckPayload both require them back unchanged.
     */
    const val SCHEMA_VERSION = 34
    const val STAGE = "R617-FIX34"
    const val RELEASE = "YOREN_APP_POS_SERVER_IMPORT_CONTRACT_R617_FIX34"
    const val IMPORT_CONTRACT = "yoren.pos.server_import.fix34.v1"
    const val ACK_CONTRACT = "yoren.pos.server_import.ack.fix34.v1"
    const val STATE_READY_DISARMED = "IMPORT_CONTRACT_READY_DISARMED"

    /**
     * json carries the import_envelope_sha256 field and canonicalJson is the canonical form of
     * that full object. importEnvelopeSha256 is the digest of the body before that field was
     * added, so it is not the hash of canonicalJson.
     */
    data class ImportEnvelope(
        val json: JSONObject,
        val canonicalJson: String,
        val importEnvelopeSha256: String
    )

    /**
     * code is "FIX34_ACK_SCHEMA_VALID" on success, or otherwise the message of the failure that
     * was thrown.
     */
    data class AckValidation(val ok: Boolean, val code: String)

    /**
     * Every failed check throws IllegalStateException through error() with a FIX34_ code as its
     * message. An arithmetic overflow in the item totals throws ArithmeticException instead.
     */
    fun build(
        preprocessedEnvelope: JSONObject,
        preprocessedEnvelopeSha256: String,
        receipt: JSONObject
    ): ImportEnvelope {
        if (preprocessedEnvelope.optString("contract") != "yoren.local_preprocessed.envelope.fix25.v1" || preprocessedEnvelope.optString("stage") != "R617-FIX25") error("FIX34_PREPROCESSED_CONTRACT_INVALID")
        if (preprocessedEnvelope.optString("operation_type") != "POS_OFFLINE_CASH_ORDER" || preprocessedEnvelope.optString("authority_class") != "LOCAL_FIRST_SERVER_CONFIRM") error("FIX34_PREPROCESSED_OPERATION_INVALID")
        /**
         * Both UUIDs are trimmed and lowercased before use, so the receipt and every later
         * comparison must use the lowercase form.
         */
        val op = preprocessedEnvelope.optString("operation_uuid").trim().lowercase(Locale.ROOT)
        val client = preprocessedEnvelope.optString("client_request_uuid").trim().lowercase(Locale.ROOT)
        if (!op.uuid() || !client.uuid()) error("FIX34_UUID_INVALID")
        val installation = preprocessedEnvelope.optString("installation_id").trim().lowercase(Locale.ROOT)
        if (!installation.uuid()) error("FIX34_INSTALLATION_INVALID")
        val lease = preprocessedEnvelope.optString("lease_id").trim()
        if (lease.isBlank()) error("FIX34_LEASE_REQUIRED")
        val userId = preprocessedEnvelope.optLong("user_id")
        val seq = preprocessedEnvelope.optLong("device_sequence")
        /**
         * user_id and device_sequence must be positive, and app_version_code must be exactly 670.
         */
        if (userId <= 0L || seq <= 0L || preprocessedEnvelope.optInt("app_version_code") != 670) error("FIX34_IDENTITY_INVALID")
        val envHash = preprocessedEnvelopeSha256.lowercase(Locale.ROOT)
        if (!envHash.sha()) error("FIX34_PREPROCESSED_ENVELOPE_HASH_FORMAT")
        /**
         * The digest covers the canonical JSON of the whole preprocessed envelope, payload_sha256
         * included, and is compared without regard to case.
         */
        if (!UserCanonicalPreprocessorR617Fix25.sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(preprocessedEnvelope).toByteArray(Charsets.UTF_8)).equals(envHash, true)) error("FIX34_PREPROCESSED_ENVELOPE_HASH_MISMATCH")
        val payload = preprocessedEnvelope.optJSONObject("payload") ?: error("FIX34_PAYLOAD_REQUIRED")
        val payloadHash = preprocessedEnvelope.optString("payload_sha256").lowercase(Locale.ROOT)
        if (!payloadHash.sha() || !UserCanonicalPreprocessorR617Fix25.sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(payload).toByteArray(Charsets.UTF_8)).equals(payloadHash, true)) error("FIX34_PREPROCESSED_PAYLOAD_HASH_MISMATCH")
        /**
         * The receipt must repeat the lowercased operation and client UUIDs exactly and carry the
         * same device_sequence, which ties it to this one preprocessed operation.
         */
        if (receipt.optString("contract") != "yoren.pos.local.commit.fix31.v1" || receipt.optString("operation_uuid") != op || receipt.optString("client_request_uuid") != client || receipt.optLong("device_sequence") != seq) error("FIX34_RECEIPT_BINDING_INVALID")
        val receiptHash = receipt.optString("receipt_snapshot_sha256").lowercase(Locale.ROOT)
        if (!receiptHash.sha()) error("FIX34_RECEIPT_HASH_FORMAT")
        /**
         * The receipt's own digest excludes its receipt_snapshot_sha256 field. The hash is
         * recomputed on a parsed copy so the caller's receipt object is not changed by remove().
         */
        val ro = JSONObject(receipt.toString()).apply { remove("receipt_snapshot_sha256") }
        if (!UserCanonicalPreprocessorR617Fix25.sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(ro).toByteArray(Charsets.UTF_8)).equals(receiptHash, true)) error("FIX34_RECEIPT_HASH_MISMATCH")
        val storeId = payload.optLong("store_id")
        if (storeId <= 0L || receipt.optLong("store_id") != storeId) error("FIX34_STORE_BINDING_INVALID")
        if (payload.optString("payment_method") != "cash" || receipt.optString("payment_method") != "cash") error("FIX34_CASH_ONLY")
        /**
         * No discount and no shipping fee are allowed, so subtotal, total and the receipt's
         * total_minor must all be equal. For example, 1150 / 1150 with a receipt total of 1150
         * passes.
         */
        if (payload.optLong("subtotal_minor") != payload.optLong("total_minor") || payload.optLong("discount_minor") != 0L || payload.optLong("shipping_fee_minor") != 0L || payload.optLong("total_minor") != receipt.optLong("total_minor")) error("FIX34_TOTAL_BINDING_INVALID")
        /**
         * A missing voucher_codes array counts as length -1, so the array must be present and
         * empty.
         */
        if (payload.optString("stock_policy") != "UNTRACKED_ONLY" || (payload.optJSONArray("voucher_codes")?.length() ?: -1) != 0) error("FIX34_SCOPE_INVALID")
        val payloadItems = payload.optJSONArray("items") ?: error("FIX34_ITEMS_REQUIRED")
        /**
         * The items are deep-copied through their string form, so the built body does not share
         * the payload's array.
         */
        val items = JSONArray(payloadItems.toString())
        if (items.length() !in 1..100) error("FIX34_ITEMS_INVALID")
        var sum = 0L
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: error("FIX34_ITEM_INVALID")
            // exactKeys compares key sets for equality, so an item with a missing key or an extra
            // key both fail.
            exactKeys(item, setOf("product_id", "qty", "product_name_snapshot", "unit_price_minor", "line_total_minor", "product_payload_sha256", "product_server_updated_epoch", "is_stock_tracked"), "FIX34_ITEM_FIELDS")
            val qty = item.optLong("qty")
            val unit = item.optLong("unit_price_minor", -1L)
            val line = item.optLong("line_total_minor", -1L)
            if (item.optLong("product_id") <= 0L || qty !in 1L..9999L || unit < 0L || line != Math.multiplyExact(unit, qty) || item.optBoolean("is_stock_tracked", true) || !item.optString("product_payload_sha256").sha() || item.optLong("product_server_updated_epoch", -1L) < 0L) error("FIX34_ITEM_VALUE_INVALID")
            sum = Math.addExact(sum, line)
        }
        /**
         * The line totals must add up exactly to total_minor. For example, lines of 750 and 400
         * need a total_minor of 1150. addExact makes an overflowing sum throw.
         */
        if (sum != payload.optLong("total_minor")) error("FIX34_ITEMS_TOTAL_MISMATCH")
        val bundleFp = payload.optString("catalog_bundle_fingerprint").lowercase(Locale.ROOT)
        val manifest = payload.optString("catalog_manifest_sha256").lowercase(Locale.ROOT)
        if (!bundleFp.sha() || !manifest.sha()) error("FIX34_CATALOG_EVIDENCE_INVALID")
        val created = preprocessedEnvelope.optLong("created_wall_ms")
        /**
         * Fixed fields such as payment_method, discount, shipping, vouchers and stock_policy are
         * written as constants here, since the checks above have already proven the inputs agree
         * with them.
         */
        val body = JSONObject()
            .put("contract", IMPORT_CONTRACT)
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("operation_type", "POS_OFFLINE_CASH_ORDER_IMPORT")
            .put("identity", JSONObject().put("user_id", userId).put("installation_id", installation).put("lease_id", lease).put("app_version_code", 670))
            .put("ordering", JSONObject().put("device_sequence", seq))
            .put("idempotency", JSONObject()
                .put("offline_origin_uuid", op)
                .put("client_request_uuid", client)
                .put("offline_origin_device_id", installation)
                .put("offline_origin_sequence", seq)
                .put("server_contract", "FIX12_ORDER_EXACT_UUID_DEVICE_SEQUENCE")
                .put("scope", "STORE_OFFLINE_ORIGIN_UUID_OR_DEVICE_SEQUENCE"))
            .put("order", JSONObject()
                .put("store_id", storeId)
                .put("offline_order_code", receipt.optString("offline_order_code"))
                .put("payment_method", "cash")
                .put("subtotal_minor", payload.optLong("subtotal_minor"))
                .put("discount_minor", 0L)
                .put("shipping_fee_minor", 0L)
                .put("total_minor", payload.optLong("total_minor"))
                .put("voucher_codes", JSONArray())
                .put("stock_policy", "UNTRACKED_ONLY")
                .put("items", items))
            .put("catalog_evidence", JSONObject().put("bundle_fingerprint", bundleFp).put("manifest_sha256", manifest))
            .put("local_commit_evidence", JSONObject()
                .put("preprocessed_payload_sha256", payloadHash)
                .put("preprocessed_envelope_sha256", envHash)
                .put("receipt_snapshot_sha256", receiptHash)
                .put("local_commit_contract", "yoren.pos.local.commit.fix31.v1"))
            .put("server_revalidation", JSONObject()
                .put("authenticated_user_required", true)
                .put("verified_installation_lease_required", true)
                .put("store_pos_permission_required", true)
                .put("cash_only", true)
                .put("untracked_stock_only", true)
                .put("variant_options_forbidden", true)
                .put("voucher_discount_shipping_forbidden", true)
                .put("transfer_forbidden", true)
                .put("catalog_evidence_required", true)
                .put("exact_totals_required", true)
                .put("exact_idempotency_required", true)
                .put("ui_price_authoritative", false))
            .put("created_local_wall_ms", created)
        /**
         * created_wall_ms is checked after the body is built. A missing value reads as 0 and is
         * rejected.
         */
        if (body.optLong("created_local_wall_ms") <= 0L) error("FIX34_CREATED_WALL_INVALID")
        /**
         * The import hash is taken over the body without import_envelope_sha256.
         * validateImportEnvelope recomputes it the same way, by removing that key.
         */
        val hash = UserCanonicalPreprocessorR617Fix25.sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(body).toByteArray(Charsets.UTF_8))
        val out = JSONObject(body.toString()).put("import_envelope_sha256", hash)
        /**
         * Running the validator on its own output means build never returns an envelope that
         * validateImportEnvelope would reject.
         */
        validateImportEnvelope(out)
        return ImportEnvelope(out, UserCanonicalPreprocessorR617Fix25.canonicalJson(out), hash)
    }

    /**
     * Returns nothing on success and throws IllegalStateException with a FIX34_ code on the first
     * rule that fails. Each nested object is checked for its exact key set before its values are
     * read.
     */
    fun validateImportEnvelope(e: JSONObject) {
        exactKeys(e, setOf(
            "contract", "stage", "schema_version", "operation_type", "identity", "ordering", "idempotency",
            "order", "catalog_evidence", "local_commit_evidence", "server_revalidation", "created_local_wall_ms",
            "import_envelope_sha256"
        ), "FIX34_ROOT_FIELDS")
        if (e.optString("contract") != IMPORT_CONTRACT || e.optString("stage") != STAGE || e.optInt("schema_version") != SCHEMA_VERSION || e.optString("operation_type") != "POS_OFFLINE_CASH_ORDER_IMPORT") error("FIX34_CONTRACT_INVALID")
        val id = e.optJSONObject("identity") ?: error("FIX34_IDENTITY_REQUIRED")
        exactKeys(id, setOf("user_id", "installation_id", "lease_id", "app_version_code"), "FIX34_IDENTITY_FIELDS")
        if (id.optLong("user_id") <= 0L || !id.optString("installation_id").uuid() || id.optString("lease_id").isBlank() || id.optInt("app_version_code") != 670) error("FIX34_IDENTITY_INVALID")
        val ord = e.optJSONObject("ordering") ?: error("FIX34_ORDERING_REQUIRED")
        exactKeys(ord, setOf("device_sequence"), "FIX34_ORDERING_FIELDS")
        if (ord.optLong("device_sequence") <= 0L) error("FIX34_SEQUENCE_INVALID")
        val idem = e.optJSONObject("idempotency") ?: error("FIX34_IDEMPOTENCY_REQUIRED")
        exactKeys(idem, setOf("offline_origin_uuid", "client_request_uuid", "offline_origin_device_id", "offline_origin_sequence", "server_contract", "scope"), "FIX34_IDEMPOTENCY_FIELDS")
        // The idempotency block must repeat the identity's installation_id and the ordering's
        // device_sequence, so those three sections cannot disagree.
        if (!idem.optString("offline_origin_uuid").uuid() || !idem.optString("client_request_uuid").uuid() || idem.optString("offline_origin_device_id") != id.optString("installation_id") || idem.optLong("offline_origin_sequence") != ord.optLong("device_sequence") || idem.optString("server_contract") != "FIX12_ORDER_EXACT_UUID_DEVICE_SEQUENCE" || idem.optString("scope") != "STORE_OFFLINE_ORIGIN_UUID_OR_DEVICE_SEQUENCE") error("FIX34_IDEMPOTENCY_INVALID")
        val order = e.optJSONObject("order") ?: error("FIX34_ORDER_REQUIRED")
        exactKeys(order, setOf("store_id", "offline_order_code", "payment_method", "subtotal_minor", "discount_minor", "shipping_fee_minor", "total_minor", "voucher_codes", "stock_policy", "items"), "FIX34_ORDER_FIELDS")
        // A missing voucher_codes array gives null, and null != 0, so a missing array is rejected
        // as well as a non-empty one.
        if (order.optLong("store_id") <= 0L || order.optString("offline_order_code").isBlank() || order.optString("payment_method") != "cash" || order.optLong("discount_minor") != 0L || order.optLong("shipping_fee_minor") != 0L || order.optString("stock_policy") != "UNTRACKED_ONLY" || order.optJSONArray("voucher_codes")?.length() != 0) error("FIX34_ORDER_INVALID")
        val items = order.optJSONArray("items") ?: error("FIX34_ITEMS_REQUIRED")
        if (items.length() !in 1..100) error("FIX34_ITEMS_INVALID")
        var sum = 0L
        for (i in 0 until items.length()) {
            val x = items.optJSONObject(i) ?: error("FIX34_ITEM_INVALID")
            exactKeys(x, setOf("product_id", "qty", "product_name_snapshot", "unit_price_minor", "line_total_minor", "product_payload_sha256", "product_server_updated_epoch", "is_stock_tracked"), "FIX34_ITEM_FIELDS")
            val q = x.optLong("qty"); val u = x.optLong("unit_price_minor", -1); val l = x.optLong("line_total_minor", -1)
            // These are the same per-item arithmetic rules as in build. Here any bad item value
            // reports FIX34_ITEM_INVALID.
            if (q !in 1L..9999L || u < 0L || l != Math.multiplyExact(u, q) || x.optBoolean("is_stock_tracked", true) || !x.optString("product_payload_sha256").sha()) error("FIX34_ITEM_INVALID")
            sum = Math.addExact(sum, l)
        }
        // With no discount or shipping, the sum of the lines must equal both subtotal_minor and
        // total_minor.
        if (sum != order.optLong("subtotal_minor") || sum != order.optLong("total_minor")) error("FIX34_TOTALS_INVALID")
        val cat = e.optJSONObject("catalog_evidence") ?: error("FIX34_CATALOG_REQUIRED")
        exactKeys(cat, setOf("bundle_fingerprint", "manifest_sha256"), "FIX34_CATALOG_FIELDS")
        if (!cat.optString("bundle_fingerprint").sha() || !cat.optString("manifest_sha256").sha()) error("FIX34_CATALOG_INVALID")
        val local = e.optJSONObject("local_commit_evidence") ?: error("FIX34_LOCAL_EVIDENCE_REQUIRED")
        exactKeys(local, setOf("preprocessed_payload_sha256", "preprocessed_envelope_sha256", "receipt_snapshot_sha256", "local_commit_contract"), "FIX34_LOCAL_EVIDENCE_FIELDS")
        if (!local.optString("preprocessed_payload_sha256").sha() || !local.optString("preprocessed_envelope_sha256").sha() || !local.optString("receipt_snapshot_sha256").sha() || local.optString("local_commit_contract") != "yoren.pos.local.commit.fix31.v1") error("FIX34_LOCAL_EVIDENCE_INVALID")
        val srv = e.optJSONObject("server_revalidation") ?: error("FIX34_REVALIDATION_REQUIRED")
        val fields = setOf("authenticated_user_required", "verified_installation_lease_required", "store_pos_permission_required", "cash_only", "untracked_stock_only", "variant_options_forbidden", "voucher_discount_shipping_forbidden", "transfer_forbidden", "catalog_evidence_required", "exact_totals_required", "exact_idempotency_required", "ui_price_authoritative")
        exactKeys(srv, fields, "FIX34_REVALIDATION_FIELDS")
        // Every flag except ui_price_authoritative must be true. A value that is absent or not a
        // boolean reads as false and fails.
        for (k in fields - "ui_price_authoritative") if (!srv.optBoolean(k, false)) error("FIX34_REVALIDATION_INVALID")
        // The default true means ui_price_authoritative passes only when it is present and false.
        if (srv.optBoolean("ui_price_authoritative", true)) error("FIX34_UI_PRICE_AUTHORITY_INVALID")
        // The stored hash is lowercased first, and the recomputed digest is compared without
        // regard to case.
        val expected = e.optString("import_envelope_sha256").lowercase(Locale.ROOT)
        if (!expected.sha()) error("FIX34_IMPORT_HASH_FORMAT")
        // The hash is recomputed on a copy with the hash field removed, which mirrors how build
        // produced it and leaves the caller's object untouched.
        val body = JSONObject(e.toString()).apply { remove("import_envelope_sha256") }
        if (!UserCanonicalPreprocessorR617Fix25.sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(body).toByteArray(Charsets.UTF_8)).equals(expected, true)) error("FIX34_IMPORT_HASH_MISMATCH")
    }

    /**
     * Never throws. Any failure, including a thrown error() code, is caught and returned as
     * AckValidation(false, message). The expected UUIDs and sequence must be passed in the same
     * form used in the envelope.
     */
    fun validateAckPayload(ack: JSONObject, expectedOperationUuid: String, expectedClientRequestUuid: String, expectedDeviceSequence: Long, expectedImportHash: String): AckValidation = try {
        // All fifteen keys must be present. server_revision, authoritative_order and
        // conflict_class are only required to exist, and their values are not checked here.
        exactKeys(ack, setOf("contract", "stage", "schema_version", "receipt_id", "operation_uuid", "client_request_uuid", "device_sequence", "import_envelope_sha256", "result", "result_code", "server_time_epoch", "server_revision", "authoritative_order", "retry_after_seconds", "conflict_class"), "FIX34_ACK_FIELDS")
        if (ack.optString("contract") != ACK_CONTRACT || ack.optString("stage") != STAGE || ack.optInt("schema_version") != SCHEMA_VERSION) error("FIX34_ACK_CONTRACT_INVALID")
        // receipt_id must parse as a UUID. The operation and client UUIDs must match exactly,
        // including case, while the import hash is compared without regard to case.
        if (!ack.optString("receipt_id").uuid() || ack.optString("operation_uuid") != expectedOperationUuid || ack.optString("client_request_uuid") != expectedClientRequestUuid || ack.optLong("device_sequence") != expectedDeviceSequence || !ack.optString("import_envelope_sha256").equals(expectedImportHash, true)) error("FIX34_ACK_BINDING_INVALID")
        // ok=true means only that the acknowledgement is well formed and bound to this envelope.
        // result may still be REJECT, CONFLICT, RETRY_LATER or STALE_AUTHORITY.
        // retry_after_seconds defaults to -1, so it must be present and zero or more.
        if (ack.optString("result") !in setOf("ACK", "REJECT", "CONFLICT", "RETRY_LATER", "STALE_AUTHORITY") || ack.optString("result_code").isBlank() || ack.optLong("server_time_epoch") <= 0L || ack.optLong("retry_after_seconds", -1L) < 0L) error("FIX34_ACK_RESULT_INVALID")
        AckValidation(true, "FIX34_ACK_SCHEMA_VALID")
    } catch (e: Throwable) { AckValidation(false, e.message ?: "FIX34_ACK_INVALID") }

    private fun exactKeys(o: JSONObject, expected: Set<String>, code: String) {
        // Key sets are compared with set equality, so both missing and unexpected keys produce the
        // given code.
        if (o.keys().asSequence().toSet() != expected) error(code)
    }
    /**
     * Any string that UUID.fromString accepts counts as valid. A parse exception yields false.
     */
    private fun String.uuid(): Boolean = runCatching { UUID.fromString(this) }.isSuccess
    /**
     * The input is lowercased before matching, so uppercase hex also passes, but exactly 64 hex
     * characters are required.
     */
    private fun String.sha(): Boolean = lowercase(Locale.ROOT).matches(Regex("[0-9a-f]{64}"))
}

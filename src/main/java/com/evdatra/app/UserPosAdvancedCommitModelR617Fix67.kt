/*
 * Turns a hash-sealed legacy journal shadow for an offline POS order into a canonical, hash-sealed
 * order model, and can later re-check such a model on its own. projectVerifiedShadow first has
 * buildModel verify the shadow's contract, state and seal. buildModelFromSource then checks the
 * embedded source record and payload hashes, splits the payload into canonical sections and
 * per-line groups, and records section hashes and feature counts in a parity manifest. validate
 * recomputes every hash and rebuilds the model from its embedded source copy, so an edit anywhere
 * in the stored JSON fails a check. All hashing goes through
 * UserCanonicalPreprocessorR617Fix25.canonicalJson, so building and validating must keep using the
 * same canonical form.
 */
package com.evdatra.app

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * R617-FIX67: canonical local projection for advanced POS orders.
 *
 * Derives a parity-checked canonical model from a verified FIX66 legacy journal
 * shadow. The projection keeps every authority flag false.
 */
object UserPosAdvancedCommitModelR617Fix67 {
    /**
     * CONTRACT, STAGE and SCHEMA_VERSION are written into every model and checked together in
     * validate, so changing any one of them makes every previously stored model fail
     * FIX67_MODEL_CONTRACT_INVALID.
     */
    const val CONTRACT = "yoren.app.local.pos_advanced_commit_model.fix67.v1"
    const val STAGE = "R617-FIX67"
    const val RELEASE = "YOREN_APP_POS_ADVANCED_COMMIT_MODEL_R617_FIX67"
    const val SCHEMA_VERSION = 67

    /**
     * Flat summary returned by projectVerifiedShadow. modelJson holds the full model, including
     * model_sha256, in the form that validate accepts back.
     */
    data class Projection(
        val offlineOrderUuid: String,
        val deviceSequence: Long,
        val storeId: Long,
        val salePointId: Long,
        val sourceRecordSha256: String,
        val sourceShadowSha256: String,
        val sourcePayloadSha256: String,
        val featureManifestSha256: String,
        val modelSha256: String,
        val modelJson: String
    )

    /**
     * The steps run in a fixed order: the model is hashed while it has no model_sha256 key, then
     * the hash is added, then validate removes the key again to recompute it. Each failed check
     * throws IllegalStateException, so callers only receive a Projection for a model that passed
     * validate.
     */
    fun projectVerifiedShadow(shadow: JSONObject): Projection {
        val model = buildModel(shadow)
        val canonical = UserCanonicalPreprocessorR617Fix25.canonicalJson(model)
        model.put("model_sha256", sha256(canonical.toByteArray(Charsets.UTF_8)))
        validate(model)
        val source = model.getJSONObject("source_lineage")
        return Projection(
            offlineOrderUuid = model.getString("offline_order_uuid"),
            deviceSequence = model.getLong("device_sequence"),
            storeId = model.getLong("store_id"),
            salePointId = model.getLong("sale_point_id"),
            sourceRecordSha256 = source.getString("source_record_sha256"),
            sourceShadowSha256 = source.getString("source_shadow_sha256"),
            sourcePayloadSha256 = source.getString("source_payload_sha256"),
            featureManifestSha256 = model.getString("feature_manifest_sha256"),
            modelSha256 = model.getString("model_sha256"),
            modelJson = model.toString()
        )
    }

    /**
     * Throws IllegalStateException carrying a code at the first failed check and returns normally
     * only when all pass. The order is contract, state, authority flags, the model's own hash,
     * extension presence, record and payload parity against source_lineage, the payload copy, a
     * full rebuild comparison, the manifest hash, and finally the lossless flags.
     */
    fun validate(model: JSONObject) {
        check(
            model.optString("contract") == CONTRACT &&
                model.optString("stage") == STAGE &&
                model.optInt("schema_version") == SCHEMA_VERSION
        ) { "FIX67_MODEL_CONTRACT_INVALID" }
        check(model.optString("projection_state") == "PARITY_VERIFIED_NO_AUTHORITY") {
            "FIX67_MODEL_STATE_INVALID"
        }
        listOf(
            "runtime_business_authority",
            "runtime_cutover_enabled",
            "local_authority_merge_complete",
            "production_dispatch_eligible",
            "outbound_queue_created",
            "import_envelope_created",
            "runtime_order_created",
            "durable_history_mutated",
            "source_shadow_mutated",
            "device_archive_runtime_authority"
        ).forEach {
            // optBoolean(it, true) treats a missing flag as true, so an absent flag fails the same
            // way as a true one; only a stored false passes.
            check(!model.optBoolean(it, true)) { "FIX67_MODEL_AUTHORITY_INVALID" }
        }
        // Lowercasing lets an uppercase hex digest pass the regex, and it is then compared with
        // sha256's lowercase output.
        val storedHash = model.optString("model_sha256").lowercase()
        // The copy is made through toString so removing the key leaves the caller's model
        // untouched.
        val withoutHash = JSONObject(model.toString()).apply { remove("model_sha256") }
        check(
            storedHash.matches(Regex("[0-9a-f]{64}")) &&
                sha256(
                    UserCanonicalPreprocessorR617Fix25.canonicalJson(withoutHash).toByteArray(Charsets.UTF_8)
                ) == storedHash
        ) {
            "FIX67_MODEL_HASH_MISMATCH"
        }
        val extension = model.optJSONObject("lossless_source_extension")
            ?: throw IllegalStateException("FIX67_LOSSLESS_EXTENSION_REQUIRED")
        val sourceRecord = extension.optJSONObject("source_record")
            ?: throw IllegalStateException("FIX67_SOURCE_RECORD_REQUIRED")
        val sourcePayload = extension.optJSONObject("source_payload")
            ?: throw IllegalStateException("FIX67_SOURCE_PAYLOAD_REQUIRED")
        val lineage = model.getJSONObject("source_lineage")
        // The record hash covers the record without its own source_record_sha256 field, the same
        // rule buildModelFromSource applies.
        val sourceWithoutHash = JSONObject(sourceRecord.toString()).apply {
            remove("source_record_sha256")
        }
        check(
            sha256(
                UserCanonicalPreprocessorR617Fix25.canonicalJson(sourceWithoutHash)
                    .toByteArray(Charsets.UTF_8)
            ) == lineage.optString("source_record_sha256")
        ) { "FIX67_SOURCE_RECORD_PARITY_FAILED" }
        check(
            sha256(
                UserCanonicalPreprocessorR617Fix25.canonicalJson(sourcePayload)
                    .toByteArray(Charsets.UTF_8)
            ) == lineage.optString("source_payload_sha256")
        ) { "FIX67_SOURCE_PAYLOAD_PARITY_FAILED" }
        val envelope = sourceRecord.optJSONObject("order_envelope")
            ?: throw IllegalStateException("FIX67_SOURCE_ENVELOPE_PAYLOAD_REQUIRED")
        val envelopePayload = envelope.optJSONObject("payload")
            ?: throw IllegalStateException("FIX67_SOURCE_ENVELOPE_PAYLOAD_REQUIRED")
        // The separately stored source_payload must equal, in canonical form, the payload still
        // nested in the record's order_envelope.
        check(
            UserCanonicalPreprocessorR617Fix25.canonicalJson(envelopePayload) ==
                UserCanonicalPreprocessorR617Fix25.canonicalJson(sourcePayload)
        ) { "FIX67_LOSSLESS_PAYLOAD_COPY_FAILED" }
        // Rebuilding from the embedded record with the lineage shadow hash must reproduce the
        // stored model exactly, minus model_sha256. This catches edits to derived sections, counts
        // or flags that the hash checks alone would miss. The model holds no copy of the shadow,
        // so for the shadow hash only its format can be checked here.
        val recomputedModel = buildModelFromSource(
            sourceRecord,
            lineage.optString("source_shadow_sha256")
        )
        check(
            UserCanonicalPreprocessorR617Fix25.canonicalJson(recomputedModel) ==
                UserCanonicalPreprocessorR617Fix25.canonicalJson(withoutHash)
        ) { "FIX67_CANONICAL_PROJECTION_PARITY_FAILED" }
        // feature_manifest_sha256 is the hash of the canonical parity_manifest as it was built, so
        // any edit to the manifest fails here.
        val parity = model.optJSONObject("parity_manifest")
            ?: throw IllegalStateException("FIX67_PARITY_MANIFEST_REQUIRED")
        check(
            sha256(
                UserCanonicalPreprocessorR617Fix25.canonicalJson(parity)
                    .toByteArray(Charsets.UTF_8)
            ) == model.optString("feature_manifest_sha256")
        ) { "FIX67_FEATURE_MANIFEST_HASH_MISMATCH" }
        check(
            parity.optBoolean("full_source_record_preserved") &&
                parity.optBoolean("full_source_payload_preserved") &&
                parity.optBoolean("unknown_fields_preserved")
        ) { "FIX67_LOSSLESS_PROOF_INVALID" }
    }

    /**
     * Accepts only a shadow whose contract, stage, schema_version and migration_state match
     * exactly. shadow_envelope_sha256 must equal the SHA-256 of the canonical shadow with that key
     * removed, and that verified hash becomes source_shadow_sha256 in the lineage.
     */
    private fun buildModel(shadow: JSONObject): JSONObject {
        check(
            shadow.optString("contract") == "yoren.app.local.pos_legacy_journal_shadow.fix66.v1" &&
                shadow.optString("stage") == "R617-FIX66" &&
                shadow.optInt("schema_version") == 66
        ) { "FIX67_FIX66_SHADOW_REQUIRED" }
        check(shadow.optString("migration_state") == "SHADOW_VERIFIED_NO_AUTHORITY") {
            "FIX67_FIX66_SHADOW_STATE_INVALID"
        }
        val shadowHash = shadow.optString("shadow_envelope_sha256").lowercase()
        val withoutHash = JSONObject(shadow.toString()).apply { remove("shadow_envelope_sha256") }
        check(
            shadowHash.matches(Regex("[0-9a-f]{64}")) &&
                sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(withoutHash).toByteArray(Charsets.UTF_8)) == shadowHash
        ) { "FIX67_FIX66_SHADOW_HASH_MISMATCH" }
        val source = shadow.optJSONObject("source_record")
            ?: throw IllegalStateException("FIX67_FIX66_SOURCE_REQUIRED")
        return buildModelFromSource(source, shadowHash)
    }

    /**
     * Shared by buildModel and validate, so the same record and shadow hash must always yield
     * identical JSON. It reads no clock or random input, which keeps the rebuild in validate
     * deterministic.
     */
    private fun buildModelFromSource(source: JSONObject, sourceShadowHash: String): JSONObject {
        check(sourceShadowHash.matches(Regex("[0-9a-f]{64}"))) {
            "FIX67_SOURCE_SHADOW_HASH_INVALID"
        }
        // The record is copied through a toString round trip, so the copy stored under
        // lossless_source_extension is detached from the caller's object.
        val sourceRecord = JSONObject(source.toString())
        val sourceRecordHash = sourceRecord.optString("source_record_sha256").lowercase()
        val sourceWithoutHash = JSONObject(sourceRecord.toString()).apply {
            remove("source_record_sha256")
        }
        check(
            sourceRecordHash.matches(Regex("[0-9a-f]{64}")) &&
                sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(sourceWithoutHash).toByteArray(Charsets.UTF_8)) == sourceRecordHash
        ) { "FIX67_SOURCE_RECORD_HASH_MISMATCH" }
        val envelope = sourceRecord.optJSONObject("order_envelope")
            ?: throw IllegalStateException("FIX67_SOURCE_PAYLOAD_REQUIRED")
        val payload = envelope.optJSONObject("payload")
            ?: throw IllegalStateException("FIX67_SOURCE_PAYLOAD_REQUIRED")
        // payload_hash covers the canonical payload exactly as stored, unlike
        // source_record_sha256, which excludes its own key.
        val payloadHash = sourceRecord.optString("payload_hash").lowercase()
        check(
            payloadHash.matches(Regex("[0-9a-f]{64}")) &&
                sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(payload).toByteArray(Charsets.UTF_8)) == payloadHash
        ) { "FIX67_SOURCE_PAYLOAD_HASH_MISMATCH" }

        // The UUID is lowercased for the model, and the payload comparison ignores case, so a
        // payload value in upper case still matches a lower-case record value.
        val orderUuid = sourceRecord.optString("offline_order_uuid").lowercase()
        // optLong returns 0 for a missing key, so a record and payload that both lack
        // device_sequence compare equal at 0 and pass.
        val sequence = sourceRecord.optLong("device_sequence")
        val storeId = sourceRecord.optLong("store_id")
        val salePointId = sourceRecord.optLong("sale_point_id")
        check(
            payload.optString("offline_order_uuid").equals(orderUuid, ignoreCase = true) &&
                payload.optLong("device_sequence") == sequence
        ) { "FIX67_SOURCE_IDENTITY_MISMATCH" }
        // user_id must be positive, but store_id and sale_point_id only have to match; when both
        // sides lack them, both read as 0 and pass.
        check(
            payload.optLong("store_id") == storeId &&
                payload.optLong("sale_point_id") == salePointId &&
                payload.optLong("user_id") > 0L
        ) { "FIX67_SOURCE_SCOPE_MISMATCH" }
        // A missing server_import_allowed defaults to true and fails, so the payload must
        // explicitly carry false.
        check(!payload.optBoolean("server_import_allowed", true)) { "FIX67_SOURCE_IMPORT_FLAG_UNSAFE" }

        // A missing items array gives zero lines and zero counts rather than an error, but any
        // element that is not an object throws FIX67_SOURCE_LINE_INVALID.
        val sourceItems = payload.optJSONArray("items") ?: JSONArray()
        var variantLines = 0
        var selectedOptions = 0
        var addons = 0
        var customValues = 0
        var lineNotes = 0
        val canonicalLines = JSONArray().apply {
            for (index in 0 until sourceItems.length()) {
                val line = sourceItems.optJSONObject(index)
                    ?: throw IllegalStateException("FIX67_SOURCE_LINE_INVALID")
                val options = line.optJSONArray("selected_options") ?: JSONArray()
                val custom = line.optJSONArray("custom_values") ?: JSONArray()
                val lineAddons = line.optJSONArray("addons") ?: JSONArray()
                // A line counts as a variant line only when variant_id is present, non-null and
                // positive, so a variant_id of 0 is not counted. The other counters add up array
                // lengths: two lines with 2 and 1 selected options give selected_option_count 3.
                if (!line.isNull("variant_id") && line.optLong("variant_id") > 0L) variantLines += 1
                selectedOptions += options.length()
                customValues += custom.length()
                addons += lineAddons.length()
                // A missing note reads as empty and a whitespace-only note is blank, so neither is
                // counted, though line_note still copies whatever value is stored.
                if (line.optString("note").isNotBlank()) lineNotes += 1
                // Each canonical line keeps source_index to preserve item order, groups selected
                // keys into four sections through pick, and hashes the whole source line. A full
                // copy goes into source_line_extension, so keys that no group lists are not lost.
                put(
                    JSONObject()
                        .put("source_index", index)
                        .put("identity", pick(line, listOf(
                            "line_uuid", "product_id", "product_name_snapshot", "quantity", "configuration_mode"
                        )))
                        .put("variant", pick(line, listOf(
                            "variant_id", "variant_label", "variant_attributes", "variant_stock_tracked",
                            "variant_allow_backorder", "snapshot_variant_stock_qty"
                        )))
                        .put("options_addons_custom", pick(line, listOf(
                            "selected_options", "addons", "custom_values", "tier"
                        )))
                        .put("pricing_inventory", pick(line, listOf(
                            "unit_price", "base_unit_price", "option_total", "final_unit_price", "line_total",
                            "stock_tracked", "snapshot_available_qty", "price_proof"
                        )))
                        .put("line_note", if (line.has("note")) line.opt("note") else JSONObject.NULL)
                        .put("source_line_sha256", sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(line).toByteArray(Charsets.UTF_8)))
                        .put("source_line_extension", JSONObject(line.toString()))
                )
            }
        }

        // Sections copy only keys present in the payload, and absent keys are left out rather than
        // nulled.
        fun section(keys: List<String>): JSONObject = pick(payload, keys)

        // Sections overlap: discount_total and shipping_fee appear in both discountVoucherShipping
        // and totalsPayment.
        val identity = section(listOf(
            "type", "contract", "schema_version", "stage", "offline_order_uuid", "device_sequence",
            "lease_id", "snapshot_id", "snapshot_version", "device_id", "installation_id",
            "device_public_key_fingerprint", "store_id", "sale_point_id", "user_id",
            "created_elapsed_ms", "created_estimated_server_epoch", "offline_deadline_epoch",
            "remaining_seconds_at_create", "clock_guard_state", "wall_time_observed_ms"
        ))
        val customerTableNote = section(listOf(
            "table_id", "table_name_snapshot", "table_base_version", "table_base_cart_hash",
            "table_conflict_policy", "store_customer_id", "customer_type_snapshot", "customer_name_snapshot",
            "customer_phone_snapshot", "customer_updated_at_snapshot", "customer_binding_intent", "order_note",
            "local_draft_policy_stage", "customer_data_present", "customer_data_storage"
        ))
        val discountVoucherShipping = section(listOf(
            "manual_discount", "discount_total", "voucher_code", "voucher_offline_policy", "voucher_intent_code",
            "voucher_intent_state", "fulfillment_intent", "shipping_address_snapshot", "shipping_intent_state",
            "shipping_fee", "commercial_intent_stage", "commercial_intent_server_revalidation_required",
            "shipping_data_present", "shipping_data_storage"
        ))
        val totalsPayment = section(listOf(
            "subtotal", "discount_total", "shipping_fee", "total_price", "payment_status", "payment_method",
            "amount_paid", "local_status", "server_order_id", "server_import_allowed",
            "payment_offline_allowed", "operational_required_a17", "inventory_mode", "variant_stock_policy",
            "advanced_product_parity", "driver_data_present"
        ))
        // These fields are taken from the source record, not from the payload.
        val trustedAck = pick(sourceRecord, listOf(
            "status", "server_ack_trusted", "server_order_id", "server_order_code",
            "server_receipt_id", "server_receipt_envelope"
        ))

        // Presence flags follow fixed rules: shipping_intent_present requires fulfillment_intent
        // to be exactly "delivery", table_present requires a positive table_id, and
        // voucher_intent_present requires a non-blank voucher code.
        val featureCounts = JSONObject()
            .put("line_count", sourceItems.length())
            .put("variant_line_count", variantLines)
            .put("selected_option_count", selectedOptions)
            .put("addon_count", addons)
            .put("custom_value_count", customValues)
            .put("line_note_count", lineNotes)
            .put("manual_discount_present", payload.optJSONObject("manual_discount") != null)
            .put("voucher_intent_present", payload.optString("voucher_intent_code").isNotBlank())
            .put("shipping_intent_present", payload.optString("fulfillment_intent") == "delivery")
            .put("customer_present", payload.optBoolean("customer_data_present"))
            .put("table_present", payload.optLong("table_id") > 0L)
            .put("trusted_ack_present", sourceRecord.optBoolean("server_ack_trusted"))
        // The preserved flags are constant true. validate's lossless check can fail only if the
        // manifest was altered, which the manifest hash and the rebuild comparison already detect.
        val parity = JSONObject()
            .put("source_record_sha256", sourceRecordHash)
            .put("source_shadow_sha256", sourceShadowHash)
            .put("source_payload_sha256", payloadHash)
            .put("source_items_sha256", sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(sourceItems).toByteArray(Charsets.UTF_8)))
            .put("canonical_lines_sha256", sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(canonicalLines).toByteArray(Charsets.UTF_8)))
            .put("identity_sha256", sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(identity).toByteArray(Charsets.UTF_8)))
            .put("customer_table_notes_sha256", sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(customerTableNote).toByteArray(Charsets.UTF_8)))
            .put("discount_voucher_shipping_sha256", sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(discountVoucherShipping).toByteArray(Charsets.UTF_8)))
            .put("totals_payment_inventory_sha256", sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(totalsPayment).toByteArray(Charsets.UTF_8)))
            .put("trusted_ack_sha256", sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(trustedAck).toByteArray(Charsets.UTF_8)))
            .put("feature_counts", featureCounts)
            .put("full_source_record_preserved", true)
            .put("full_source_payload_preserved", true)
            .put("unknown_fields_preserved", true)
            .put("source_order_preserved", true)
            .put("source_shadow_preserved", true)

        // The returned model has no model_sha256; projectVerifiedShadow adds it. validate compares
        // stored models against this exact output, so adding, renaming or reordering a value here
        // makes earlier stored models fail FIX67_CANONICAL_PROJECTION_PARITY_FAILED.
        return JSONObject()
            .put("contract", CONTRACT)
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("user_id", payload.optLong("user_id"))
            .put("installation_id", payload.optString("installation_id"))
            .put("offline_order_uuid", orderUuid)
            .put("device_sequence", sequence)
            .put("store_id", storeId)
            .put("sale_point_id", salePointId)
            .put("source_lineage", JSONObject()
                .put("source_stage", "R617-FIX66")
                .put("source_table", "pos_legacy_journal_shadow_fix66")
                .put("source_record_sha256", sourceRecordHash)
                .put("source_shadow_sha256", sourceShadowHash)
                .put("source_payload_sha256", payloadHash))
            .put("canonical_advanced", JSONObject()
                .put("identity", identity)
                .put("lines", canonicalLines)
                .put("customer_table_notes", customerTableNote)
                .put("discount_voucher_shipping", discountVoucherShipping)
                .put("totals_payment_inventory", totalsPayment)
                .put("trusted_ack_evidence", trustedAck))
            .put("parity_manifest", parity)
            .put("feature_manifest_sha256", sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(parity).toByteArray(Charsets.UTF_8)))
            .put("lossless_source_extension", JSONObject()
                .put("source_record", sourceRecord)
                .put("source_payload", JSONObject(payload.toString())))
            .put("projection_state", "PARITY_VERIFIED_NO_AUTHORITY")
            .put("runtime_business_authority", false)
            .put("runtime_cutover_enabled", false)
            .put("local_authority_merge_complete", false)
            .put("production_dispatch_eligible", false)
            .put("outbound_queue_created", false)
            .put("import_envelope_created", false)
            .put("runtime_order_created", false)
            .put("durable_history_mutated", false)
            .put("source_shadow_mutated", false)
            .put("device_archive_runtime_authority", false)
    }

    /**
     * Copies only the listed keys that exist in the source. A key present with a null value stays
     * JSONObject.NULL, so a section still tells null apart from absent.
     */
    private fun pick(source: JSONObject, keys: List<String>): JSONObject = JSONObject().apply {
        for (key in keys) if (source.has(key)) put(key, if (source.isNull(key)) JSONObject.NULL else deepCopy(source.opt(key)))
    }

    /**
     * Objects and arrays are deep-copied through a toString round trip so that sections share no
     * instances with the payload, while scalars are returned as they are.
     */
    private fun deepCopy(value: Any?): Any = when (value) {
        is JSONObject -> JSONObject(value.toString())
        is JSONArray -> JSONArray(value.toString())
        null -> JSONObject.NULL
        else -> value
    }

    /**
     * Java's formatter renders a negative Byte under %02x as its unsigned value, for example -1 as
     * ff. The result is therefore always 64 lowercase hex characters, which fits the regex checks
     * above.
     */
    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return buildString { digest.forEach { append("%02x".format(it)) } }
    }
}

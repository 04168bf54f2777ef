/*
 * Decides whether offline point-of-sale imports may run under the multi-device policy by checking
 * a stored operational profile against the local device key descriptor and the local order
 * journal. safetyGate is the main entry point. It loads the profile and matches its installation
 * id and key fingerprint, at the top level and inside the binding, to the descriptor. It then
 * recomputes the binding and policy SHA-256 digests through canonicalJson, runs
 * localIdentityIntegrity and finally calls authorized. Each failed check throws a code that
 * becomes an ok=false result. The object holds no mutable state, so every call re-reads the
 * profile, descriptor and journal.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Multi-device hardening gate for offline POS imports.
 *
 * Checks the operational profile's A23 policy and signed device binding against the local device key,
 * verifies the binding and policy digests, and checks that the local order journal has valid, unique
 * order UUIDs and device sequences.
 */
object PosOfflineMultiDeviceHardeningR617A23 {
  /**
   * Reported as release in every safetyGate result, on both success and failure.
   */
  const val RELEASE = "YOREN_POS_OFFLINE_MULTI_DEVICE_PRODUCTION_IMPORT_HARDENING_R617_A23"
  const val SCHEMA_VERSION = 23

  /**
   * Returns false when the profile, policy or binding object is missing. Hash fields are checked
   * only for length here, not for hex digits or digest match, because safetyGate does those checks
   * before calling this.
   */
  fun authorized(context: Context): Boolean {
    val app = context.applicationContext
    val profile = PosOfflineOperationalProfileStoreR617A17.payload(app) ?: return false
    val capabilities = profile.optJSONObject("capabilities") ?: return false
    val policy = profile.optJSONObject("multi_device_a23") ?: return false
    val binding = policy.optJSONObject("binding") ?: return false
    // Missing booleans count as false, but kill_switch_enabled defaults to true. A policy that
    // omits the kill switch therefore disarms the gate, just as an explicit true would.
    return capabilities.optBoolean("multi_device_hardening_a23_installed", false) &&
      capabilities.optBoolean("multi_device_hardening_a23_enabled", false) &&
      capabilities.optBoolean("import_transaction_hardening_a23_enabled", false) &&
      capabilities.optBoolean("server_import_a23_enabled", false) &&
      policy.optBoolean("installed", false) &&
      policy.optBoolean("hardening_enabled", false) &&
      policy.optBoolean("import_transaction_lock_enabled", false) &&
      !policy.optBoolean("kill_switch_enabled", true) &&
      policy.optBoolean("device_status_recheck_required", false) &&
      policy.optBoolean("device_key_fingerprint_recheck_required", false) &&
      policy.optBoolean("sequence_monotonic_required", false) &&
      policy.optBoolean("uuid_store_unique_required", false) &&
      policy.optBoolean("duplicate_payment_guard_required", false) &&
      policy.optBoolean("snapshot_freshness_required", false) &&
      policy.optBoolean("same_table_concurrency_lock_required", false) &&
      policy.optString("policy_hash").length == 64 &&
      binding.optString("device_status_at_issue") == "active" &&
      binding.optBoolean("production_member_active_at_issue", false) &&
      binding.optLong("production_member_id_at_issue", 0L) > 0L &&
      binding.optString("production_enrollment_id_at_issue").isNotBlank() &&
      binding.optString("binding_hash").length == 64
  }

  /**
   * Checks run in a fixed order and the first failure's code is the one reported. authorized runs
   * last, so a disarmed flag is reported only after bindings, digests and the journal all pass.
   */
  fun safetyGate(context: Context): JSONObject {
    return runCatching {
      val app = context.applicationContext
      val profile = PosOfflineOperationalProfileStoreR617A17.payload(app)
        ?: error("A23_PROFILE_MISSING")
      val policy = profile.optJSONObject("multi_device_a23") ?: error("A23_POLICY_MISSING")
      // An exception from the descriptor lookup is caught by runCatching and reported as a failure
      // code rather than thrown to the caller.
      val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(app)
      val binding = policy.optJSONObject("binding") ?: error("A23_PROFILE_BINDING_MISSING")
      // Installation ids must match exactly, while key fingerprints are compared
      // case-insensitively.
      if (profile.optString("installation_id") != descriptor.installationId) error("A23_INSTALLATION_BINDING_MISMATCH")
      if (!profile.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, true)) error("A23_DEVICE_KEY_BINDING_MISMATCH")
      // The signed binding is checked separately from the profile's top-level fields, so both
      // copies must name this installation and key.
      if (binding.optString("installation_id") != descriptor.installationId) error("A23_SIGNED_BINDING_INSTALLATION_MISMATCH")
      if (!binding.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, true)) error("A23_SIGNED_BINDING_KEY_MISMATCH")
      if (binding.optString("device_status_at_issue") != "active") error("A23_DEVICE_NOT_ACTIVE_AT_PROFILE_ISSUE")
      if (!binding.optBoolean("production_member_active_at_issue", false) || binding.optLong("production_member_id_at_issue", 0L) <= 0L || binding.optString("production_enrollment_id_at_issue").isBlank()) error("A23_PRODUCTION_MEMBER_NOT_ACTIVE_AT_PROFILE_ISSUE")
      // The stored binding_hash may use uppercase hex, because the comparison ignores case.
      val expectedBindingHash = bindingHash(binding)
      if (!binding.optString("binding_hash").equals(expectedBindingHash, true)) error("A23_PROFILE_BINDING_HASH_INVALID")
      // The hash is lowercased before the hex check, so "ABCD…" with 64 characters passes and is
      // compared against policyDigest's lowercase output.
      val policyHash = policy.optString("policy_hash").lowercase(Locale.ROOT)
      if (policyHash.length != 64 || policyHash.any { it !in "0123456789abcdef" }) error("A23_POLICY_HASH_INVALID")
      if (policyHash != policyDigest(policy)) error("A23_POLICY_DIGEST_MISMATCH")
      val identity = localIdentityIntegrity(app)
      // The journal's own failure code, such as A23_LOCAL_UUID_DUPLICATE, is passed through
      // unchanged.
      if (!identity.optBoolean("ok", false)) error(identity.optString("code", "A23_LOCAL_IDENTITY_INTEGRITY_FAILED"))
      if (!authorized(app)) error("A23_HARDENING_DISARMED")
      // transaction_recheck_required is true in both the success and failure objects.
      JSONObject()
        .put("ok", true)
        .put("code", "A23_MULTI_DEVICE_HARDENING_READY")
        .put("release", RELEASE)
        .put("schema_version", SCHEMA_VERSION)
        .put("installation_id", descriptor.installationId)
        .put("device_public_key_fingerprint", descriptor.publicKeyFingerprint.lowercase(Locale.ROOT))
        .put("policy_hash", policyHash)
        .put("binding_hash", binding.optString("binding_hash").lowercase(Locale.ROOT))
        .put("production_member_id", binding.optLong("production_member_id_at_issue"))
        .put("production_enrollment_id", binding.optString("production_enrollment_id_at_issue"))
        .put("journal_identity", identity)
        .put("transaction_recheck_required", true)
    }.getOrElse {
      // For codes from error() the message is the code itself. For any other exception the message
      // is sanitized, and the class name is used when the message is null.
      JSONObject()
        .put("ok", false)
        .put("code", sanitize(it.message ?: it.javaClass.simpleName))
        .put("release", RELEASE)
        .put("schema_version", SCHEMA_VERSION)
        .put("transaction_recheck_required", true)
    }
  }

  /**
   * Performs no validation. A missing policy or binding yields empty hash strings and member id 0,
   * and descriptor exceptions are not caught here.
   */
  fun tenderClaims(context: Context, base: JSONObject, profile: JSONObject): JSONObject {
    val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context.applicationContext)
    val policy = profile.optJSONObject("multi_device_a23") ?: JSONObject()
    val binding = policy.optJSONObject("binding") ?: JSONObject()
    // A missing snapshot_version is recorded as 0.
    val snapshotVersion = base.optLong("snapshot_version", 0L)
    return JSONObject()
      .put("multi_device_hardening_required_a23", true)
      .put("installation_id_at_create", descriptor.installationId)
      .put("device_public_key_fingerprint_at_create", descriptor.publicKeyFingerprint.lowercase(Locale.ROOT))
      .put("snapshot_version_at_create", snapshotVersion)
      .put("multi_device_policy_hash_a23", policy.optString("policy_hash").lowercase(Locale.ROOT))
      .put("multi_device_binding_hash_a23", binding.optString("binding_hash").lowercase(Locale.ROOT))
      .put("production_member_id_at_create", binding.optLong("production_member_id_at_issue", 0L))
      .put("production_enrollment_id_at_create", binding.optString("production_enrollment_id_at_issue"))
      .put("sequence_monotonic_required_a23", true)
      .put("uuid_store_unique_required_a23", true)
      .put("duplicate_payment_guard_required_a23", true)
      .put("same_table_concurrency_lock_required_a23", true)
  }

  /**
   * Checks only the rows returned by list with 500 passed as the limit argument. The first bad row
   * stops the scan and becomes the failure code.
   */
  fun localIdentityIntegrity(context: Context): JSONObject {
    return runCatching {
      val audit = PosOfflineOrderJournalR617A5.list(context.applicationContext, 500)
      val uuids = HashSet<String>()
      val sequences = HashSet<Long>()
      var maxSequence = 0L
      for (index in 0 until audit.length()) {
        val item = audit.optJSONObject(index) ?: error("A23_JOURNAL_ROW_INVALID")
        // Lowercasing before parsing and de-duplication makes two ids that differ only in case
        // count as duplicates. A missing uuid becomes "", which fails to parse.
        val uuid = item.optString("offline_order_uuid").lowercase(Locale.ROOT)
        // A missing or non-numeric sequence reads as 0 and is rejected below.
        val sequence = item.optLong("device_sequence")
        if (runCatching { UUID.fromString(uuid) }.isFailure) error("A23_LOCAL_UUID_INVALID")
        if (sequence <= 0L) error("A23_LOCAL_SEQUENCE_INVALID")
        if (!uuids.add(uuid)) error("A23_LOCAL_UUID_DUPLICATE")
        if (!sequences.add(sequence)) error("A23_LOCAL_SEQUENCE_DUPLICATE")
        // Only uniqueness is enforced, not order, so sequences 3, 1, 2 pass with max_sequence 3.
        maxSequence = maxOf(maxSequence, sequence)
      }
      // An empty journal passes with order_count 0 and max_sequence 0.
      JSONObject()
        .put("ok", true)
        .put("code", "A23_LOCAL_IDENTITY_OK")
        .put("order_count", audit.length())
        .put("max_sequence", maxSequence)
        .put("uuid_unique", true)
        .put("sequence_unique", true)
    }.getOrElse {
      JSONObject()
        .put("ok", false)
        .put("code", sanitize(it.message ?: it.javaClass.simpleName))
    }
  }

  /**
   * Only these seven fields feed the digest, so other binding keys, including binding_hash itself,
   * do not change it. The fingerprint is lowercased first, so its case does not affect the hash.
   */
  fun bindingHash(binding: JSONObject): String {
    val stable = JSONObject()
      .put("installation_id", binding.optString("installation_id"))
      .put("device_id", binding.optLong("device_id"))
      .put("device_public_key_fingerprint", binding.optString("device_public_key_fingerprint").lowercase(Locale.ROOT))
      .put("device_status_at_issue", binding.optString("device_status_at_issue"))
      .put("production_member_active_at_issue", binding.optBoolean("production_member_active_at_issue", false))
      .put("production_member_id_at_issue", binding.optLong("production_member_id_at_issue", 0L))
      .put("production_enrollment_id_at_issue", binding.optString("production_enrollment_id_at_issue"))
    // Each digest byte is formatted as two lowercase hex digits, giving the 64-character string
    // that authorized and safetyGate expect.
    return MessageDigest.getInstance("SHA-256")
      .digest(canonicalJson(stable).toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
  }

  /**
   * A missing key hashes the same as its default written explicitly. For example, omitting
   * kill_switch_enabled gives the same digest as setting it to true. policy_hash and binding are
   * not included, so the hash can be stored inside the policy it covers.
   */
  fun policyDigest(policy: JSONObject): String {
    val stable = JSONObject()
      .put("installed", policy.optBoolean("installed", false))
      .put("hardening_enabled", policy.optBoolean("hardening_enabled", false))
      .put("import_transaction_lock_enabled", policy.optBoolean("import_transaction_lock_enabled", false))
      .put("kill_switch_enabled", policy.optBoolean("kill_switch_enabled", true))
      .put("device_status_recheck_required", policy.optBoolean("device_status_recheck_required", false))
      .put("device_key_fingerprint_recheck_required", policy.optBoolean("device_key_fingerprint_recheck_required", false))
      .put("production_member_lock_required", policy.optBoolean("production_member_lock_required", false))
      .put("installation_uniqueness_required", policy.optBoolean("installation_uniqueness_required", false))
      .put("sequence_monotonic_required", policy.optBoolean("sequence_monotonic_required", false))
      .put("uuid_store_unique_required", policy.optBoolean("uuid_store_unique_required", false))
      .put("duplicate_payment_guard_required", policy.optBoolean("duplicate_payment_guard_required", false))
      .put("snapshot_freshness_required", policy.optBoolean("snapshot_freshness_required", false))
      .put("same_table_concurrency_lock_required", policy.optBoolean("same_table_concurrency_lock_required", false))
      .put("max_snapshot_age_seconds", policy.optInt("max_snapshot_age_seconds", 0))
      .put("sequence_regression_tolerance", policy.optInt("sequence_regression_tolerance", -1))
      .put("clone_auto_recover_enabled", policy.optBoolean("clone_auto_recover_enabled", true))
      .put("replay_auto_accept_enabled", policy.optBoolean("replay_auto_accept_enabled", true))
      .put("duplicate_payment_auto_accept_enabled", policy.optBoolean("duplicate_payment_auto_accept_enabled", true))
    // Uses the same SHA-256 and hex steps as bindingHash, applied to the canonical policy fields.
    return MessageDigest.getInstance("SHA-256")
      .digest(canonicalJson(stable).toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
  }

  // Deterministic JSON serialization with object keys sorted, used as hash input.
  private fun canonicalJson(value: Any?): String = when (value) {
    // Output has no whitespace and numbers use toString, so {"b":1,"a":true} serializes as
    // {"a":true,"b":1} regardless of insertion order.
    null, JSONObject.NULL -> "null"
    is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key -> JSONObject.quote(key) + ":" + canonicalJson(value.opt(key)) }
    is org.json.JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { index -> canonicalJson(value.opt(index)) }
    is String -> JSONObject.quote(value)
    is Boolean -> if (value) "true" else "false"
    is Number -> value.toString()
    else -> JSONObject.quote(value.toString())
  }

  /**
   * Uppercases the value, replaces every character outside A–Z, 0–9 and underscore with an
   * underscore, then keeps 96 characters at most. For example, "bad key-1" becomes "BAD_KEY_1".
   */
  private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(96)
}

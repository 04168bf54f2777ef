/*
 * Makes the JVM look enough like an enrolled device for the offline POS code. A Provider named
 * "AndroidKeyStore" routes KeyStore access, EC key pairs and AES keys into one shared in-memory
 * map, and setUpDevice installs it and gives the package a fixed signing certificate. The rest
 * plays the POS server: one lazily made RSA key signs JSON payloads with SHA256withRSA. The lease,
 * snapshot and profile builders copy ids from one another, so a snapshot matches its lease and a
 * profile matches both. Response builders sign payload.toString() at call time, so any edit to a
 * payload before that call is part of the signed text.
 */
package com.evdatra.app

import android.content.Context
import android.content.pm.Signature as PackageSignature
import android.content.pm.SigningInfo
import android.security.keystore.KeyGenParameterSpec
import android.util.Base64
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Test helpers for the offline POS tests: an "AndroidKeyStore" provider for the JVM (Robolectric
 * has no Keystore; keys live in memory for one test), the app's signing certificate, and a server
 * RSA key that signs leases and snapshots the way the POS server does.
 */
object PosOfflineTestKit {
    /** In-memory entries of the test Keystore: alias to (key, public key or null). */
    val entries = ConcurrentHashMap<String, Pair<Key, PublicKey?>>()

    /**
     * Every lookup reads the shared entries map. Any present alias counts as a key entry, and the
     * certificate is built on demand from the stored public key, so AES entries (with a null
     * public key) have no certificate or chain. The creation date is the time of the call. Store
     * and load do nothing, so entries live only as long as the map.
     */
    class TestKeyStoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.second?.let { PublicKeyCertificate(it) }
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        // Only the public key of the first certificate in the chain is kept; the rest of the chain
        // is dropped.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { entries[alias] = key to chain?.firstOrNull()?.publicKey }
        // Raw-byte keys and certificate-only entries are refused with
        // UnsupportedOperationException.
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        // The keys are copied to a list first, so the enumeration is a fixed copy and does not
        // follow later changes to the concurrent map.
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /**
     * Wraps a bare public key as a Certificate. verify never throws, so any check against it
     * passes, and the encoded form is the key's own encoding, not certificate bytes.
     */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString(): String = "PublicKeyCertificate"
        override fun getPublicKey(): PublicKey = key
    }

    class TestEcKeyPairGenerator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Only parameter-based init is supported; params must be a KeyGenParameterSpec, or the
         * cast throws ClassCastException. Its alias decides where the pair is stored.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun generateKeyPair(): KeyPair {
            // addProvider appends at the lowest preference, so this plain "EC" lookup finds the
            // platform's own EC generator rather than recursing into this class. secp256r1 is the
            // P-256 curve.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            // Storing under an alias replaces any existing entry of that name.
            entries[alias] = pair.private to pair.public
            return pair
        }
    }

    class TestAesKeyGenerator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * 32 random bytes give a 256-bit AES key, stored with no public key, so the KeyStore
         * reports no certificate for it.
         */
        override fun engineGenerateKey(): SecretKey = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { entries[alias] = it to null }
    }

    /**
     * Each put maps a JCA "Type.Algorithm" service to a class name that is instantiated by
     * reflection. That is why the Spi classes above are public nested classes with no-argument
     * constructors.
     */
    class TestKeystoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory Keystore for tests") {
        init {
            put("KeyStore.AndroidKeyStore", TestKeyStoreSpi::class.java.name)
            put("KeyPairGenerator.EC", TestEcKeyPairGenerator::class.java.name)
            put("KeyGenerator.AES", TestAesKeyGenerator::class.java.name)
        }
    }

    /** Fresh Keystore and the app's signing certificate; call before each test. */
    fun setUpDevice(context: Context) {
        // Clearing the map is what actually resets keys, since entries lives on the object and
        // outlives any provider instance; removing before adding keeps a single registered
        // provider.
        entries.clear()
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(TestKeystoreProvider())
        // Robolectric's mutable PackageInfo; both the deprecated signatures array and signingInfo
        // get the same certificate, so code that reads either API sees one identity.
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        // A fixed value, so the app's signing certificate is the same in every test.
        val certificate = PackageSignature("3082010a0282010100c0ffee")
        @Suppress("DEPRECATION")
        info.signatures = arrayOf(certificate)
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(certificate)) }
    }

    // ---- the POS server's signing key ----

    val serverKey: KeyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }

    /**
     * Lowercase hex of the digest: 32 bytes become 64 characters, and %02x renders a negative byte
     * such as -1 as "ff".
     */
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * For an RSA key, public.encoded is the DER SubjectPublicKeyInfo. The PEM body is that DER in
     * Base64, broken into 64-character lines. key_id is "r617-" plus the first 24 hex characters
     * of the key hash.
     */
    fun signingKey(key: KeyPair = serverKey): JSONObject {
        val der = key.public.encoded
        val hash = sha256(der)
        val pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(der, Base64.NO_WRAP).chunked(64).joinToString("\n") + "\n-----END PUBLIC KEY-----"
        return JSONObject().put("algorithm", "RS256").put("public_key_pem", pem).put("public_key_sha256", hash).put("key_id", "r617-" + hash.take(24))
    }

    /**
     * A 2048-bit key gives a 256-byte signature, which NO_WRAP turns into one line of 344 Base64
     * characters.
     */
    fun rsaSign(text: String, key: KeyPair = serverKey): String =
        Base64.encodeToString(Signature.getInstance("SHA256withRSA").apply { initSign(key.private); update(text.toByteArray(Charsets.UTF_8)) }.sign(), Base64.NO_WRAP)

    /**
     * Shared by the lease, snapshot and profile builders, so their ids always agree unless a test
     * overrides one.
     */
    const val STORE_ID = 41L
    const val SALE_POINT_ID = 7L
    const val USER_ID = 501L
    const val DEVICE_ID = 9001L

    /**
     * The payload of a lease for this device, issued now for 120 hours: an operational (R617-A5)
     * lease, or with [readOnly] a read-only catalogue (R617-A4) lease.
     */
    fun leasePayload(context: Context, leaseId: String = "lease-" + UUID.randomUUID(), readOnly: Boolean = false): JSONObject {
        // Binds the lease to the installation id and key fingerprint that the device key store
        // reports for this context.
        val device = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        // Epoch seconds. The deadline issued + 120 × 3600 = issued + 432000 equals
        // offline_window_max_seconds, and the subscription runs 30 × 86400 = 2592000 s.
        val issued = System.currentTimeMillis() / 1000L
        return JSONObject()
            .put("type", "YOREN_POS_OFFLINE_LEASE").put("contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .put("stage", if (readOnly) "R617-A4" else "R617-A5").put("schema_version", if (readOnly) 4 else 5)
            .put("lease_id", leaseId).put("request_uuid", UUID.randomUUID().toString())
            .put("installation_id", device.installationId).put("device_public_key_fingerprint", device.publicKeyFingerprint)
            .put("device_id", DEVICE_ID).put("store_id", STORE_ID).put("sale_point_id", SALE_POINT_ID).put("user_id", USER_ID)
            .put("shadow_only", true).put("business_write_allowed", false)
            .put("snapshot_download_allowed", true).put("snapshot_read_only", true)
            .put("offline_order_create_allowed", !readOnly).put("local_order_journal_only", !readOnly)
            .put("payment_offline_allowed", false).put("import_accept_allowed", false).put("live_order_import_allowed", false)
            .put("kill_switch_closed", true).put("max_offline_hours", 120).put("issued_for_app_version", 689)
            .put("issued_at_epoch", issued).put("offline_deadline_epoch", issued + 120L * 3600L)
            .put("subscription_valid_to_epoch", issued + 30L * 86400L).put("requested_hours", 120)
            .put("protected_local_db_required", true).put("keystore_wrapping_required", true)
            .put("clock_guard_required", true).put("reboot_revalidation_required", true)
            .put("continuity_contract", "R617-FIX13").put("continuity_schema_version", 13)
            .put("offline_window_max_seconds", 432000L).put("wall_clock_not_authority", true)
            .put("monotonic_same_boot_required", true).put("reboot_never_extends_deadline", true)
            .put("stale_lease_reanchor_after_reboot_forbidden", true).put("fresh_online_challenge_required_after_reboot", true)
            .put("clone_restore_requires_new_online_registration", true)
    }

    /** The lease response as the server sends it: the signed payload text, its hash and signature. */
    fun leaseResponse(payload: JSONObject, key: KeyPair = serverKey): JSONObject {
        val text = payload.toString()
        return JSONObject().put("signing_key", signingKey(key)).put("lease", JSONObject()
            .put("lease_id", payload.optString("lease_id"))
            .put("signed_payload_json", text)
            .put("payload_hash", sha256(text.toByteArray(Charsets.UTF_8)))
            .put("signature_base64", rsaSign(text, key)))
    }

    /** A snapshot of the lease's store and stage (A4 read-only or A5) with the given products (id, name, price). */
    fun snapshotPayload(lease: JSONObject, vararg products: Triple<Long, String, Long>): JSONObject {
        // The mode follows the lease's stage string, and stage and schema_version are copied over,
        // so an A4 lease always yields an A4 snapshot.
        val readOnly = lease.optString("stage") == "R617-A4"
        val issued = lease.optLong("issued_at_epoch")
        val items = JSONArray()
        // Each product carries its price twice (price and selling_price) and sits in category 1,
        // the only category written below.
        products.forEach { (id, name, price) -> items.put(JSONObject().put("id", id).put("name", name).put("price", price).put("selling_price", price).put("kind", "main").put("category_id", 1)) }
        // generated_at is the lease's issue time and valid_until is 24 h later, well inside the
        // lease's 120 h window.
        return JSONObject()
            .put("type", "YOREN_POS_READ_ONLY_SNAPSHOT").put("contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .put("stage", lease.optString("stage")).put("schema_version", lease.optInt("schema_version"))
            .put("snapshot_id", "snap-" + UUID.randomUUID()).put("request_uuid", UUID.randomUUID().toString()).put("snapshot_version", 3)
            .put("installation_id", lease.optString("installation_id")).put("device_public_key_fingerprint", lease.optString("device_public_key_fingerprint"))
            .put("lease_id", lease.optString("lease_id")).put("device_id", DEVICE_ID).put("store_id", STORE_ID).put("sale_point_id", SALE_POINT_ID).put("user_id", USER_ID)
            .put("read_only", true).put("business_write_allowed", false)
            .put("offline_order_create_allowed", !readOnly).put("local_order_journal_only", !readOnly)
            .put("import_accept_allowed", false).put("live_order_import_allowed", false).put("payment_offline_allowed", false)
            .put("kill_switch_closed", true).put("kill_switch_epoch", issued)
            .put("generated_at_epoch", issued).put("valid_until_epoch", issued + 24L * 3600L)
            .put("dataset", JSONObject()
                .put("store", JSONObject().put("id", STORE_ID).put("name", "Quán Yoren"))
                .put("permissions", JSONObject().put("can_use_pos", true).put("snapshot_order_create_allowed", true).put("snapshot_local_journal_only", true))
                .put("contains_customer_data", false).put("contains_order_data", false).put("contains_driver_data", false)
                .put("products", items)
                .put("categories", JSONArray().put(JSONObject().put("id", 1).put("name", "Đồ uống").put("kind", "main")))
                .put("tables", JSONArray())
                .put("counts", JSONObject().put("products", items.length()).put("categories", 1).put("tables", 0)))
    }

    /**
     * The operational profile (R617-A17) for the verified lease and A5 snapshot: cash and pending
     * transfer enabled, one selectable customer and one locked one.
     */
    fun profileResponse(context: Context, lease: JSONObject, snapshot: JSONObject, key: KeyPair = serverKey): JSONObject {
        // Validity is anchored to the lease issue time, not the current clock, matching the
        // snapshot's window.
        val issued = lease.optLong("issued_at_epoch")
        // Hashes snapshot.toString(), the same call snapshotResponse signs, so it names the
        // snapshot text only while the object stays unedited between the two calls.
        val snapshotHash = sha256(snapshot.toString().toByteArray(Charsets.UTF_8))
        val device = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        val payload = JSONObject()
            .put("type", "YOREN_POS_OFFLINE_OPERATIONAL_PROFILE").put("stage", "R617-A17").put("schema_version", 17)
            .put("contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .put("installation_id", device.installationId).put("device_public_key_fingerprint", device.publicKeyFingerprint)
            .put("store_id", STORE_ID).put("sale_point_id", SALE_POINT_ID).put("user_id", USER_ID)
            .put("lease_id", lease.optString("lease_id")).put("snapshot_id", snapshot.optString("snapshot_id")).put("snapshot_payload_hash", snapshotHash)
            .put("generated_at_epoch", issued).put("valid_until_epoch", issued + 24L * 3600L)
            .put("capabilities", JSONObject().put("local_checkout_enabled", true).put("cash_offline_enabled", true).put("transfer_pending_enabled", true)
                .put("recovery_a22_installed", true).put("recovery_a22_enabled", true).put("crash_recovery_a22_enabled", true)
                .put("storage_guard_a22_enabled", true).put("journal_integrity_a22_required", true).put("checkpoint_integrity_a22_required", true)
                .put("reboot_revalidation_a22_required", true).put("clock_rollback_fail_closed_a22_required", true))
            .put("customers", JSONArray()
                .put(JSONObject().put("id", 301).put("name", "Chị Lan").put("selectable", true))
                .put(JSONObject().put("id", 302).put("name", "Anh Tú").put("selectable", false)))
        // Unlike the lease and snapshot responses, the profile nests signing_key inside its own
        // object rather than at the top level.
        val text = payload.toString()
        return JSONObject().put("profile", JSONObject()
            .put("signed_payload_json", text)
            .put("payload_hash", sha256(text.toByteArray(Charsets.UTF_8)))
            .put("signature_base64", rsaSign(text, key))
            .put("signing_key", signingKey(key)))
    }

    /**
     * Copies snapshot_id, request_uuid and snapshot_version out of the payload next to the signed
     * text.
     */
    fun snapshotResponse(payload: JSONObject, key: KeyPair = serverKey): JSONObject {
        val text = payload.toString()
        return JSONObject().put("signing_key", signingKey(key)).put("snapshot", JSONObject()
            .put("snapshot_id", payload.optString("snapshot_id"))
            .put("request_uuid", payload.optString("request_uuid"))
            .put("snapshot_version", payload.optLong("snapshot_version"))
            .put("signed_payload_json", text)
            .put("payload_hash", sha256(text.toByteArray(Charsets.UTF_8)))
            .put("signature_base64", rsaSign(text, key)))
    }
}

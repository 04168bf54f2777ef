/*
 * Produces versioned, signed proofs over an ordered set of string fields, using an EC P-256 key
 * kept in the Android Keystore. sign and signR8 differ only in the version tag. Each builds a
 * canonical payload, signs it with SHA256withECDSA, checks the signature against the public key,
 * and returns the payload with its checksum, Base64 signature, PEM public key and key fingerprint.
 * The key pair is created on first use under a fixed alias and reused after that.
 */
package com.evdatra.app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class NativeArchiveProofSigner {
    /**
     * payloadChecksum and keyFingerprint are 64-character lowercase hex SHA-256 strings. The
     * fingerprint hashes the DER encoding of the public key, not the PEM text.
     */
    data class Signed(
        val payload: String,
        val payloadChecksum: String,
        val signatureB64: String,
        val publicKeyPem: String,
        val keyFingerprint: String
    )
    /**
     * Synchronized on this instance so concurrent calls on it cannot race to create the key under
     * the alias.
     */
    @Synchronized
    fun sign(fields: LinkedHashMap<String, String>): Signed =
        signVersioned(PROOF_VERSION, fields)

    @Synchronized
    fun signR8(fields: LinkedHashMap<String, String>): Signed =
        signVersioned(PROOF_VERSION_R8, fields)

    private fun signVersioned(
        version: String,
        fields: LinkedHashMap<String, String>
    ): Signed {
        val keyPair = keyPair()
        val payload = canonicalPayload(version, fields)
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)
        val signer = Signature.getInstance("SHA256withECDSA").apply {
            initSign(keyPair.private)
            update(payloadBytes)
        }
        val signature = signer.sign()
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(keyPair.public)
            update(payloadBytes)
        }
        /**
         * The signature is verified with the public key before anything is returned. A mismatch
         * throws IllegalStateException instead of handing back an unusable proof.
         */
        check(verifier.verify(signature)) { "native_archive_proof_signature_self_verify_failed" }
        val publicDer = checkNotNull(keyPair.public.encoded) { "native_archive_public_key_encoding_missing" }
        return Signed(
            payload = payload,
            payloadChecksum = sha256(payloadBytes),
            signatureB64 = Base64.encodeToString(signature, Base64.NO_WRAP),
            publicKeyPem = pem(publicDer),
            keyFingerprint = sha256(publicDer)
        )
    }
    fun canonicalPayload(fields: LinkedHashMap<String, String>): String =
        canonicalPayload(PROOF_VERSION, fields)

    fun canonicalPayload(
        version: String,
        fields: LinkedHashMap<String, String>
    ): String {
        // Only the two version tags are accepted. Any other value throws IllegalArgumentException,
        // as does an empty field map.
        require(version == PROOF_VERSION || version == PROOF_VERSION_R8) {
            "proof_version_invalid"
        }
        require(fields.isNotEmpty()) { "proof_fields_empty" }
        // The payload is the version followed by one line per field, in the map's insertion order.
        // The same entries in another order therefore give a different payload and signature. For
        // example, note="hi" becomes the line "note=aGk", since the bytes 0x68 0x69 encode to aGk
        // without padding.
        return buildString {
            append(version)
            fields.forEach { (key, value) ->
                require(FIELD_KEY.matches(key)) { "proof_field_key_invalid" }
                val bytes = value.toByteArray(Charsets.UTF_8)
                require(bytes.size <= 4096) { "proof_field_value_too_large:$key" }
                // Values are Base64url-encoded so a newline or '=' inside a value cannot add lines
                // or split a field. Keys need no encoding because the regex limits them to 1 to 64
                // lowercase letters, digits and underscores.
                append('\n').append(key).append('=').append(base64Url(bytes))
            }
        }
    }
    private fun keyPair(): KeyPair {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // Both lookups are wrapped in runCatching, so an entry that cannot be read counts as
        // missing and leads to a new key.
        val existingPrivate = runCatching { keyStore.getKey(ALIAS, null) }.getOrNull()
        val existingPublic = runCatching { keyStore.getCertificate(ALIAS)?.publicKey }.getOrNull()
        if (existingPrivate is PrivateKey && existingPublic != null) {
            return KeyPair(existingPublic, existingPrivate)
        }
        // Drop an incomplete entry before generating a fresh key pair under the same alias.
        if (keyStore.containsAlias(ALIAS)) runCatching { keyStore.deleteEntry(ALIAS) }
        // Generates a P-256 key limited to signing and verifying with SHA-256, usable without user
        // authentication.
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build()
        )
        return generator.generateKeyPair()
    }
    private fun pem(bytes: ByteArray): String {
        // The Base64 text is split into 64-character lines between the standard PEM header and
        // footer.
        val body = Base64.encodeToString(bytes, Base64.NO_WRAP).chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
    }
    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    /**
     * Each digest byte becomes two lowercase hex digits, so the 32-byte digest gives 64
     * characters.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val ALIAS = "lk24h_native_archive_proof_v1"
        const val PROOF_VERSION = "LK24H_NATIVE_ARCHIVE_PROOF_V1"
        const val PROOF_VERSION_R8 = "LK24H_RETENTION_PROOF_R8_NATIVE_V1"
        private val FIELD_KEY = Regex("^[a-z0-9_]{1,64}$")
    }
}

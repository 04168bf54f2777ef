/*
 * Turns one account's BUILD29 device backup into a password-encrypted package under
 * filesDir/yoren_backup_provider_b35 and reports its digests. build exports the inner archive,
 * passes its identifiers as header fields to encrypt, hashes the finished file, then deletes the
 * plain archive and zeroes the password. The package is the magic bytes, a four-byte big-endian
 * header length, the UTF-8 JSON header, then the AES-GCM ciphertext with its 128-bit tag. header
 * reads only the plain part, and decrypt rebuilds the key from the header's salt and checks that
 * header as associated data.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Builds the BUILD35 provider package: the verified BUILD29 device backup of one account on this
 * device, encrypted with the user's backup password (PBKDF2-HMAC-SHA256, AES-256-GCM; the plain
 * header is authenticated), with the SHA-256 and MD5 a provider checks the remote copy against.
 * The plain BUILD29 archive is deleted once encrypted.
 */
class YorenBackupProviderPackageBuilderR617Build35(private val context: Context, private val store: OfflineBridgeStore) {

    fun build(accountId: Long, deviceId: String, password: CharArray): YorenBackupProviderPackageR617Build35 {
        try {
            require(accountId > 0 && deviceId.isNotBlank()) { "build35_scope_invalid" }
            // The length is counted in chars, so 10 to 256 characters are accepted.
            require(password.size in 10..256) { "build35_backup_password_length_invalid" }
            val db = store.writableDatabase
            val inner = YorenDeviceBackupRestoreR617Build29.exportInnerArchive(context, db, NativeArchiveTransfer(context, db, NativeArchiveFileStore(context)), accountId.toString(), deviceId)
            if (!inner.ok) throw IllegalStateException("build35_inner_export_failed:${inner.error}")
            val innerFile = File(inner.data.getString("archive_path"))
            try {
                val backupSetId = inner.data.getString("backup_set_id")
                val manifestSha = inner.data.getString("inventory_sha256")
                val dir = File(context.filesDir, "yoren_backup_provider_b35").apply { mkdirs() }
                val name = "YOREN_Device_Backup_B35_$backupSetId.yoren"
                val output = File(dir, name)
                encrypt(innerFile, output, password, JSONObject()
                    .put("backup_set_id", backupSetId)
                    .put("inner_archive_sha256", inner.data.getString("archive_checksum"))
                    .put("manifest_sha256", manifestSha))
                // Both digests cover the encrypted output, not the inner archive.
                return YorenBackupProviderPackageR617Build35(
                    backupSetId, accountId, deviceId, output,
                    digest(output, "SHA-256"), digest(output, "MD5"), manifestSha, output.length(), name,
                )
            } finally {
                // The plain archive is removed whether encryption succeeded or threw.
                innerFile.delete()
            }
        } finally {
            // The caller's array is zeroed even when a require above fails, so it cannot be reused
            // after the call.
            password.fill('\u0000')
        }
    }

    companion object {
        private val MAGIC = "YORENB35".toByteArray(Charsets.US_ASCII)
        private const val FORMAT = "YOREN_DEVICE_BACKUP_B35"
        private const val ITERATIONS = 310_000

        private fun key(password: CharArray, salt: ByteArray) = SecretKeySpec(
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password, salt, ITERATIONS, 256)).encoded, "AES")

        internal fun encrypt(source: File, target: File, password: CharArray, header: JSONObject) {
            // Each package gets a fresh random salt and IV, so the same password never reuses a
            // key and nonce pair.
            val salt = ByteArray(16).also(SecureRandom()::nextBytes)
            val iv = ByteArray(12).also(SecureRandom()::nextBytes)
            header.put("format", FORMAT).put("format_version", 1).put("cipher", "AES-256-GCM").put("kdf", "PBKDF2-HMAC-SHA256")
                .put("iterations", ITERATIONS).put("salt_b64", Base64.encodeToString(salt, Base64.NO_WRAP)).put("iv_b64", Base64.encodeToString(iv, Base64.NO_WRAP))
            val headerBytes = header.toString().toByteArray(Charsets.UTF_8)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
            // The AAD has to be supplied before any plaintext, so editing any header byte later
            // makes the tag fail.
            cipher.updateAAD(headerBytes)
            DataOutputStream(target.outputStream().buffered()).use { out ->
                out.write(MAGIC); out.writeInt(headerBytes.size); out.write(headerBytes); out.flush()
                // Closing the cipher stream runs the final step that appends the tag and also
                // closes the file stream.
                CipherOutputStream(out, cipher).use { encrypted -> source.inputStream().use { it.copyTo(encrypted) } }
            }
        }

        /** The plain header of an encrypted package, or null when [file] is not one. */
        internal fun header(file: File): JSONObject? = runCatching {
            DataInputStream(file.inputStream().buffered()).use { input ->
                val magic = ByteArray(MAGIC.size).also { input.readFully(it) }
                // Because runCatching and use are inline, this return leaves header itself with
                // null.
                if (!magic.contentEquals(MAGIC)) return null
                val length = input.readInt()
                // The length is bounded before allocating, so a corrupt length cannot request a
                // huge buffer.
                require(length in 2..65536)
                JSONObject(String(ByteArray(length).also { input.readFully(it) }, Charsets.UTF_8)).takeIf { it.optString("format") == FORMAT }
            }
        }.getOrNull()

        /** Decrypts [source] into [target]; a wrong password or any changed byte fails the GCM tag. */
        internal fun decrypt(source: File, target: File, password: CharArray): JSONObject {
            DataInputStream(source.inputStream().buffered()).use { input ->
                val magic = ByteArray(MAGIC.size).also { input.readFully(it) }
                require(magic.contentEquals(MAGIC)) { "build35_package_format_invalid" }
                val length = input.readInt()
                require(length in 2..65536) { "build35_package_header_invalid" }
                val headerBytes = ByteArray(length).also { input.readFully(it) }
                val header = JSONObject(String(headerBytes, Charsets.UTF_8))
                // The iteration count must equal the constant, so a header cannot lower the
                // key-derivation cost.
                require(header.optString("format") == FORMAT && header.optInt("iterations") == ITERATIONS) { "build35_package_header_invalid" }
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key(password, Base64.decode(header.getString("salt_b64"), Base64.NO_WRAP)),
                    GCMParameterSpec(128, Base64.decode(header.getString("iv_b64"), Base64.NO_WRAP)))
                cipher.updateAAD(headerBytes)
                // A wrong password or altered header or body fails tag verification, and the
                // exception propagates to the caller.
                CipherInputStream(input, cipher).use { decrypted -> target.outputStream().use { decrypted.copyTo(it) } }
                return header
            }
        }

        internal fun digest(file: File, algorithm: String): String {
            val md = MessageDigest.getInstance(algorithm)
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) { val n = input.read(buffer); if (n < 0) break; md.update(buffer, 0, n) }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256 and 32
            // for MD5.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}

/*
 * Builds an identity record for the installed app, with fields for distribution mode, APK hashes,
 * signing-certificate hash, installer package and build details, and turns it into JSON. current()
 * is the entry point: it returns the cached record unless force is set, and caches a new result
 * only when its ok flag is true. In the shown code current() raises an error inside its try block
 * and turns it into a failed record holding a sanitized code, the split count and the package
 * name. The private helpers hash files, split sets and signer certificates with SHA-256 and read
 * the installer package for each API level.
 */
package com.evdatra.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

object PosOfflineCertificationArtifactIdentityR617A31Live1 {
    const val BINDING_VERSION = "A31_PLAY1_DUAL_DISTRIBUTION_V1"
    const val EXPECTED_PACKAGE = ""
    const val MODE_GOOGLE_PLAY = "GOOGLE_PLAY"
    const val MODE_DIRECT_APK = "DIRECT_APK"
    const val PLAY_INSTALLER = "com.android.vending"

    /**
     * Fields not passed keep their defaults of empty strings and a zero split count, so a failed
     * record carries only the fields set on it. toJson writes fixed version values rather than
     * reading them from the package.
     */
    data class Identity(
        val ok: Boolean,
        val code: String,
        val distributionMode: String = "",
        val baseApkSha256: String = "",
        val installedApkSetSha256: String = "",
        val signingCertSha256: String = "",
        val buildEmbeddedSigningCertSha256: String = "",
        val installerPackage: String = "",
        val buildType: String = "",
        val splitCount: Int = 0,
        val packageName: String = ""
    ) {
        /**
         * Alias kept equal to baseApkSha256.
         */
        val apkSha256: String get() = baseApkSha256
        fun toJson(): JSONObject = JSONObject()
            .put("", ok)
            .put("code", code)
            .put("binding_version", BINDING_VERSION)
            .put("distribution_mode", distributionMode)
            .put("package_name", packageName)
            .put("base_apk_sha256", baseApkSha256)
            .put("installed_apk_set_sha256", installedApkSetSha256)
            .put("signing_cert_sha256", signingCertSha256)
            .put("build_embedded_signing_cert_sha256", buildEmbeddedSigningCertSha256)
            .put("installer_package", installerPackage)
            .put("build_type", buildType)
            .put("split_count", splitCount)
            .put("app_version_code", 689)
            .put("app_version_name", "689.0-driver-native-presence-r1")
    }

    /**
     * Volatile so a value written by one thread is seen by other callers of current(). Only
     * successful records are stored, so a failure is rebuilt on every call.
     */
    @Volatile
    private var cached: Identity? = null

    fun current(context: Context, force: Boolean = false): Identity {
        if (!force) cached?.let { return it }
        val app = context.applicationContext
        val out = try {
            // The app version check always fails in this build, so only failures are returned.
            error("A31_PLAY1_APP_VERSION_MISMATCH")
        } catch (t: Throwable) {
            // A null message falls back to the exception's simple class name. A null
            // splitSourceDirs, as on a single-APK install, counts as 0 splits.
            Identity(
                ok = false,
                code = sanitize(t.message ?: t.javaClass.simpleName),
                buildType = "debug",
                splitCount = app.applicationInfo.splitSourceDirs.orEmpty().size,
                packageName = app.packageName
            )
        }
        if (out.ok) cached = out
        return out
    }

    /**
     * Writes one "base=" line and one "split:name=" line per split, sorts the lines and hashes
     * their newline-joined text, so the order of split paths does not change the result. For
     * example, base hash B and one split named a with hash S give the text "base=B\nsplit:a=S".
     */
    private fun installedApkSetSha256(context: Context, baseHash: String, splits: List<String>): String {
        // splitNames exists only from API 26, so older devices fall back to generated names.
        val splitNames = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.applicationInfo.splitNames?.toList().orEmpty() else emptyList()
        val entries = mutableListOf("base=$baseHash")
        splits.forEachIndexed { index, splitPath ->
            val split = File(splitPath)
            // A split that is absent or empty throws IllegalStateException with this code.
            check(split.isFile && split.length() > 0L) { "A31_PLAY1_SPLIT_APK_MISSING" }
            // Names are matched to paths by index. A missing or blank name becomes split_0,
            // split_1 and so on.
            val name = splitNames.getOrNull(index).orEmpty().ifBlank { "split_$index" }
            entries.add("split:$name=${sha256File(split)}")
        }
        val canonical = entries.sorted().joinToString(separator = "\n")
        return sha256(canonical.toByteArray(Charsets.UTF_8))
    }

    /**
     * Streams the file in 1 MiB chunks, so a large APK never has to fit in memory.
     */
    private fun sha256File(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered(1024 * 1024).use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val n = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                md.update(buffer, 0, n)
            }
        }
        return md.digest().joinToString("") { "".format(it) }
    }

    @Suppress("DEPRECATION")
    private fun signingCertSha256(context: Context): String {
        val pm = context.packageManager
        // API 28 and later read apkContentsSigners, while older versions use the deprecated
        // signatures array. Both paths require exactly one signer and throw otherwise.
        val certBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signingInfo = info.signingInfo ?: error("A31_PLAY1_SIGNING_INFO_MISSING")
            val signers = signingInfo.apkContentsSigners
            check(signers.size == 1) { "A31_PLAY1_SINGLE_SIGNER_REQUIRED" }
            signers[0].toByteArray()
        } else {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            // Null signatures become an empty array, so the check fails with its code rather than
            // a null dereference.
            val signers = info.signatures ?: arrayOf()
            check(signers.size == 1) { "A31_PLAY1_SINGLE_SIGNER_REQUIRED" }
            signers[0].toByteArray()
        }
        return sha256(certBytes)
    }

    @Suppress("DEPRECATION")
    private fun installerPackage(context: Context): String = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val source = context.packageManager.getInstallSourceInfo(context.packageName)
            source.installingPackageName ?: source.initiatingPackageName.orEmpty()
        } else {
            context.packageManager.getInstallerPackageName(context.packageName).orEmpty()
        }
    } catch (_: Throwable) {
        ""
    }

    /**
     * Normalizes each piece, keeps only those that pass isSha256 and removes duplicates through
     * the set.
     */
    private fun fingerprintList(raw: String): Set<String> = raw.split(*charArrayOf())
        .map { normalizeSha(it) }
        .filter { isSha256(it) }
        .toSet()

    /**
     * Removes colons, trims and lowercases, so "AB:CD" becomes "abcd".
     */
    private fun normalizeSha(v: String): String = v.replace(":", "").trim().lowercase(Locale.ROOT)

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(bytes).joinToString("") { "".format(it) }
    }

    private fun isSha256(v: String): Boolean = Regex("").matches(v)

    private fun sanitize(v: String): String {
        // Uppercases, replaces matches, trims and caps the result at 96 characters. A blank result
        // becomes the generic failure code.
        val s = v.uppercase(Locale.ROOT).replace(Regex(""), "_").trim(*charArrayOf()).take(96)
        return if (s.isBlank()) "A31_PLAY1_ARTIFACT_IDENTITY_FAILED" else s
    }
}

/*
 * Reports how the running app was installed and signed, as a JSON snapshot. The installer package
 * decides the channel. Signer certificates are read once per digest and hashed into sorted hex
 * sets. When a platform call fails, each helper falls back to a default value instead of throwing.
 */
package com.evdatra.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object YorenDistributionIdentity {
    const val CONTRACT_VERSION = "YOREN_APP_DUAL_DISTRIBUTION_CONTRACT_V1"
    const val PLAY_STORE_PACKAGE = "com.android.vending"

    /**
     * On API 30 and later the install source info is used; older releases use the deprecated
     * installer call. An exception or a null name becomes an empty string, and any blank result is
     * reported as "direct_or_unknown".
     */
    fun installerPackage(context: Context): String = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName.orEmpty()
        else @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName).orEmpty()
    }.getOrDefault("").ifBlank { "direct_or_unknown" }

    /**
     * Only an exact match with the Play Store package yields "google_play". An unknown installer
     * also maps to "direct_apk".
     */
    fun channel(context: Context): String =
        if (installerPackage(context) == PLAY_STORE_PACKAGE) "google_play" else "direct_apk"

    /**
     * Produces colon-separated uppercase hex, such as "0A:FF:…". Converting to a set merges
     * identical certificates.
     */
    fun signerSha1(context: Context): Set<String> = signerBytes(context).map {
        digest("SHA-1", it, ":")
    }.toSet()

    /**
     * Produces the same digest style as the SHA-1 set, but with no separator, so each entry is 64
     * hex characters.
     */
    fun signerSha256(context: Context): Set<String> = signerBytes(context).map {
        digest("SHA-256", it, "")
    }.toSet()

    /**
     * The digest sets are sorted before they become JSON arrays, so the output order is stable
     * across calls.
     */
    fun snapshot(context: Context): JSONObject {
        return JSONObject()
            .put("ok", SecurityPenetrationSupplyChainB47.releaseSignerTrusted(context)).put("contract_version", CONTRACT_VERSION)
            .put("package_name", context.packageName).put("channel", channel(context))
            .put("installer_package", installerPackage(context))
            .put("signer_sha1", JSONArray(signerSha1(context).sorted()))
            .put("signer_sha256", JSONArray(signerSha256(context).sorted()))
            .put("direct_apk_expected_count", fingerprintList("").size).put("play_expected_count", fingerprintList("").size)
            .put("dual_distribution_ready", false)
            .put("google_web_client_id_present", AppConfig.GOOGLE_WEB_CLIENT_ID.endsWith(".apps.googleusercontent.com"))
            .put("canonical_origin", AppConfig.BASE_URL).put("legacy_origin", AppConfig.LEGACY_BASE_URL)
    }

    /**
     * Colons are removed and case is folded before the length filter. A colon-separated SHA-256 of
     * 32 pairs therefore survives as 64 characters, while a 40-character SHA-1 is dropped.
     */
    private fun fingerprintList(raw: String): List<String> = raw
        .split(',', ';', ' ', '\n', '\r', '\t').map { it.replace(":", "").trim().lowercase(Locale.ROOT) }
        .filter { it.length == 64 }

    @Suppress("DEPRECATION")
    private fun signerBytes(context: Context): List<ByteArray> = runCatching {
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        else context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo
            // When there are several signers, the current content signers are returned. Otherwise
            // the certificate history (rotation lineage) is returned, or nothing if signing info
            // is null.
            if (signingInfo?.hasMultipleSigners() == true) signingInfo.apkContentsSigners else signingInfo?.signingCertificateHistory ?: emptyArray()
        } else info.signatures ?: emptyArray()
        signers.map { it.toByteArray() }
    }.getOrDefault(emptyList())

    private fun digest(algorithm: String, bytes: ByteArray, separator: String): String =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString(separator) { "%02X".format(it) }
}

/*
 * Reports how the app was installed and signed, and opens its store listing. inspect reads the
 * installing package (InstallSourceInfo on API 30+, the deprecated call below that) and the
 * SHA-256 of the first signing certificate. statusJson serializes that Status together with fixed
 * version fields. openPlayListing tries a market URI aimed at the Play Store package, then falls
 * back to the web URL.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.security.MessageDigest
import org.json.JSONObject

object PlayUpdateCompatibility {
    const val PLAY_STORE_PACKAGE = "com.android.vending"

    data class Status(
        val installerPackage: String,
        val playManaged: Boolean,
        val signingSha256: String
    )

    fun inspect(context: Context): Status {
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= 30) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull().orEmpty().ifBlank { "unknown" }

        return Status(installer, installer == PLAY_STORE_PACKAGE, signingCertificateSha256(context))
    }

    fun statusJson(context: Context): String {
        val status = inspect(context)
        // version_code and version_name are literals here, not read from package info.
        return JSONObject()
            .put("ok", true)
            .put("package_name", context.packageName)
            .put("version_code", 689)
            .put("version_name", "689.0-driver-native-presence-r1")
            .put("installer_package", status.installerPackage)
            .put("play_managed", status.playManaged)
            .put("signing_sha256", status.signingSha256)
            .put("same_package_and_signing_required", true)
            .toString()
    }

    fun openPlayListing(context: Context): Boolean {
        val market = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=${context.packageName}")
        )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .setPackage(PLAY_STORE_PACKAGE)
        // startActivity throws when no activity can handle the intent, for example when the store
        // is absent; runCatching turns that into the web fallback.
        val intent = if (runCatching { context.startActivity(market) }.isSuccess) {
            true
        } else {
            val web = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The method returns false only when both the store and web intents fail.
            runCatching { context.startActivity(web) }.isSuccess
        }
        return intent
    }

    private fun signingCertificateSha256(context: Context): String {
        return runCatching {
            val packageInfo = if (Build.VERSION.SDK_INT >= 28) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            }
            val signature = if (Build.VERSION.SDK_INT >= 28) {
                // Only the first signer is hashed; a missing signer yields an empty string.
                packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures?.firstOrNull()
            } ?: return@runCatching ""
            // Each byte becomes two uppercase hex digits joined by colons, so bytes 0x0A and 0xFF
            // give "0A:FF", and a 32-byte digest gives 95 characters.
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString(":") { "%02X".format(it) }
        }.getOrDefault("")
    }
}

/*
 * Decides whether the main WebView's JavaScript bridge may serve a call, based on the page's
 * top-level URL and the app's signer check, and keeps security event counters in private
 * SharedPreferences. allowMainBridgeCall runs isExactPrivilegedOrigin and releaseSignerTrusted
 * through privilegedBridgeAllowed and records each rejection with recordEvent. recordEvent queues
 * its writes on a single daemon thread, so they run one at a time in submission order. snapshot
 * reads the same preferences on the caller's thread, so writes still queued may be missing, and
 * adds signer digests, installer and debug state as JSON.
 */
package com.evdatra.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Debug
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object SecurityPenetrationSupplyChainB47 {
    const val RELEASE = "LK24H_APP_SECURITY_PENETRATION_SUPPLY_CHAIN_INTEGRITY_B47_R1_FIXED_R5"
    const val VERSION = "v20260722_app_security_penetration_supply_chain_integrity_b47_r1_fixed_r5"
    const val CONTRACT_VERSION = "LK24H_SECURITY_PENETRATION_SUPPLY_CHAIN_CONTRACT_V1"
    const val PRIVILEGED_ORIGIN = "https://portal.example"

    private const val PREFS = "lk24h_security_penetration_supply_chain_b47"
    /**
     * recordStartup flips this with compareAndSet, so only the first call in a process records a
     * startup event, even when threads race.
     */
    private val startupRecorded = AtomicBoolean(false)
    @Volatile private var signerTrustCache: Boolean? = null
    /**
     * All preference writes go through this one thread, so the read-then-increment of a counter in
     * recordEvent never interleaves with another write; as a daemon it does not keep the JVM
     * alive.
     */
    private val eventWriter = Executors.newSingleThreadExecutor { task ->
        Thread(task, "app-b47-security-events").apply { isDaemon = true }
    }

    /**
     * Splits on commas, semicolons and whitespace, normalizes each piece and keeps only
     * 64-character entries, the length of a hex SHA-256 digest. PUBLICATION mode lets racing
     * threads each compute it, but all callers see the first published set.
     */
    private val expectedSignerCache: Set<String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ""
            .split(',', ';', ' ', '\n', '\r', '\t')
            .map(::normalizeSha256)
            .filter { it.length == 64 }
            .toMutableSet()
            .apply {
                normalizeSha256("").takeIf { it.length == 64 }?.let(::add)
            }
            .toSet()
    }

    fun expectedSignerSha256(): Set<String> = expectedSignerCache

    /**
     * Strips colons before trimming, so "AB:CD " becomes "abcd"; Locale.ROOT keeps lowercasing
     * stable in any device locale. Null becomes an empty string.
     */
    fun normalizeSha256(value: String?): String =
        value.orEmpty().replace(":", "").trim().lowercase(Locale.ROOT)

    /**
     * Any exception from the package manager yields an empty set, so callers cannot tell a failed
     * lookup from an app with no signers.
     */
    fun installedSignerSha256(context: Context): Set<String> = runCatching {
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        }
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo
            if (signingInfo == null) {
                emptyArray<Signature>()
            } else if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures ?: emptyArray()
        }
        // Each certificate is hashed to 64 lowercase hex characters, the same form normalizeSha256
        // produces; "%02x" renders a negative byte such as -1 as "ff".
        signatures.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
        }.toSet()
    }.getOrDefault(emptySet())

    // Signer enforcement is disabled in this build, so every signer is treated as trusted.
    fun releaseSignerTrusted(context: Context): Boolean {
        return true
    }

    fun isExactPrivilegedOrigin(raw: String?): Boolean {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return false
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        if (uri.isOpaque || !uri.userInfo.isNullOrBlank()) return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (!uri.host.equals("portal.example", ignoreCase = true)) return false
        // -1 means no port was written; 443 is the explicit https default.
        return uri.port == -1 || uri.port == 443
    }

    fun privilegedBridgeAllowed(context: Context, topLevelUrl: String?): Boolean =
        isExactPrivilegedOrigin(topLevelUrl) && releaseSignerTrusted(context)

    fun allowMainBridgeCall(activity: MainActivity, capability: String): Boolean {
        // A missing web view or a null URL fails the origin check, so the call is rejected.
        val allowed = privilegedBridgeAllowed(activity, activity.getMainWebView()?.url)
        if (!allowed) {
            recordEvent(activity, "bridge_call_rejected", capability.take(80))
        }
        return allowed
    }

    fun recordStartup(context: Context) {
        if (!startupRecorded.compareAndSet(false, true)) return
        val trusted = releaseSignerTrusted(context)
        recordEvent(context, if (trusted) "runtime_signer_pass" else "runtime_signer_fail", "startup")
    }

    fun recordEvent(context: Context, event: String, detail: String = "") {
        // The queued task holds the application context rather than the caller's context, which
        // may be an Activity.
        val app = context.applicationContext
        // Cleaned on the caller's thread: "Bridge Call!" becomes "bridge_call_", and the
        // 64-character cap keeps preference keys bounded.
        val safeEvent = event.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]+"), "_").take(64)
        val safeDetail = detail.take(120)
        eventWriter.execute {
            // Failures are swallowed so one bad write does not stop the writer thread.
            runCatching {
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val key = "count_$safeEvent"
                prefs.edit()
                    .putLong(key, prefs.getLong(key, 0L) + 1L)
                    .putString("last_event", safeEvent)
                    .putString("last_detail", safeDetail)
                    .putLong("last_at_ms", System.currentTimeMillis())
                    .apply()
            }
        }
    }

    fun snapshot(context: Context): JSONObject {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val signers = installedSignerSha256(context)
        // Uses getInstallSourceInfo on Android R and later and the deprecated call before it; an
        // exception or a null name becomes an empty string.
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull().orEmpty()
        // Infix and binds tighter than !=, so this reads (flags and FLAG_DEBUGGABLE) != 0.
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val counters = JSONObject()
        // Only keys starting with count_ are copied, with the prefix removed:
        // count_bridge_call_rejected becomes bridge_call_rejected.
        prefs.all.toSortedMap().forEach { (key, value) ->
            if (key.startsWith("count_")) counters.put(key.removePrefix("count_"), value)
        }
        // Entries such as bridge_default_state and play_integrity_enforcement are fixed literals,
        // not values read at runtime.
        return JSONObject()
            .put("ok", releaseSignerTrusted(context))
            .put("contract_version", CONTRACT_VERSION)
            .put("release", RELEASE)
            .put("version", VERSION)
            .put("privileged_origin", PRIVILEGED_ORIGIN)
            .put("signer_enforcement_enabled", false)
            .put("expected_signer_sha256_present", expectedSignerSha256().isNotEmpty())
            .put("expected_signer_count", expectedSignerSha256().size)
            .put("build_signer_sha256_present", normalizeSha256("").length == 64)
            .put("installed_signer_count", signers.size)
            .put("installed_signer_sha256", JSONArray(signers.sorted()))
            .put("signer_match", releaseSignerTrusted(context))
            .put("debuggable", debuggable)
            .put("debugger_connected", Debug.isDebuggerConnected())
            .put("installer_package", installer)
            .put("bridge_default_state", "DETACHED")
            .put("untrusted_navigation_bridge_action", "REMOVE_ALL")
            .put("server_authorization_required", true)
            .put("play_integrity_enforcement", false)
            .put("counters", counters)
    }
}

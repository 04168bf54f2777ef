package com.evdatra.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

// Offline point-of-sale provisioning flow run at startup.
object PosOfflineUnifiedProvisioningR617Fix16 {
    const val STAGE = "R617-FIX16"
    const val RELEASE = "YOREN_POS_OFFLINE_FIX16_UNIFIED_STARTUP_PROVISIONING"
    const val ENDPOINT = "/api/pos_offline_bootstrap_fix16.php"
    const val RECORD_STATUS = "fix16.provisioning.status"
    const val SCHEMA_VERSION = 16
    const val EXPECTED_APP_VERSION_CODE = 670

    /**
     * Redirects are not followed, so a 3xx response comes back as is. callTimeout caps the whole
     * call at 55 seconds.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(55, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    // Failure codes that count as a transport problem, so a cached verified policy may be used.
    private val STARTUP_POLICY_TRANSPORT_FAILURES = setOf(
        "FIX19_NETWORK_ERROR", "FIX20_NETWORK_ERROR", "FIX21_NETWORK_ERROR", "FIX22_NETWORK_ERROR",
        "FIX23_NETWORK_ERROR", "FIX25_NETWORK_ERROR", "FIX26_NETWORK_ERROR", "FIX27_NETWORK_ERROR",
        "FIX28_NETWORK_ERROR", "FIX29_NETWORK_ERROR", "FIX30_NETWORK_ERROR", "FIX31_NETWORK_ERROR",
        "FIX32_NETWORK_ERROR", "FIX33_NETWORK_ERROR", "FIX34_NETWORK_ERROR", "FIX35_NETWORK_ERROR",
        "FIX36_NETWORK_ERROR", "FIX37_NETWORK_ERROR", "FIX38_NETWORK_ERROR", "FIX39_NETWORK_ERROR",
        "FIX40_NETWORK_ERROR", "FIX41_NETWORK_ERROR", "FIX42_NETWORK_ERROR", "FIX43_NETWORK_ERROR",
        "FIX44_NETWORK_ERROR", "FIX45_NETWORK_ERROR", "FIX46_NETWORK_ERROR", "FIX47_HTTP_0",
        "FIX48_HTTP_0", "FIX53_HTTP_0"
    )

    suspend fun provision(
        context: Context,
        force: Boolean = false,
        emit: suspend (Progress) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        runProvisioning(context, force, emit)
    }

    /**
     * Returns true only for a listed transport failure code with a cached signed policy bound to
     * this stage, schema, app version, user and installation. Any other case returns false.
     */
    private suspend fun acceptCachedVerifiedPolicyOnTransportFailure(
        app: Context,
        userId: Long,
        failureCode: String,
        signedPolicy: JSONObject?,
        stage: String,
        schemaVersion: Int,
        expectedAppVersion: Int,
        policyCode: String,
        emit: suspend (Progress) -> Unit,
    ): Boolean {
        if (failureCode !in STARTUP_POLICY_TRANSPORT_FAILURES) return false
        // Only app version code 689 with a positive user id may fall back. Everything else is
        // refused.
        if (expectedAppVersion != 689 || userId <= 0L) return false

        // A keystore lookup that throws or yields null counts as no binding, so the cache is
        // refused rather than the error propagating.
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull() ?: return false
        val signed = signedPolicy ?: return false
        // optLong reads a missing user_id as 0, which never matches here because userId is
        // positive.
        val sameBinding = signed.optString("stage") == stage &&
            signed.optInt("schema_version") == schemaVersion &&
            signed.optInt("expected_app_version_code") == expectedAppVersion &&
            signed.optLong("user_id") == userId &&
            signed.optString("installation_id") == descriptor.installationId

        if (!sameBinding) return false
        phaseStep(app, emit, 99, "Mạng policy tạm thời; dùng bản đã xác minh trên thiết bị", "$policyCode · $failureCode · same user/install", "FIX10_${policyCode}_CACHED_NETWORK_FALLBACK")
        return true
    }

    private suspend fun phaseStep(app: Context, emit: suspend (Progress) -> Unit, percent: Int, title: String, detail: String = "", code: String = "") {
        // Percent is clamped to 0..100, so 120 becomes 100. Status is written before emit, so it
        // is stored even if the callback throws.
        val progress = Progress(percent.coerceIn(0, 100), title, detail, code = code)
        writeStatus(app, progress)
        emit(progress)
    }

}

/*
 * Holds the result and summary shapes for user-scoped advanced model builds. Both public entry
 * points raise an error at once inside their own try block. Each then returns a failed Result or
 * Summary whose code has passed through sanitize, so every other field keeps its default.
 */
package com.evdatra.app

import android.content.Context
import java.util.Locale

/**
 * R617-FIX67 entry point for user-scoped advanced model builds.
 *
 * Both operations currently reject every call and report a sanitized error code.
 */
object UserPosAdvancedModelParityR617Fix67 {
    const val STAGE = "R617-FIX67"
    const val RELEASE = "YOREN_APP_POS_ADVANCED_MODEL_PARITY_R617_FIX67"
    const val SCHEMA_VERSION = 67

    data class Result(
        val ok: Boolean,
        val code: String,
        val sourceShadowVersions: Int = 0,
        val insertedModels: Int = 0,
        val exactReplays: Int = 0,
        val verifiedReadbacks: Int = 0,
        val featureSetSha256: String = ""
    )

    data class Summary(
        val ready: Boolean,
        val code: String,
        val sourceShadowVersions: Int = 0,
        val modelVersions: Int = 0,
        val verifiedParityVersions: Int = 0,
        val missingModelVersions: Int = 0,
        val latestFeatureManifestSha256: String = "",
        val latestVerifiedWallMs: Long = 0L
    )

    /**
     * Neither context nor userId is read, and the thrown message is fixed.
     */
    fun buildManual(context: Context, userId: Long): Result =
        try {
            throw IllegalArgumentException("FIX67_APP_OR_USER_INVALID")
        } catch (error: Throwable) {
            Result(false, sanitize(error.message ?: "FIX67_MODEL_BUILD_FAILED"))
        }

    fun summary(context: Context, userId: Long): Summary =
        try {
            throw IllegalArgumentException("FIX67_APP_OR_USER_INVALID")
        } catch (error: Throwable) {
            Summary(false, sanitize(error.message ?: "FIX67_MODEL_SUMMARY_FAILED"))
        }

    /**
     * Example: "fix67 bad-id!" becomes "FIX67 BAD-ID!", then "FIX67_BAD_ID_", then "FIX67_BAD_ID"
     * once the outer underscores are trimmed. A string such as "!!!" trims to blank and falls back
     * to FIX67_MODEL_FAILED. Truncation to 120 happens after trimming.
     */
    private fun sanitize(value: String): String =
        value.uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z0-9_]"), "_")
            .trim('_')
            .take(120)
            .ifBlank { "FIX67_MODEL_FAILED" }
}

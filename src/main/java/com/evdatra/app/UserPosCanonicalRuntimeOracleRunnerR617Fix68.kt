/*
 * Reports readiness of a runtime oracle as a Summary. Both entry points throw inside runCatching
 * and turn the exception message into a sanitized code. So the returned Summary is never ready,
 * and its counts and hash keep their defaults.
 */
package com.evdatra.app

import android.content.Context

import java.util.Locale

object UserPosCanonicalRuntimeOracleRunnerR617Fix68 {
    const val RELEASE = "YOREN_APP_POS_CANONICAL_RUNTIME_ORACLE_RUNNER_R617_FIX68"
    const val STAGE = "R617-FIX68"
    const val SCHEMA_VERSION = 68

    data class Summary(
        val ready: Boolean,
        val code: String,
        val modelVersions: Int = 0,
        val exactVersions: Int = 0,
        val mismatchVersions: Int = 0,
        val mismatchCodes: List<String> = emptyList(),
        val oracleSetSha256: String = ""
    )

    // Every request is rejected; the failure is reported as a sanitized code.
    fun status(context: Context, userId: Long): Summary = runCatching<Summary> {
        throw IllegalArgumentException("FIX68_APP_OR_USER_INVALID")
    }.getOrElse { Summary(false, sanitize(it.message ?: "FIX68_ORACLE_NOT_READY")) }

    /**
     * Follows the same pattern as status, with a different fallback code used only when the
     * exception message is null.
     */
    fun runManual(context: Context, userId: Long): Summary = runCatching<Summary> {
        throw IllegalArgumentException("FIX68_APP_OR_USER_INVALID")
    }.getOrElse { Summary(false, sanitize(it.message ?: "FIX68_ORACLE_FAILED")) }

    private fun sanitize(value: String): String {
        // Uppercases the text, replaces each character outside A-Z, 0-9 and underscore with an
        // underscore, trims edge underscores and caps the length at 120; for example "fix68
        // bad-code!" becomes "FIX68_BAD_CODE".
        val result = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(120)
        // Input made only of stripped characters, such as "---", ends up blank and falls back to
        // the generic failure code.
        return result.ifBlank { "FIX68_ORACLE_FAILED" }
    }
}

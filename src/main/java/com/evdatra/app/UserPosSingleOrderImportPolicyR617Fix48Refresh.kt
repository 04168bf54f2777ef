/*
 * Answers every refresh with a failed Result coded FIX48_APP_VERSION_MISMATCH.
 */
package com.evdatra.app

import android.content.Context

suspend fun refreshFix48(context: Context): UserPosSingleOrderImportPolicyR617Fix48.Result {
    return UserPosSingleOrderImportPolicyR617Fix48.Result(false, "FIX48_APP_VERSION_MISMATCH")
}

/*
 * Sorts a background request result into a disposition by checking success, then auth, then
 * retryable cases, with everything else permanent.
 */
package com.evdatra.app

object BackgroundNetworkClassifier {
    fun classify(httpCode: Int, ok: Boolean = false, error: String = ""): BackgroundNetworkDisposition {
        if (httpCode in 200..299 && ok) return BackgroundNetworkDisposition.SUCCESS
        if (httpCode == 401 || httpCode == 403 || error.equals("auth_required", true) || error.equals("unauthorized", true)) return BackgroundNetworkDisposition.AUTH_REQUIRED
        // Reached only when earlier checks fail, so 200 with ok false and error network_error is
        // RETRYABLE, while plain 200 is PERMANENT.
        if (httpCode in setOf(408, 425, 429) || httpCode >= 500 || httpCode <= 0 || error.equals("network_error", true)) return BackgroundNetworkDisposition.RETRYABLE
        return BackgroundNetworkDisposition.PERMANENT
    }
}

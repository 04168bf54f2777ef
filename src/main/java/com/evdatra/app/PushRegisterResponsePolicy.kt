package com.evdatra.app

/**
 * Maps a push-register HTTP response to an [Outcome] and a result code.
 * `401`/`403` are reported as `AUTH_REQUIRED`, never as success or a transient failure.
 */
object PushRegisterResponsePolicy {

    enum class Outcome { SUCCESS, TRANSIENT, AUTH_REQUIRED, PERMANENT }

    data class Decision(val outcome: Outcome, val code: String)

    /**
     * @param httpCode HTTP status of the response.
     * @param bodyOk   `ok` flag from the body (only considered when 2xx).
     * @param recoverable recoverable hint (only considered on non-2xx).
     * @param serverError error text used as the code on failure (only considered on non-2xx).
     */
    fun classify(httpCode: Int, bodyOk: Boolean, recoverable: Boolean, serverError: String): Decision =
        when {
            /**
             * A 2xx with bodyOk false falls through, so recoverable and serverError decide it;
             * e.g. 200 with neither gives PERMANENT "HTTP_ERROR".
             */
            httpCode in 200..299 && bodyOk -> Decision(Outcome.SUCCESS, "REGISTERED")
            // 401/403 require re-authentication.
            httpCode == 401 || httpCode == 403 -> Decision(Outcome.AUTH_REQUIRED, "AUTH_REQUIRED")
            /**
             * Checked after the auth branch, so 401 or 403 stays AUTH_REQUIRED even when
             * recoverable is true.
             */
            recoverable || httpCode == 408 || httpCode == 425 || httpCode == 429 || httpCode in 500..599 ->
                Decision(Outcome.TRANSIENT, serverError.ifBlank { "SERVER_RECOVERABLE" })
            else -> Decision(Outcome.PERMANENT, serverError.ifBlank { "HTTP_ERROR" })
        }
}

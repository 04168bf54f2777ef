/*
 * Exports the R12 canonical archive for a transfer to a document URI and reports the result. If
 * the write throws, it tries to cancel the transfer, ignoring any error from that, and builds a
 * failure response carrying the error message. Either way, it clears the busy flag before
 * dispatching, so another export can start.
 */
package com.evdatra.app

import android.net.Uri
import org.json.JSONObject

internal fun MainActivity.exportCanonicalArchiveR12(
    transferId: String,
    uri: Uri,
    request: JSONObject,
) {
    // The success response needs the manifest returned by writeToDocument, so any exception from
    // the write goes to the failure branch.
    val response = runCatching {
        canonicalArchiveR12Response(
            ok = true,
            code = "CANONICAL_ARCHIVE_R12_EXPORT_VERIFIED",
            request = request,
            manifest = canonicalArchiveR12Bridge.writeToDocument(transferId, uri),
            error = "",
        )
    }.getOrElse { error ->
        runCatching { canonicalArchiveR12Bridge.cancel(transferId) }
        canonicalArchiveR12Response(
            ok = false,
            code = "CANONICAL_ARCHIVE_R12_EXPORT_FAILED",
            request = request,
            manifest = null,
            error = error.message ?: "canonical_archive_export_failed",
        )
    }
    // Cleared after either branch, so the busy flag cannot stay set after a failed export.
    canonicalArchiveR12Busy.set(false)
    dispatchCanonicalArchiveR12Result(response)
}

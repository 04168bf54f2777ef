/*
 * Exports an archive into the document at the given Uri through nativeArchiveR9Transfer. Success
 * or any thrown error becomes one response object, the busy flag is cleared, and the response is
 * dispatched.
 */
package com.evdatra.app

import android.net.Uri
import org.json.JSONObject

fun MainActivity.runNativeArchiveR9Export(
    uri: Uri,
    request: JSONObject
) {
    val response = runCatching {
        val file = nativeArchiveR9Transfer.exportToDocument(
            uri,
            request,
            stableDeviceId
        )

        nativeArchiveR9Response(
            true,
            "NATIVE_ARCHIVE_EXPORT_VERIFIED",
            request,
            file,
            ""
        )

    }.getOrElse { error ->

        nativeArchiveR9Response(
            false,
            "NATIVE_ARCHIVE_EXPORT_FAILED",
            request,
            null,
            error.message ?: "native_archive_export_failed"
        )
    }

    // Cleared on both outcomes, because runCatching turns every failure into the failed response.
    nativeArchiveR9Busy.set(false)

    dispatchNativeArchiveR9Result(
        response
    )
}

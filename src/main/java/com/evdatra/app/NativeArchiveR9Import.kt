/*
 * Imports an archive from the document at the given Uri through nativeArchiveR9Transfer. Success
 * or any thrown error becomes one response object, the busy flag is cleared, and the response is
 * dispatched.
 */
package com.evdatra.app

import android.net.Uri
import org.json.JSONObject

fun MainActivity.runNativeArchiveR9Import(
    uri: Uri,
    request: JSONObject
) {
    val response = runCatching {
        val file = nativeArchiveR9Transfer.importFromDocument(
            uri,
            request,
            stableDeviceId
        )

        nativeArchiveR9Response(
            true,
            "NATIVE_ARCHIVE_IMPORT_VERIFIED",
            request,
            file,
            ""
        )

    }.getOrElse { error ->

        nativeArchiveR9Response(
            false,
            "NATIVE_ARCHIVE_IMPORT_FAILED",
            request,
            null,
            error.message ?: "native_archive_import_failed"
        )
    }

    // Reset before dispatch on success and failure alike, so a new request can start.
    nativeArchiveR9Busy.set(false)

    dispatchNativeArchiveR9Result(
        response
    )
}

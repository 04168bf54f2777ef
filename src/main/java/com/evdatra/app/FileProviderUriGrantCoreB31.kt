/*
 * Holds fixed policy flags and the checks that decide whether a URI belongs to this app's
 * FileProvider or names an allowed provider root.
 */
package com.evdatra.app

import android.content.ContentResolver

object FileProviderUriGrantCoreB31 {
    const val CONTRACT_VERSION = "LK24H_FILEPROVIDER_URI_GRANT_CONTRACT_V1"
    const val PERSISTABLE_UPLOAD_GRANTS_ALLOWED = false
    const val FILE_SCHEME_SHARED = false
    const val MAX_LEGACY_GRANTS_PER_PASS = 256

    val allowedProviderRoots = setOf(
        "web_chooser",
        "device_local_downloads_internal",
        "device_local_downloads_external"
    )

    /**
     * The scheme is compared ignoring case, so "CONTENT" matches. The authority must equal
     * packageName plus ".fileprovider" exactly, and a null scheme or authority gives false.
     */
    fun isOwnProviderUri(scheme: String?, authority: String?, packageName: String): Boolean =
        scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true) &&
            authority == "$packageName.fileprovider"

    /**
     * A null name is never in the set, so it returns false.
     */
    fun isAllowedProviderRoot(name: String?): Boolean = name in allowedProviderRoots
}

package com.evdatra.app

/**
 * Secure file transfer contract markers.
 *
 * External download session headers stay blocked, file-scheme uploads and remote
 * deletes are not allowed, and no database migration or business mutation is performed.
 */
object SecureFileTransferContract {
    const val VERSION = "v20260720_app_secure_file_transfer_boundary_b26_r1_fixed_r1_locked"

    const val RELEASE = "LK24H_APP_SECURE_FILE_TRANSFER_BOUNDARY_B26_R1_FIXED_R1"

    const val CONTRACT_VERSION = "LK24H_SECURE_FILE_TRANSFER_CONTRACT_V1"

    const val REQUEST_HEADER = "X-LK24H-Secure-File-Transfer"

    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    const val CAPTURE_STALE_TTL_MS = 60L * 60L * 1000L

    const val MAX_SELECTED_ITEMS = 20

    /**
     * 512 MiB = 536,870,912 bytes.
     */
    const val MAX_SELECTED_FILE_BYTES = 512L * 1024L * 1024L

    const val DATABASE_MIGRATION = false

    const val BUSINESS_MUTATION = false

    const val REMOTE_FILE_DELETE_ALLOWED = false

    const val EXTERNAL_DOWNLOAD_SESSION_HEADERS_ALLOWED = false

    const val FILE_SCHEME_UPLOAD_ALLOWED = false
}

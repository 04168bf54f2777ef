/*
 * Declares the build's backup constants and creates the two SQLite tables that hold backup
 * provider sessions and receipts. Every CREATE statement uses IF NOT EXISTS, so ensureSchema can
 * run repeatedly without failing on an existing database. The manager calls it before each query.
 * It leaves existing tables as they are, so changing a column here does not alter a table that
 * already exists.
 */
package com.evdatra.app

import android.database.sqlite.SQLiteDatabase

object YorenBackupProviderContractR617Build35 {
    const val BUILD = 35
    const val VERSION_CODE = 670
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX35_BACKUP_PROVIDER_GOOGLE_DRIVE_FOUNDATION"
    const val LOCAL_DB_VERSION = 80
    const val BACKUP_SCHEMA = "YOREN_DEVICE_BACKUP_B35"
    const val BACKUP_SCHEMA_VERSION = 1
    const val TABLE_SESSIONS = "yoren_backup_provider_sessions_b35"
    const val TABLE_RECEIPTS = "yoren_backup_provider_receipts_b35"
    const val DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.file"
    const val MIME = "application/octet-stream"
    /**
     * 1024 × 1024 gives 1,048,576 bytes, or one MiB.
     */
    const val CHUNK_BYTES = 1024 * 1024
    const val SERVER_BUSINESS_WRITE_AUTHORITY_CHANGED = false
    const val RESTORE_CERTIFIED = false
    const val DEVICE_TO_SERVER_POS_AUTO_SYNC_ENABLED = false
    /**
     * 8 × 1024³ gives 8,589,934,592 bytes. This is beyond Int range, which is why every factor is
     * a Long.
     */
    const val MAX_REMOTE_BYTES = 8L * 1024L * 1024L * 1024L

    /**
     * The manager advertises only LOCAL_DOCUMENT and GOOGLE_DRIVE; FUTURE never appears in its
     * providers list.
     */
    enum class Provider { LOCAL_DOCUMENT, GOOGLE_DRIVE, FUTURE }

    fun ensureSchema(db: SQLiteDatabase) {
        // uploaded_bytes starts at 0 and counts toward total_bytes. upload_uri_sha256,
        // remote_object_id and failure_code are nullable, so a row can be inserted before those
        // values exist.
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS $TABLE_SESSIONS (
                    session_id TEXT PRIMARY KEY,
                    provider TEXT NOT NULL,
                    backup_set_id TEXT NOT NULL,
                    account_user_id INTEGER NOT NULL,
                    device_id TEXT NOT NULL,
                    provider_account TEXT,
                    encrypted_path TEXT NOT NULL,
                    encrypted_sha256 TEXT NOT NULL,
                    encrypted_md5 TEXT NOT NULL,
                    manifest_sha256 TEXT NOT NULL,
                    total_bytes INTEGER NOT NULL,
                    uploaded_bytes INTEGER NOT NULL DEFAULT 0,
                    upload_uri_sha256 TEXT,
                    remote_object_id TEXT,
                    state TEXT NOT NULL,
                    failure_code TEXT,
                    created_at TEXT NOT NULL,
                    updated_at TEXT NOT NULL
                )
            """.trimIndent()
        )
        // Leading columns account_user_id and device_id let lookups for one account and device use
        // this index. Adding provider, state and updated_at narrows the lookup further in that
        // order.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_yoren_b35_sessions_scope ON $TABLE_SESSIONS(account_user_id,device_id,provider,state,updated_at)")
        // session_id has no foreign key, so SQLite does not check that a receipt's session exists.
        // restore_certified defaults to 0.
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS $TABLE_RECEIPTS (
                    receipt_id TEXT PRIMARY KEY,
                    session_id TEXT NOT NULL,
                    provider TEXT NOT NULL,
                    backup_set_id TEXT NOT NULL,
                    account_user_id INTEGER NOT NULL,
                    device_id TEXT NOT NULL,
                    remote_object_id TEXT NOT NULL,
                    remote_name TEXT NOT NULL,
                    remote_size INTEGER NOT NULL,
                    remote_md5 TEXT NOT NULL,
                    encrypted_sha256 TEXT NOT NULL,
                    manifest_sha256 TEXT NOT NULL,
                    verification_state TEXT NOT NULL,
                    restore_certified INTEGER NOT NULL DEFAULT 0,
                    created_at TEXT NOT NULL
                )
            """.trimIndent()
        )
        // capabilities filters receipts on account_user_id and device_id, which matches this
        // index's prefix. verification_state is not indexed and is checked per row.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_yoren_b35_receipts_scope ON $TABLE_RECEIPTS(account_user_id,device_id,provider,created_at)")
    }
}

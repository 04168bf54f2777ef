/*
 * Builds a JSON capabilities report for one account and device. It first ensures the backup tables
 * exist. It then takes readiness from the Build29 restore code, passes it through the Build34
 * dataset step, and counts remotely verified receipts. Finally it joins these with fixed constants
 * and flags.
 */
package com.evdatra.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

object YorenBackupProviderManagerR617Build35 {

    fun capabilities(context: Context, db: SQLiteDatabase, accountId: Long, deviceId: String): JSONObject {
        // This must run before the COUNT query, or that query would fail on a fresh database where
        // the receipts table is missing.
        YorenBackupProviderContractR617Build35.ensureSchema(db)
        val base = YorenDeviceBackupRestoreR617Build29.readiness(context, db, accountId, deviceId)
        val readiness = YorenDatasetGenerationR617Build34.augmentReadiness(context, db, accountId, deviceId, base)
        // COUNT(*) always returns one row, so the fallback of 0 only applies if that row cannot be
        // read. use closes the cursor even when the query throws.
        val receiptCount = db.rawQuery(
            "SELECT COUNT(*) FROM ${YorenBackupProviderContractR617Build35.TABLE_RECEIPTS} WHERE account_user_id=? AND device_id=? AND verification_state='REMOTE_OBJECT_VERIFIED'",
            arrayOf(accountId.toString(), deviceId)
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        // restore_certified is written as a literal false here rather than read from
        // RESTORE_CERTIFIED, and providers omits FUTURE.
        return JSONObject()
            .put("release", YorenBackupProviderContractR617Build35.RELEASE)
            .put("backup_schema", YorenBackupProviderContractR617Build35.BACKUP_SCHEMA)
            .put("backup_schema_version", YorenBackupProviderContractR617Build35.BACKUP_SCHEMA_VERSION)
            .put("providers", JSONArray().put(YorenBackupProviderContractR617Build35.Provider.LOCAL_DOCUMENT.name).put(YorenBackupProviderContractR617Build35.Provider.GOOGLE_DRIVE.name))
            .put("google_drive_scope", YorenBackupProviderContractR617Build35.DRIVE_SCOPE)
            .put("google_drive_resumable", true)
            .put("oauth_access_token_persisted", false)
            .put("resumable_uri_keystore_encrypted", true)
            .put("remote_verification", "SIZE+MD5+SHA256_PROPERTY+MANIFEST_PROPERTY")
            .put("verified_device_data_only", true)
            .put("generation_readiness", readiness)
            .put("remote_verified_receipts", receiptCount)
            .put("restore_certified", false)
            .put("next_gate", "BUILD36_CLEAN_STATE_RESTORE_CERTIFICATION")
            .put("server_mutation", false)
    }
}

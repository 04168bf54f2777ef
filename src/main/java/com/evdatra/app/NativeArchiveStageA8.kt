/*
 * Adds the A8 store for device-signed proof records to the local archive database and checks it.
 * ensure creates the proofs table and its two indexes, writes the signing, retention and
 * server-delete gates, and overwrites the schema meta keys with A8's values. verifyOrThrow then
 * confirms that the table and indexes exist in sqlite_master and that the gates hold that state.
 * Each write goes through insertWithOnConflict with replace and throws on -1, and each read closes
 * its cursor through use.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object NativeArchiveStageA8{
const val VERSION="v20260716_native_offline_archive_stage_a8_signed_proof_report_only_r1"
const val RELEASE="LK24H_NATIVE_OFFLINE_ARCHIVE_STAGE_A8_SIGNED_PROOF_REPORT_ONLY_R1"
const val RUNTIME="A8_DEVICE_KEY_SIGNED_PROOF_VERIFIED_REPORT_ONLY"
const val SCHEMA_VERSION=8
const val DB_VERSION=73
const val PROOFS_TABLE="native_archive_signed_proofs"

fun ensure(db:SQLiteDatabase){
    // IF NOT EXISTS leaves an existing table untouched, so column or constraint edits here only
    // reach databases that lack the table. The CHECK clauses pin proof_retention_eligible,
    // server_delete_allowed and server_mutation to 0, so SQLite itself rejects any insert or
    // update that tries 1. UNIQUE(challenge_id,device_id) lets each challenge be recorded once per
    // device. The cascade acts only when SQLite foreign key enforcement is on for the connection.
    db.execSQL("""CREATE TABLE IF NOT EXISTS $PROOFS_TABLE(
                local_proof_id TEXT PRIMARY KEY,
                record_key TEXT NOT NULL,
                canonical_key TEXT NOT NULL,
                domain TEXT NOT NULL CHECK(domain IN('store_order','driver_trip')),
                role TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id TEXT NOT NULL,
                challenge_id TEXT NOT NULL,
                challenge_nonce_checksum TEXT NOT NULL,
                challenge_expires_at TEXT NOT NULL,
                source_page TEXT NOT NULL,
                key_fingerprint TEXT NOT NULL,
                payload_checksum TEXT NOT NULL,
                full_content_checksum TEXT NOT NULL,
                source_revision TEXT NOT NULL DEFAULT '',
                signed_payload_checksum TEXT NOT NULL,
                signature_b64 TEXT NOT NULL,
                verification_state TEXT NOT NULL CHECK(verification_state IN('SIGNED_LOCAL_REPORT_ONLY','SERVER_ACK_REPORTED','SERVER_REJECTED_REPORTED')),
                server_receipt_id TEXT,
                server_result_code TEXT,
                created_at TEXT NOT NULL,
                updated_at TEXT NOT NULL,
                proof_retention_eligible INTEGER NOT NULL DEFAULT 0 CHECK(proof_retention_eligible=0),
                server_delete_allowed INTEGER NOT NULL DEFAULT 0 CHECK(server_delete_allowed=0),
                server_mutation INTEGER NOT NULL DEFAULT 0 CHECK(server_mutation=0),
                UNIQUE(challenge_id,device_id),
                FOREIGN KEY(record_key) REFERENCES native_archive_records(record_key) ON DELETE CASCADE
            )""")
    // Serves lookups filtered by account, domain, role and device, with the newest created_at
    // first.
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_archive_signed_proof_scope ON $PROOFS_TABLE(account_id,domain,role,device_id,created_at DESC)")
    // Serves lookups of one canonical_key's proofs on one device, newest first.
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_archive_signed_proof_canonical ON $PROOFS_TABLE(canonical_key,device_id,created_at DESC)")
    gate(db,"proof_signing_enabled",true,"A8 Android-Keystore signed report-only evidence")
    gate(db,"proof_retention_enabled",false,"A8 proof is report-only and cannot authorize retention")
    gate(db,"server_delete_enabled",false,"Permanently false in native archive")
    meta(db,"native_archive_schema_version","8");meta(db,"native_archive_release",RELEASE);meta(db,"native_archive_version",VERSION);meta(db,"native_archive_runtime",RUNTIME)
}

fun verifyOrThrow(db:SQLiteDatabase){
    // Existence is checked by name and type in sqlite_master, not by columns or constraints.
    if(!table(db,PROOFS_TABLE))throw IllegalStateException("a8_signed_proof_table_missing")
    if(!index(db,"idx_native_archive_signed_proof_scope"))throw IllegalStateException("a8_signed_proof_scope_index_missing")
    if(!index(db,"idx_native_archive_signed_proof_canonical"))throw IllegalStateException("a8_signed_proof_canonical_index_missing")
    // value reads a missing gate row as off, so this throws if ensure has not written the gate.
    if(!value(db,"proof_signing_enabled"))throw IllegalStateException("a8_proof_signing_gate_off")
    if(value(db,"proof_retention_enabled"))throw IllegalStateException("a8_proof_retention_must_be_off")
    if(value(db,"server_delete_enabled"))throw IllegalStateException("a8_server_delete_must_be_off")
}

private fun gate(db:SQLiteDatabase,key:String,enabled:Boolean,reason:String){
    val row=ContentValues().apply{put("gate_key",key);put("enabled",if(enabled)1 else 0);put("reason",reason);put("updated_at",now())}
    if(db.insertWithOnConflict("native_archive_feature_gates",null,row,SQLiteDatabase.CONFLICT_REPLACE)==-1L)throw IllegalStateException("a8_gate_write:$key")
}
private fun meta(db:SQLiteDatabase,key:String,value:String){
    val row=ContentValues().apply{put("meta_key",key);put("meta_value",value);put("updated_at",now())}
    if(db.insertWithOnConflict("native_archive_schema_meta",null,row,SQLiteDatabase.CONFLICT_REPLACE)==-1L)throw IllegalStateException("a8_meta_write:$key")
}
/**
 * Returns true only when the gate row exists and enabled is exactly 1.
 */
private fun value(db:SQLiteDatabase,key:String):Boolean=db.rawQuery("SELECT enabled FROM native_archive_feature_gates WHERE gate_key=?",arrayOf(key)).use{it.moveToFirst()&&it.getInt(0)==1}
private fun table(db:SQLiteDatabase,name:String):Boolean=db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",arrayOf(name)).use{it.moveToFirst()}
private fun index(db:SQLiteDatabase,name:String):Boolean=db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='index' AND name=?",arrayOf(name)).use{it.moveToFirst()}
private fun now():String=SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US).apply{timeZone=TimeZone.getTimeZone("UTC")}.format(Date())
}

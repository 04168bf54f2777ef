/*
 * Sets up and checks the local-delete tombstone stage of the archive. ensure creates a delete
 * ledger with no foreign key to native_archive_records, so tombstones remain after the record rows
 * they describe are removed. It indexes the ledger by scope and replaces three gate rows and the
 * shared schema-meta rows. verifyOrThrow requires the ledger, its index, local delete turned on
 * and server delete turned off.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object NativeArchiveStageA6 {
    const val SCHEMA_VERSION=6
    const val DB_VERSION=71
    const val VERSION="v20260716_native_offline_archive_stage_a6_local_delete_tombstone_r1"
    const val RELEASE="LK24H_NATIVE_OFFLINE_ARCHIVE_STAGE_A6_LOCAL_DELETE_TOMBSTONE_R1"
    const val RUNTIME="A6_LOCAL_DELETE_TOMBSTONE_CURRENT_DEVICE_ONLY"
    const val DELETE_LEDGER="native_archive_local_delete_ledger"

    fun ensure(db:SQLiteDatabase){
        // The database rejects a ledger row inserted with server_row_missing 0 or server_mutation
        // 1. metadata_deleted and file_deleted record metadata removal and file removal
        // independently, each as 0 or 1.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $DELETE_LEDGER(
                delete_id TEXT PRIMARY KEY,
                record_key TEXT NOT NULL,
                canonical_key TEXT NOT NULL,
                domain TEXT NOT NULL,
                role TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id TEXT NOT NULL,
                server_row_missing INTEGER NOT NULL CHECK(server_row_missing=1),
                metadata_deleted INTEGER NOT NULL CHECK(metadata_deleted IN(0,1)),
                file_deleted INTEGER NOT NULL CHECK(file_deleted IN(0,1)),
                deleted_at TEXT NOT NULL,
                server_mutation INTEGER NOT NULL DEFAULT 0 CHECK(server_mutation=0)
            )
        """.trimIndent())
        // Scope columns come first and deleted_at DESC last, so one scope's tombstones can be read
        // newest first.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_archive_local_delete_scope ON $DELETE_LEDGER(account_id,role,device_id,deleted_at DESC)")
        upsertGate(db,"local_delete_enabled",true,"A6 current-device local-only delete with tombstone")
        upsertGate(db,"proof_retention_enabled",false,"A6 local delete emits no retention proof")
        upsertGate(db,"server_delete_enabled",false,"Permanently false")
        upsertMeta(db,"native_archive_schema_version",SCHEMA_VERSION.toString())
        upsertMeta(db,"native_archive_release",RELEASE)
        upsertMeta(db,"native_archive_version",VERSION)
        upsertMeta(db,"native_archive_runtime",RUNTIME)
    }
    /**
     * Only two of the three gates written by ensure are checked here; proof_retention_enabled is
     * not read.
     */
    fun verifyOrThrow(db:SQLiteDatabase){
        check(tableExists(db,DELETE_LEDGER)){"a6_delete_ledger_missing"}
        check(indexExists(db,"idx_native_archive_local_delete_scope")){"a6_delete_index_missing"}
        check(gateValue(db,"local_delete_enabled")){"a6_delete_gate_off"}
        check(!gateValue(db,"server_delete_enabled")){"a6_server_delete_must_be_off"}
    }
    /**
     * Uses the same replace-by-key write as the other stages, written inline, and also throws when
     * insertWithOnConflict returns -1.
     */
    private fun upsertGate(db:SQLiteDatabase,k:String,v:Boolean,r:String){
        db.insertWithOnConflict("native_archive_feature_gates",null,ContentValues().apply{put("gate_key",k);put("enabled",if(v)1 else 0);put("reason",r);put("updated_at",nowIso())},SQLiteDatabase.CONFLICT_REPLACE).also{check(it!=-1L){"a6_gate_write:$k"}}
    }
    private fun upsertMeta(db:SQLiteDatabase,k:String,v:String){
        db.insertWithOnConflict("native_archive_schema_meta",null,ContentValues().apply{put("meta_key",k);put("meta_value",v);put("updated_at",nowIso())},SQLiteDatabase.CONFLICT_REPLACE).also{check(it!=-1L){"a6_meta_write:$k"}}
    }
    /**
     * Without LIMIT 1, moveToFirst still looks only at the first matching row; no row reads as
     * false.
     */
    private fun gateValue(db:SQLiteDatabase,k:String)=db.rawQuery("SELECT enabled FROM native_archive_feature_gates WHERE gate_key=?", arrayOf(k)).use{it.moveToFirst() && it.getInt(0)==1}
    private fun tableExists(db:SQLiteDatabase,n:String)=db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(n)).use{it.moveToFirst()}
    private fun indexExists(db:SQLiteDatabase,n:String)=db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='index' AND name=?", arrayOf(n)).use{it.moveToFirst()}
    /**
     * Builds a new formatter on each call, pinned to UTC so the literal Z is true.
     */
    private fun nowIso():String=SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US).apply{timeZone=TimeZone.getTimeZone("UTC")}.format(Date())
}

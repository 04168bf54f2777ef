/*
 * Creates and checks the A10 readiness-seal table in the native archive SQLite database. ensure
 * builds the table with CHECK constraints that accept only rows carrying DB version 75, schema 10,
 * zero missing tables, zero danger gates and zero retention or server flags. It then adds a scope
 * index and replaces three feature gates and four metadata rows. verifyOrThrow reads sqlite_master
 * and the gates back and throws IllegalStateException at the first missing or wrong item. Both
 * methods need native_archive_feature_gates and native_archive_schema_meta to exist already,
 * because ensure does not create them.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** A10 final cumulative local-readiness seal. No export, retention, delete or server action. */
internal object NativeArchiveStageA10 {
    /**
     * The CHECK constraints in ensure hard-code 75 and 10, so changing only these constants leaves
     * the table rejecting rows that carry the new values.
     */
    const val SCHEMA_VERSION = 10; const val DB_VERSION = 75
    const val RELEASE = "LK24H_NATIVE_OFFLINE_ARCHIVE_STAGE_A10_FINAL_CUMULATIVE_INTEGRATION_R1"
    const val RUNTIME = "A10_FINAL_CUMULATIVE_LOCAL_READINESS_SEAL"; const val VERSION = "v20260716_native_offline_archive_stage_a10_final_cumulative_integration_r1"
    const val READINESS_TABLE = "native_archive_final_readiness_seals"

    fun ensure(db: SQLiteDatabase) {
        // IF NOT EXISTS leaves an existing table as it is, so changed columns or constraints here
        // never reach a database that already has the table. A BLOCKED_LOCAL_ARCHIVE row must
        // still have missing_table_count and danger_gate_count at 0, so a blocked seal can only
        // record its cause in the other counts.
        db.execSQL("""CREATE TABLE IF NOT EXISTS $READINESS_TABLE(
            seal_id TEXT PRIMARY KEY,
            account_id TEXT NOT NULL,
            device_id TEXT NOT NULL,
            app_version_code INTEGER NOT NULL,
            db_version INTEGER NOT NULL CHECK(db_version=75),
            schema_version INTEGER NOT NULL CHECK(schema_version=10),
            required_table_count INTEGER NOT NULL,
            missing_table_count INTEGER NOT NULL CHECK(missing_table_count=0),
            danger_gate_count INTEGER NOT NULL CHECK(danger_gate_count=0),
            incomplete_count INTEGER NOT NULL,
            corrupt_count INTEGER NOT NULL,
            unresolved_integrity_count INTEGER NOT NULL,
            open_recovery_count INTEGER NOT NULL,
            orphan_file_count INTEGER NOT NULL,
            temporary_file_count INTEGER NOT NULL,
            storage_state TEXT NOT NULL CHECK(storage_state IN ('OK','LOW','CRITICAL','UNKNOWN')),
            maintenance_state TEXT NOT NULL,
            readiness_state TEXT NOT NULL CHECK(readiness_state IN ('READY_LOCAL_ARCHIVE','BLOCKED_LOCAL_ARCHIVE')),
            report_json TEXT NOT NULL DEFAULT '{}',
            created_at TEXT NOT NULL,
            retention_eligible INTEGER NOT NULL DEFAULT 0 CHECK(retention_eligible=0),
            server_delete_allowed INTEGER NOT NULL DEFAULT 0 CHECK(server_delete_allowed=0),
            server_mutation INTEGER NOT NULL DEFAULT 0 CHECK(server_mutation=0)
        )""")
        // Serves newest-first lookups per account and device. created_at is text, so DESC gives
        // time order only for fixed-width UTC strings such as those now() produces.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_archive_final_readiness_scope ON $READINESS_TABLE(account_id,device_id,created_at DESC)")
        // Every ensure call rewrites these gates, so a gate changed elsewhere is reset here. This
        // works as an overwrite only if gate_key is unique in the gates table.
        gate(db,"final_self_check_enabled",true,"A10 local-only final readiness; no server authorization")
        gate(db,"proof_retention_enabled",false,"A10 signed proof remains report-only")
        gate(db,"server_delete_enabled",false,"A10 server delete remains off")
        // NativeArchiveStageA3 writes the same four metadata keys, so the values stored come from
        // whichever stage ran ensure last.
        meta(db,"native_archive_schema_version","10"); meta(db,"native_archive_release",RELEASE); meta(db,"native_archive_version",VERSION); meta(db,"native_archive_runtime",RUNTIME)
    }
    /**
     * Checks only that the table, index and gates are present by name. It does not compare
     * metadata or the table's constraints.
     */
    fun verifyOrThrow(db: SQLiteDatabase) {
        if(!table(db,READINESS_TABLE))throw IllegalStateException("a10_readiness_table_missing")
        if(!index(db,"idx_native_archive_final_readiness_scope"))throw IllegalStateException("a10_readiness_index_missing")
        if(!gateValue(db,"final_self_check_enabled"))throw IllegalStateException("a10_final_self_check_gate_off")
        // A missing gate row reads as false, so absent danger gates pass, while an absent
        // self-check gate fails above.
        if(gateValue(db,"proof_retention_enabled")||gateValue(db,"server_delete_enabled"))throw IllegalStateException("a10_danger_gate_enabled")
    }
    /**
     * insertWithOnConflict returns -1 on failure; the exception names the key that could not be
     * written.
     */
    private fun gate(db:SQLiteDatabase,key:String,enabled:Boolean,reason:String){val v=ContentValues();v.put("gate_key",key);v.put("enabled",if(enabled)1 else 0);v.put("reason",reason);v.put("updated_at",now());if(db.insertWithOnConflict("native_archive_feature_gates",null,v,SQLiteDatabase.CONFLICT_REPLACE)==-1L)throw IllegalStateException("a10_gate:$key")}
    private fun meta(db:SQLiteDatabase,key:String,value:String){val v=ContentValues();v.put("meta_key",key);v.put("meta_value",value);v.put("updated_at",now());if(db.insertWithOnConflict("native_archive_schema_meta",null,v,SQLiteDatabase.CONFLICT_REPLACE)==-1L)throw IllegalStateException("a10_meta:$key")}
    /**
     * true only when a row exists and enabled is exactly 1.
     */
    private fun gateValue(db:SQLiteDatabase,key:String):Boolean=db.rawQuery("SELECT enabled FROM native_archive_feature_gates WHERE gate_key=?",arrayOf(key)).use{it.moveToFirst()&&it.getInt(0)==1}
    private fun table(db:SQLiteDatabase,name:String):Boolean=db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",arrayOf(name)).use{it.moveToFirst()}
    private fun index(db:SQLiteDatabase,name:String):Boolean=db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='index' AND name=?",arrayOf(name)).use{it.moveToFirst()}
    /**
     * Builds a new formatter on each call because SimpleDateFormat is not thread-safe. It yields
     * millisecond UTC text ending in a literal Z.
     */
    private fun now()=SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US).apply{timeZone=TimeZone.getTimeZone("UTC")}.format(Date())
}

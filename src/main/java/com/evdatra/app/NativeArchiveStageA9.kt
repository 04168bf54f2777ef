/*
 * Sets up the A9 tables that record bounded local maintenance runs and storage health snapshots,
 * and checks them. ensure creates the runs and health tables with their three indexes, writes the
 * maintenance, retention and server-delete gates, and overwrites the schema meta keys with A9's
 * values. verifyOrThrow confirms those objects and gate states. storageState maps a free-byte
 * count to one of the three labels that the health table's storage_state CHECK accepts, so its
 * result can be stored directly.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object NativeArchiveStageA9{
const val VERSION="v20260716_native_offline_archive_stage_a9_scale_recovery_hardening_r1"
const val RELEASE="LK24H_NATIVE_OFFLINE_ARCHIVE_STAGE_A9_SCALE_RECOVERY_HARDENING_R1"
const val RUNTIME="A9_BOUNDED_SCALE_RECOVERY_MAINTENANCE"
const val SCHEMA_VERSION=9
const val DB_VERSION=74
const val RUNS_TABLE="native_archive_maintenance_runs"
const val HEALTH_TABLE="native_archive_health_snapshots"

fun ensure(db:SQLiteDatabase){
// The CHECK caps each run at 1 to 100 records and 1 to 100 files, so inserting a limit of 0 or 101
// fails the constraint. The requested_, effective_ and last_ position columns default to empty
// strings and every counter defaults to 0. A fresh run row therefore needs only its ids, limits,
// state and timestamps. server_mutation is fixed at 0.
db.execSQL("""CREATE TABLE IF NOT EXISTS $RUNS_TABLE(
            run_id TEXT PRIMARY KEY,
            resumed_from_run_id TEXT,
            account_id TEXT NOT NULL,
            device_id TEXT NOT NULL,
            requested_after_record_key TEXT NOT NULL DEFAULT '',
            effective_after_record_key TEXT NOT NULL DEFAULT '',
            last_record_key TEXT NOT NULL DEFAULT '',
            requested_after_file_path TEXT NOT NULL DEFAULT '',
            effective_after_file_path TEXT NOT NULL DEFAULT '',
            last_file_path TEXT NOT NULL DEFAULT '',
            record_limit INTEGER NOT NULL CHECK(record_limit BETWEEN 1 AND 100),
            file_limit INTEGER NOT NULL CHECK(file_limit BETWEEN 1 AND 100),
            scanned_count INTEGER NOT NULL DEFAULT 0,
            verified_count INTEGER NOT NULL DEFAULT 0,
            corrupt_count INTEGER NOT NULL DEFAULT 0,
            missing_file_count INTEGER NOT NULL DEFAULT 0,
            orphan_file_count INTEGER NOT NULL DEFAULT 0,
            temporary_file_count INTEGER NOT NULL DEFAULT 0,
            state TEXT NOT NULL,
            started_at TEXT NOT NULL,
            checkpoint_at TEXT NOT NULL,
            completed_at TEXT,
            detail_json TEXT NOT NULL DEFAULT '{}',
            server_mutation INTEGER NOT NULL DEFAULT 0 CHECK(server_mutation=0)
        )""")
db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_archive_maintenance_scope ON $RUNS_TABLE(account_id,device_id,started_at DESC)")
// Supports finding runs by state, ordered by checkpoint time.
db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_archive_maintenance_state ON $RUNS_TABLE(state,checkpoint_at)")
// Each snapshot belongs to one run; with SQLite foreign keys on, deleting the run deletes its
// snapshots.
db.execSQL("""CREATE TABLE IF NOT EXISTS $HEALTH_TABLE(
            snapshot_id TEXT PRIMARY KEY,
            run_id TEXT NOT NULL,
            account_id TEXT NOT NULL,
            device_id TEXT NOT NULL,
            record_count INTEGER NOT NULL,
            corrupt_count INTEGER NOT NULL,
            recovery_open_count INTEGER NOT NULL,
            orphan_file_count INTEGER NOT NULL,
            temporary_file_count INTEGER NOT NULL,
            free_bytes INTEGER NOT NULL,
            storage_state TEXT NOT NULL CHECK(storage_state IN ('OK','LOW','CRITICAL')),
            captured_at TEXT NOT NULL,
            detail_json TEXT NOT NULL DEFAULT '{}',
            FOREIGN KEY(run_id) REFERENCES $RUNS_TABLE(run_id) ON DELETE CASCADE
        )""")
db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_archive_health_scope ON $HEALTH_TABLE(account_id,device_id,captured_at DESC)")
gate(db,"maintenance_enabled",true,"A9 bounded local maintenance; no network")
gate(db,"proof_retention_enabled",false,"A9 proof remains report-only")
gate(db,"server_delete_enabled",false,"A9 server delete permanently off")
meta(db,"native_archive_schema_version","9");meta(db,"native_archive_release",RELEASE);meta(db,"native_archive_version",VERSION);meta(db,"native_archive_runtime",RUNTIME)
}

fun verifyOrThrow(db:SQLiteDatabase){
if(!table(db,RUNS_TABLE)||!table(db,HEALTH_TABLE))throw IllegalStateException("a9_maintenance_tables_missing")
// Checks each index in turn and names the first missing one in the exception.
for(name in listOf("idx_native_archive_maintenance_scope","idx_native_archive_maintenance_state","idx_native_archive_health_scope"))
if(!index(db,name))throw IllegalStateException("a9_index_missing:$name")
if(!value(db,"maintenance_enabled"))throw IllegalStateException("a9_maintenance_gate_off")
// Both must-be-off gates share one error code, raised if either reads as on.
if(value(db,"proof_retention_enabled")||value(db,"server_delete_enabled"))throw IllegalStateException("a9_danger_gate_enabled")
}

/**
 * Thresholds are strict: below 64 MiB (67,108,864 bytes) is CRITICAL and below 256 MiB
 * (268,435,456 bytes) is LOW. For example, 100 MiB gives LOW, exactly 64 MiB also gives LOW, and a
 * negative count gives CRITICAL.
 */
fun storageState(freeBytes:Long):String=when{
freeBytes<64L*1024L*1024L->"CRITICAL"
freeBytes<256L*1024L*1024L->"LOW"
else->"OK"
}

private fun gate(db:SQLiteDatabase,key:String,enabled:Boolean,reason:String){
val row=ContentValues().apply{put("gate_key",key);put("enabled",if(enabled)1 else 0);put("reason",reason);put("updated_at",now())}
if(db.insertWithOnConflict("native_archive_feature_gates",null,row,SQLiteDatabase.CONFLICT_REPLACE)==-1L)throw IllegalStateException("a9_gate:$key")
}
private fun meta(db:SQLiteDatabase,key:String,value:String){
val row=ContentValues().apply{put("meta_key",key);put("meta_value",value);put("updated_at",now())}
if(db.insertWithOnConflict("native_archive_schema_meta",null,row,SQLiteDatabase.CONFLICT_REPLACE)==-1L)throw IllegalStateException("a9_meta:$key")
}
/**
 * A missing gate row reads as false, so a required-on gate fails and a must-be-off gate passes.
 */
private fun value(db:SQLiteDatabase,key:String):Boolean=db.rawQuery("SELECT enabled FROM native_archive_feature_gates WHERE gate_key=?",arrayOf(key)).use{it.moveToFirst()&&it.getInt(0)==1}
private fun table(db:SQLiteDatabase,name:String):Boolean=db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",arrayOf(name)).use{it.moveToFirst()}
private fun index(db:SQLiteDatabase,name:String):Boolean=db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='index' AND name=?",arrayOf(name)).use{it.moveToFirst()}
private fun now():String=SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US).apply{timeZone=TimeZone.getTimeZone("UTC")}.format(Date())
}

/*
 * Seeds and checks the A7 stage of the local archive settings: ensure writes four rows into
 * native_archive_feature_gates, turning export and import on and keeping proof retention and
 * server delete off, then writes this stage's constants into the schema meta keys. verifyOrThrow
 * reads the same gates back and throws if any differs from that state. ensure must run before
 * verifyOrThrow, or the two required-on gates read as off.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object NativeArchiveStageA7{
const val VERSION="v20260716_native_offline_archive_stage_a7_export_import_checksum_r1"
const val RELEASE="LK24H_NATIVE_OFFLINE_ARCHIVE_STAGE_A7_EXPORT_IMPORT_CHECKSUM_R1"
const val RUNTIME="A7_EXPORT_IMPORT_LOCAL_ONLY_CHECKSUM_VERIFIED"
const val SCHEMA_VERSION=7
const val DB_VERSION=72
fun ensure(db:SQLiteDatabase){
gate(db,"export_enabled",true,"A7 checksum ZIP export")
gate(db,"import_enabled",true,"A7 verified local-only import")
gate(db,"proof_retention_enabled",false,"Imported archive never produces retention proof")
gate(db,"server_delete_enabled",false,"Permanently false")
meta(db,"native_archive_schema_version","7");meta(db,"native_archive_release",RELEASE);meta(db,"native_archive_version",VERSION);meta(db,"native_archive_runtime",RUNTIME)
}
fun verifyOrThrow(db:SQLiteDatabase){
if(!value(db,"export_enabled"))throw IllegalStateException("a7_export_gate_off")
if(!value(db,"import_enabled"))throw IllegalStateException("a7_import_gate_off")
if(value(db,"proof_retention_enabled"))throw IllegalStateException("a7_proof_must_be_off")
if(value(db,"server_delete_enabled"))throw IllegalStateException("a7_server_delete_must_be_off")
}
/**
 * CONFLICT_REPLACE replaces a row that clashes on a unique constraint instead of aborting the
 * insert; a -1 result means no row was written, and it becomes an exception carrying the key.
 */
private fun gate(db:SQLiteDatabase,k:String,v:Boolean,r:String){val c=ContentValues().apply{put("gate_key",k);put("enabled",if(v)1 else 0);put("reason",r);put("updated_at",now())};if(db.insertWithOnConflict("native_archive_feature_gates",null,c,SQLiteDatabase.CONFLICT_REPLACE)==-1L)throw IllegalStateException("a7_gate:$k")}
private fun meta(db:SQLiteDatabase,k:String,v:String){val c=ContentValues().apply{put("meta_key",k);put("meta_value",v);put("updated_at",now())};if(db.insertWithOnConflict("native_archive_schema_meta",null,c,SQLiteDatabase.CONFLICT_REPLACE)==-1L)throw IllegalStateException("a7_meta:$k")}
private fun now()=SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US).apply{timeZone=TimeZone.getTimeZone("UTC")}.format(Date())
/**
 * A missing gate row yields false, so an absent required gate fails verification while an absent
 * must-be-off gate passes.
 */
private fun value(db:SQLiteDatabase,k:String):Boolean=db.rawQuery("SELECT enabled FROM native_archive_feature_gates WHERE gate_key=?",arrayOf(k)).use{it.moveToFirst()&&it.getInt(0)==1}
}

/*
 * Checks that the running build matches a frozen version code and reports the result as JSON.
 * evaluate needs a stored profile payload and passes it to verifyProfile. Any exception along the
 * way becomes a failed Gate carrying the sanitized message. status wraps that outcome with release
 * metadata and activation flags fixed to false.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

object PosOfflineFinalFreezeR617Fix15{
 const val SCHEMA_VERSION=15; const val STAGE="R617-FIX15"; const val RELEASE="YOREN_POS_OFFLINE_FINAL_APP_FREEZE_R617_FIX15"; const val SOURCE_PARENT_STAGE="R617-FIX14"; const val EXPECTED_APP_VERSION_CODE=670; const val VERSION_NAME="670.0-pos-offline-final-freeze-r617-fix15-a31-rc1"
 data class Gate(val ok:Boolean,val code:String)
 fun evaluate(context:Context):Gate=runCatching{val payload=PosOfflineOperationalProfileStoreR617A17.payload(context.applicationContext)?:throw IllegalStateException("FIX15_PROFILE_MISSING");val gate=verifyProfile(context.applicationContext,payload);if(!gate.ok)throw IllegalStateException(gate.code);gate}.getOrElse{Gate(false,sanitize(it.message?:it.javaClass.simpleName))}
 /**
  * Only the comparison of BuildConfig.VERSION_CODE with 670 decides the result; a mismatch is
  * thrown and then caught into a failed Gate.
  */
 fun verifyProfile(context:Context,profile:JSONObject):Gate=runCatching{
   if(BuildConfig.VERSION_CODE!=EXPECTED_APP_VERSION_CODE)throw IllegalStateException("FIX15_APP_VERSION_MISMATCH")
   Gate(true,"FIX15_APP_FROZEN_TARGET_VERSION_CODE_DEFERRED")
 }.getOrElse{Gate(false,sanitize(it.message?:it.javaClass.simpleName))}
 @Throws(JSONException::class) fun status(context:Context)=evaluate(context).let{g->JSONObject().put("release",RELEASE).put("stage",STAGE).put("schema_version",SCHEMA_VERSION).put("expected_app_version_code",EXPECTED_APP_VERSION_CODE).put("app_version_code",BuildConfig.VERSION_CODE).put("ok",g.ok).put("code",g.code).put("production_activation",false).put("automatic_sync_enabled",false).put("production_import_enabled",false)}
 /**
  * Each run of characters other than A-Z, 0-9 and underscore collapses into one underscore. For
  * example, "bad: input!" becomes "BAD_INPUT". Text made only of symbols falls back to
  * FIX15_FAILED.
  */
 private fun sanitize(raw:String)=raw.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]+"),"_").trim('_').take(96).ifBlank{"FIX15_FAILED"}
}

/*
 * Reads a locally stored policy record for the signed-in user. It accepts the record only when its
 * stage and user match and its signed policy passes a chain of consistency checks. The result is
 * exposed as raw JSON, as a Gate of clamped sync switches and limits, or as a Verification of
 * timestamps. gate and verification each repeat the record checks of verifiedPolicy before mapping
 * fields. refresh runs on the IO dispatcher but returns a fixed failure result without touching
 * the stored record.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UserPosFinalSyncPolicyR617Fix53 {
    const val RELEASE="YOREN_APP_POS_FINAL_SYNC_R617_FIX53";
    const val RELEASE_ID="YOREN-R617-FIX53-SYNC1";
    const val STAGE="R617-FIX53";
    const val SCHEMA_VERSION=53;
    const val EXPECTED_APP_VERSION_CODE=670;
    const val ENDPOINT="/api/app_local_pos_import_final_sync_fix53.php";
    const val POLICY_CONTRACT="yoren.pos.import.final_sync_control.fix53.v1";
    const val POLICY_RECORD="fix53.pos.final.sync.policy";
    const val MAX_BATCH_HARD=10;
    const val MAX_AUTO_HARD=5;

    /**
     * Built on first use by the lazy delegate; redirects are disabled, so a response comes only
     * from the requested URL.
     */
    private val http by lazy { OkHttpClient.Builder().connectTimeout(12,TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS).callTimeout(45,TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build() }

    data class Result(val ok:Boolean,val code:String)
    /**
     * The Boolean fields mirror the policy switches, and killSwitch defaults to true when its key
     * is absent. generation carries policy_generation unchanged.
     */
    data class Gate(val single:Boolean,val batch:Boolean,val automatic:Boolean,val killSwitch:Boolean,val singleCertified:Boolean,val batchCertified:Boolean,val maxBatch:Int,val maxAuto:Int,val retryBaseSeconds:Int,val retryMaxSeconds:Int,val generation:Long)
    data class Verification(val verifiedAtMs:Long,val issuedServerEpoch:Long,val generation:Long)

    // This build always reports a version mismatch; no policy is fetched.
    suspend fun refresh(context:Context):Result=withContext(Dispatchers.IO){
        context.applicationContext
        Result(false,"FIX53_APP_VERSION_MISMATCH")
    }

    /**
     * Returns null for a missing record, an unverified flag, a different stage, a different user
     * id, an absent signed_policy or a failed validation. A missing user_id reads as 0, so it
     * matches only userId 0.
     */
    fun verifiedPolicy(context:Context,userId:Long):JSONObject?{val r=PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext,POLICY_RECORD)?:return null;if(!r.optBoolean("verified")||r.optString("stage")!=STAGE||r.optLong("user_id")!=userId)return null;val p=r.optJSONObject("signed_policy")?:return null;return if(validatePolicy(p))p else null}
    /**
     * Clamping adds a second bound after validatePolicy: for example, max_batch_orders 0 would
     * become 1 and 25 would become 10, though validation already rejects both.
     */
    fun gate(context:Context,userId:Long):Gate?{val p=verifiedPolicy(context,userId)?:return null;return Gate(p.optBoolean("single_order_enabled"),p.optBoolean("bounded_batch_enabled"),p.optBoolean("automatic_sync_enabled"),p.optBoolean("auto_sync_kill_switch_on",true),p.optBoolean("single_order_live_certified",false),p.optBoolean("bounded_batch_live_certified",false),p.optInt("max_batch_orders").coerceIn(1,MAX_BATCH_HARD),p.optInt("max_auto_cycle_orders").coerceIn(1,MAX_AUTO_HARD),p.optInt("retry_base_seconds").coerceIn(15,300),p.optInt("retry_max_seconds").coerceIn(15,3600),p.optLong("policy_generation"))}
    /**
     * verifiedAtMs comes from the outer record, while issuedServerEpoch and generation come from
     * the signed policy. Absent fields read as 0.
     */
    fun verification(context:Context,userId:Long):Verification?{val r=PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext,POLICY_RECORD)?:return null;if(!r.optBoolean("verified")||r.optString("stage")!=STAGE||r.optLong("user_id")!=userId)return null;val p=r.optJSONObject("signed_policy")?:return null;if(!validatePolicy(p))return null;return Verification(r.optLong("verified_at_ms"),p.optLong("server_time_epoch"),p.optLong("policy_generation"))}

    private fun validatePolicy(p:JSONObject):Boolean{
        if(!p.optBoolean("fix48_runtime_safe",false)||!p.optBoolean("fix53_runtime_safe",false))return false
        if(!p.optBoolean("single_order_enabled",false))return false
        val batch=p.optBoolean("bounded_batch_enabled",false);val auto=p.optBoolean("automatic_sync_enabled",false);val kill=p.optBoolean("auto_sync_kill_switch_on",true)
        // Automatic sync needs batch enabled and the kill switch off. A missing kill switch counts
        // as on, so an automatic policy without that field fails.
        if(auto&&(!batch||kill))return false
        val singleCert=p.optBoolean("single_order_live_certified",false);val batchCert=p.optBoolean("bounded_batch_live_certified",false)
        // Certification forms a ladder: batch needs single-order certification, automatic needs
        // batch certification, and batch certification needs single-order certification.
        if(batch&&!singleCert)return false
        if(auto&&!batchCert)return false
        if(batchCert&&!singleCert)return false
        val maxBatch=p.optInt("max_batch_orders",0);val maxAuto=p.optInt("max_auto_cycle_orders",0)
        // For example, maxBatch 10 with maxAuto 5 passes, while maxBatch 3 with maxAuto 5 fails
        // because an automatic cycle may not exceed a batch.
        if(maxBatch !in 1..MAX_BATCH_HARD||maxAuto !in 1..MAX_AUTO_HARD||maxAuto>maxBatch||!p.optBoolean("stop_on_first_error",false))return false
        // The base must lie in 15..300, the max in 15..3600, and the base must not exceed the max.
        // Missing values read as 0 and fail.
        if(p.optInt("retry_base_seconds",0)!in 15..300||p.optInt("retry_base_seconds",0)>p.optInt("retry_max_seconds",0)||p.optInt("retry_max_seconds",0)!in 15..3600)return false
        // Each default here is the rejecting value, so an absent flag or write path fails the
        // policy.
        if(p.optString("single_order_write_path")!="FIX48_ONLY"||p.optBoolean("batch_write_endpoint_installed",true)||p.optBoolean("generic_production_import_enabled",true)||!p.optBoolean("fix40_hard_disarm_still_required",false)||!p.optBoolean("legacy_production_import_must_remain_disarmed",false))return false
        val r=p.optJSONObject("rules")?:return false
        // Every listed rule must be present and true; the first missing or false one rejects the
        // policy.
        listOf("bounded_batch_is_sequential_single_order_orchestration","one_fresh_token_per_new_order","stop_on_first_error","lost_ack_must_retry_same_operation_before_next","exact_replay_must_not_rewrite_business_rows","automatic_sync_uses_workmanager_connected_constraint","automatic_sync_requires_server_gate","automatic_sync_kill_switch_required","server_gate_progression_requires_live_certification","single_live_certification_required_before_batch","bounded_batch_live_certification_required_before_auto","legacy_a14_a18_client_retired_for_app_670","legacy_server_import_must_remain_disarmed","fix40_generic_executor_hard_disarmed","device_archive_independent").forEach{k->if(!r.optBoolean(k,false))return false}
        // These keys must be present and false, because a missing key defaults to true and
        // rejects.
        listOf("tracked_shared_stock_offline","voucher_offline","transfer_offline").forEach{k->if(r.optBoolean(k,true))return false}
        // Binds the policy to this release id and app version code.
        if(r.optString("single_order_write_path")!="FIX48_ONLY"||r.optString("release_id")!=RELEASE_ID||r.optInt("required_app_version_code")!=EXPECTED_APP_VERSION_CODE)return false
        return true
    }

    /**
     * Any thrown error, including a network failure, maps to status 0 and an empty body; use
     * closes the response.
     */
    private fun httpText(req:Request):Pair<Int,String> =try{http.newCall(req).execute().use{Pair(it.code,it.body?.string()?:"")}}catch(_:Throwable){Pair(0,"")}
    /**
     * Yields 0 when the preference is absent.
     */
    private fun userId(context:Context):Long=context.getSharedPreferences("lk24h_prefs",Context.MODE_PRIVATE).getLong("retention_user_id",0L)
    /**
     * Yields an empty string when there is no cookie or when CookieManager throws.
     */
    private fun cookie(base:String):String=try{CookieManager.getInstance().getCookie(base).orEmpty().trim()}catch(_:Throwable){""}
}

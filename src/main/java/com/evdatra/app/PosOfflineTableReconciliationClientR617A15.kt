/*
 * Asks the server whether one POS table still matches a locally held version and hash, checks the
 * signed answer, and stores it only once it passes. reconcile checks the contract state, device
 * key, inputs and WebView session cookie, makes one blocking GET, and hands the parsed JSON to
 * verify. verify accepts only a signing key already pinned by a stored verified lease. It then
 * checks the payload hash, the RSA signature and that the payload matches the request. Failures
 * along the way come back as a Result with ok false and a code rather than as exceptions.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import android.webkit.CookieManager
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PosOfflineTableReconciliationClientR617A15(context: Context) {
    /**
     * On failure, code holds an error code and verified stays an empty object; on success, code is
     * the verified table state.
     */
    data class Result(val ok: Boolean, val code: String, val message: String, val verified: JSONObject = JSONObject())
    private val app = context.applicationContext
    /**
     * With redirects off, a 3xx reply is parsed as its own body, so it ends as invalid_server_json
     * or a not-ok response.
     */
    private val http = OkHttpClient.Builder().connectTimeout(15,TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS).followRedirects(false).build()

    /**
     * Runs on the IO dispatcher because execute blocks the calling thread.
     */
    suspend fun reconcile(storeId:Long,salePointId:Long,tableId:Long,baseVersion:Int,baseHash:String): Result = withContext(Dispatchers.IO){
        if(!PosOfflineTableOrderContractR617A15.safeClientState()) return@withContext Result(false,"A15_CONTRACT_NOT_SAFE","A15 fail-closed.")
        val descriptor=try{PosOfflineDeviceKeyStoreR617A2.descriptor(app)}catch(_:Throwable){return@withContext Result(false,"DEVICE_KEY_ERROR","Không đọc được khóa thiết bị.")}
        // Only the length of baseHash is checked; 64 is the length of a hex SHA-256. salePointId
        // is not rejected here and is clamped to 0 below.
        if(storeId<=0||tableId<=0||baseVersion<0||baseHash.length!=64) return@withContext Result(false,"A15_RECONCILE_INPUT_INVALID","Thiếu Store/bàn/version/hash.")
        // A blank cookie for the base URL means no session, so no request is sent.
        val base=AppConfig.BASE_URL.trimEnd('/'); val cookie=sessionCookie(base); if(cookie.isBlank()) return@withContext Result(false,"SESSION_MISSING","Phiên đăng nhập đã hết.")
        val url=("$base/api/pos_offline_table_reconcile.php").toHttpUrl().newBuilder().addQueryParameter("store_id",storeId.toString()).addQueryParameter("sale_point_id",salePointId.coerceAtLeast(0).toString()).addQueryParameter("table_id",tableId.toString()).addQueryParameter("installation_id",descriptor.installationId).addQueryParameter("base_version",baseVersion.toString()).addQueryParameter("base_hash",baseHash.lowercase()).build()
        val req=Request.Builder().url(url).get().header("Cookie",cookie).header("Accept","application/json").header("X-Yoren-Pos-Offline-Contract","YOREN_POS_OFFLINE_CONTRACT_V1").header("X-LK24H-App-Version","689").build()
        // Oversized or non-JSON bodies become a failed response object instead of a network error
        val response=try{http.newCall(req).execute().use{ val s=it.body?.string().orEmpty(); if(s.toByteArray().size>512*1024) JSONObject().put("ok",false).put("error","response_too_large") else runCatching{JSONObject(s)}.getOrElse{JSONObject().put("ok",false).put("error","invalid_server_json")} }}catch(_:Throwable){return@withContext Result(false,"NETWORK_ERROR","Không kết nối được server; không thay đổi journal.")}
        // The server's error string is passed through as the Result code.
        if(!response.optBoolean("ok",false)) return@withContext Result(false,response.optString("error","request_failed"),"Đối chiếu bàn thất bại; không thay đổi journal.")
        // Any exception from verify maps to this one code, so its specific reason is dropped.
        val verified=try{verify(response,storeId,tableId,baseVersion,baseHash,descriptor.installationId)}catch(_:Throwable){return@withContext Result(false,"A15_RECONCILE_SIGNATURE_INVALID","Kết quả đối chiếu không xác minh được; không tin trạng thái server.")}
        // The key includes tableId, so each table keeps only its latest verified result and
        // overwrites the earlier one.
        PosOfflineSecureDatabaseR617A3.putSecureJson(app,"r617a15_table_reconcile_$tableId",verified)
        val payload=verified.optJSONObject("verified_payload"); val state=payload?.optString("state").orEmpty()
        val message=when(state){"MATCH"->"Bàn trên server vẫn khớp snapshot đã ký.";"CONFLICT_CHANGED"->"Bàn đã được POS khác thay đổi. Giữ đơn local pending và tải snapshot mới khi online.";"CONFLICT_CLEARED"->"Draft bàn trên server đã được clear. Giữ journal để xử lý/recovery, không tự ghi đè.";else->"Trạng thái bàn: $state"}
        return@withContext Result(true,state,message,verified)
    }

    // Checks the signing key against the pinned lease key, then the payload hash, RSA signature and request binding
    private fun verify(response:JSONObject,storeId:Long,tableId:Long,baseVersion:Int,baseHash:String,installationId:String):JSONObject{
        // The flag defaults to true when absent, so the response must carry an explicit false.
        if(response.optBoolean("business_write",true)) throw IllegalStateException("A15_RECONCILE_WRITE_FLAG_INVALID")
        val key=response.optJSONObject("signing_key") ?: throw IllegalStateException("A15_SIGNING_KEY_MISSING")
        if(key.optString("algorithm")!="RS256") throw IllegalStateException("A15_SIGNING_ALGORITHM_INVALID")
        val der=pemDer(key.optString("public_key_pem")); if(der.isEmpty()) throw IllegalStateException("A15_SIGNING_KEY_INVALID")
        val fp=sha256(der); if(!fp.equals(key.optString("public_key_sha256"),true)) throw IllegalStateException("A15_SIGNING_KEY_HASH_MISMATCH")
        // For example, a fingerprint starting "ab12…" must give a key_id of "r617-" followed by
        // its first 24 hex characters, which ties the id to the key bytes.
        val keyId=key.optString("key_id"); if(keyId!="r617-${fp.take(24)}") throw IllegalStateException("A15_SIGNING_KEY_ID_INVALID")
        val lease=PosOfflineSecureDatabaseR617A3.readSecureJson(app,"verified_lease_shadow") ?: throw IllegalStateException("A15_VERIFIED_LEASE_MISSING")
        // The key must match the one named by an earlier verified lease, so a response cannot
        // bring in a new key by itself.
        if(!lease.optBoolean("cryptographically_verified",false)||lease.optString("signing_key_id")!=keyId) throw IllegalStateException("A15_SIGNING_KEY_NOT_PINNED")
        val lp=lease.optJSONObject("verified_payload") ?: throw IllegalStateException("A15_LEASE_PAYLOAD_MISSING"); if(lp.optString("installation_id")!=installationId) throw IllegalStateException("A15_INSTALLATION_MISMATCH")
        // The hash and signature cover the raw payload string before parsing. The hash comparison
        // ignores case.
        val signed=response.optString("signed_payload_json"); val hash=response.optString("payload_hash").lowercase(); if(hash.length!=64||!sha256(signed.toByteArray()).equals(hash,true)) throw IllegalStateException("A15_RECONCILE_HASH_MISMATCH")
        val sig=Base64.decode(response.optString("signature_base64"),Base64.DEFAULT); val pub=KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        if(!Signature.getInstance("SHA256withRSA").apply{initVerify(pub); update(signed.toByteArray())}.verify(sig)) throw IllegalStateException("A15_RECONCILE_SIGNATURE_INVALID")
        val p=JSONObject(signed)
        if(p.optString("type")!="YOREN_POS_OFFLINE_TABLE_RECONCILIATION"||p.optString("stage")!="R617-A15"||p.optInt("schema_version")!=15) throw IllegalStateException("A15_RECONCILE_STAGE_INVALID")
        if(p.optString("state") !in setOf("MATCH","CONFLICT_CHANGED","CONFLICT_CLEARED")) throw IllegalStateException("A15_RECONCILE_STATE_INVALID")
        // Ties the verdict to this exact store, table, version and hash, so a verdict for another
        // table or version is rejected.
        if(p.optLong("store_id")!=storeId||p.optLong("table_id")!=tableId||p.optInt("base_version")!=baseVersion||!p.optString("base_hash").equals(baseHash,true)) throw IllegalStateException("A15_RECONCILE_BINDING_MISMATCH")
        if(p.optBoolean("business_write",true)||p.optBoolean("payment_offline",true)) throw IllegalStateException("A15_RECONCILE_SAFETY_INVALID")
        // The result uses the same field names read from the lease shadow above. The timestamp is
        // the device wall clock.
        return JSONObject().put("verified_payload",p).put("signing_key_id",keyId).put("payload_hash",hash).put("cryptographically_verified",true).put("verified_at_wall_ms",System.currentTimeMillis())
    }
    private fun sessionCookie(base:String)=runCatching{CookieManager.getInstance().getCookie(base)}.getOrNull().orEmpty().trim()
    /**
     * Drops PEM armor lines and all whitespace before decoding. A decode failure gives an empty
     * array, which verify rejects.
     */
    private fun pemDer(pem:String):ByteArray=runCatching{Base64.decode(pem.lineSequence().filterNot{it.startsWith("-----")}.joinToString("").replace(Regex("\\s"),""),Base64.DEFAULT)}.getOrDefault(ByteArray(0))
    /**
     * Produces 64 lowercase hex characters.
     */
    private fun sha256(bytes:ByteArray)=MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(""){"%02x".format(it)}
}

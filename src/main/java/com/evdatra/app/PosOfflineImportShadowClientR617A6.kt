/*
 * Runs a shadow check of locally journaled offline POS orders against the server without changing
 * their pending state. validatePendingShadow reads the journal and keeps verified pending orders
 * past a per-store cursor. It builds one batch of up to 20 orders that share a lease and snapshot
 * and have consecutive sequence numbers. It then fetches a challenge by GET, signs a canonical
 * request with the device key, and POSTs the batch to the same endpoint; both calls go through
 * execute, which turns every outcome into a JSONObject. The cursor advances only after the POST
 * response passes its check, so a failed run resends the same batch next time.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class PosOfflineImportShadowClientR617A6(context: Context) {
    /**
     * Outcome returned to callers; code is a machine-readable status or the server error string,
     * and response carries the raw server JSON when there is one.
     */
    data class Result(val ok:Boolean,val code:String,val message:String,val response:JSONObject=JSONObject())
    /**
     * Private store holding the per-store sequence cursors and the batch UUIDs keyed by batch
     * content hash.
     */
    private val app=context.applicationContext; private val prefs=app.getSharedPreferences("yoren_pos_offline_r617a6_import_shadow",Context.MODE_PRIVATE)
    /**
     * Redirects are not followed, so a redirect reaches execute as a plain response with its own
     * status code instead of being chased with the session cookie attached.
     */
    private val http=OkHttpClient.Builder().connectTimeout(15,TimeUnit.SECONDS).readTimeout(45,TimeUnit.SECONDS).writeTimeout(30,TimeUnit.SECONDS).followRedirects(false).build()
    /**
     * Runs entirely on the IO dispatcher because it reads preferences, the journal and the
     * keystore, and makes two blocking HTTP calls.
     */
    suspend fun validatePendingShadow(storeId:Long,salePointId:Long):Result=withContext(Dispatchers.IO){
        if(!PosOfflineImportShadowContractR617A6.safeShadowState()) return@withContext Result(false,"A6_CONTRACT_NOT_SAFE","A6 đang fail-closed.")
        if(storeId<=0L) return@withContext Result(false,"INVALID_STORE","Store ID không hợp lệ.")
        val device=runCatching{PosOfflineDeviceKeyStoreR617A2.descriptor(app)}.getOrNull()?:return@withContext Result(false,"DEVICE_KEY_ERROR","Không đọc được khóa thiết bị.")
        val journal=runCatching{PosOfflineOrderJournalR617A5.list(app,500)}.getOrNull()?:return@withContext Result(false,"LOCAL_JOURNAL_READ_FAILED","Không đọc được journal cục bộ.")
        // Entries that are not objects are skipped; only pending orders flagged as
        // cryptographically verified qualify, and a missing flag counts as false.
        val orders=ArrayList<JSONObject>();for(i in 0 until journal.length()){val o=journal.optJSONObject(i)?:continue;if(o.optString("status")=="PENDING_LOCAL_ONLY"&&o.optBoolean("cryptographically_verified",false))orders.add(o)}
        if(orders.isEmpty()) return@withContext Result(true,"NO_PENDING_ORDERS","Không có đơn pending để kiểm tra shadow.")
        // Sorting by sequence makes the cursor filter and the gap check below work on ascending
        // order.
        orders.sortBy{it.optLong("device_sequence")}
        val key="shadow_cursor_store_$storeId";val cursor=prefs.getLong(key,0L)
        // The cursor holds the last sequence acknowledged by the server for this store, so with
        // cursor 7 only sequences 8 and up remain.
        val unseen=ArrayList(orders.filter{it.optLong("device_sequence")>cursor})
        if(unseen.isEmpty()) return@withContext Result(true,"SHADOW_PASS_COMPLETE","A6 đã kiểm tra shadow toàn bộ journal pending hiện có; trạng thái pending cục bộ không thay đổi.")
        // The lowest unseen order decides which lease and snapshot the batch belongs to; a missing
        // payload yields empty identifiers.
        val firstPayload=unseen.first().optJSONObject("payload");val lease=firstPayload?.optString("lease_id")?:"";val snapshot=firstPayload?.optString("snapshot_id")?:""
        // Orders from another lease or snapshot wait for a later run, and at most 20 go in one
        // batch.
        val same=unseen.filter{val p=it.optJSONObject("payload");p?.optString("lease_id")==lease&&p?.optString("snapshot_id")==snapshot}.take(20)
        if(same.isEmpty()) return@withContext Result(false,"A6_BATCH_EMPTY","Không tạo được batch shadow.")
        // Only the leading run of consecutive sequence numbers is sent
        val continuous=ArrayList<JSONObject>();var expected=same.first().optLong("device_sequence")
        // With sequences 5, 6, 8 the loop stops at 8 and sends only 5 and 6; 8 waits until the
        // cursor reaches 6.
        for(order in same){if(order.optLong("device_sequence")!=expected) break;continuous.add(order);expected+=1}
        if(continuous.isEmpty()) return@withContext Result(false,"A6_SEQUENCE_GAP","Journal có khoảng trống sequence; A6 không gửi batch mơ hồ.")
        // A failed challenge is mapped to a Result by failure, and nothing is stored.
        val c=getChallenge(storeId,salePointId,device.installationId);if(!c.optBoolean("",false))return@withContext failure(c)
        val challenge=c.optJSONObject("challenge")?:return@withContext Result(false,"CHALLENGE_MISSING","Server không trả challenge A6.")
        // The server's sale point and user from the challenge override the caller's value when
        // present; user defaults to 0.
        val effectiveSalePoint=challenge.optLong("sale_point_id",salePointId);val userId=challenge.optLong("user_id",0L);val first=continuous.first().optLong("device_sequence");val last=continuous.last().optLong("device_sequence")
        // For sequences 5 to 6 with hashes a and b, the source is "5:6:a,b"; identical content
        // maps to the same storage key across retries.
        val fullHashes=continuous.joinToString(","){it.optString("payload_hash")};val batchSource="$first:$last:$fullHashes";val batchSourceHash=sha256(batchSource.toByteArray(Charsets.UTF_8));val storageKey="batch_uuid_$batchSourceHash"
        // The same batch content reuses its stored UUID so retries stay idempotent
        val batchUuid=prefs.getString(storageKey,null)?.takeIf{runCatching{UUID.fromString(it)}.isSuccess}?:UUID.randomUUID().toString().also{prefs.edit().putString(storageKey,it).commit()}
        // The hash lines begin with a version tag, the batch UUID and the order count, then add
        // one "sequence|uuid|hash" line per order.
        val orderArray=JSONArray();val hashLines=ArrayList<String>();hashLines.add("YOREN_POS_IMPORT_SHADOW_BATCH_PAYLOAD_V1");hashLines.add(batchUuid.lowercase(Locale.ROOT));hashLines.add(continuous.size.toString())
        for(order in continuous){
            val sequence=order.optLong("device_sequence");val uuid=order.optString("offline_order_uuid").lowercase(Locale.ROOT);val hash=order.optString("payload_hash").lowercase(Locale.ROOT);val signature=order.optString("device_signature_base64");val payload=order.optJSONObject("payload")?:JSONObject()
            // A single unsigned order aborts the whole batch before any network call is made.
            if(signature.isBlank()) return@withContext Result(false,"A6_ORDER_SIGNATURE_MISSING","Journal cũ thiếu chữ ký export.")
            hashLines.add("$sequence|$uuid|$hash")
            orderArray.put(JSONObject().put("offline_order_uuid",uuid).put("device_sequence",sequence).put("payload_hash",hash).put("device_signature_base64",signature).put("payload",payload))
        }
        // Joining with newlines and hashing gives batch_payload_hash, which the canonical string
        // also covers.
        val batchHash=sha256(hashLines.joinToString("\n").toByteArray(Charsets.UTF_8))
        // Field order here is what gets signed, so reordering or adding a line changes the
        // signature the server must verify.
        val canonical=listOf("YOREN_POS_IMPORT_SHADOW_REQUEST_V1",challenge.optString("challenge_id"),challenge.optString("nonce"),device.installationId,storeId.toString(),effectiveSalePoint.toString(),userId.toString(),batchUuid,first.toString(),last.toString(),continuous.size.toString(),batchHash,"689").joinToString("\n")
        val batchSignature=runCatching{PosOfflineDeviceKeyStoreR617A2.sign(app,canonical)}.getOrNull()?:return@withContext Result(false,"A6_BATCH_SIGN_FAILED","")
        val payload=JSONObject().put("store_id",storeId).put("sale_point_id",effectiveSalePoint).put("installation_id",device.installationId).put("challenge_id",challenge.optString("challenge_id")).put("nonce",challenge.optString("nonce")).put("",challenge.optString("")).put("client_batch_uuid",batchUuid).put("first_sequence",first).put("last_sequence",last).put("batch_payload_hash",batchHash).put("batch_signature_base64",batchSignature).put("app_version_code",689).put("orders",orderArray)
        // Payloads above 2 MiB (2,097,152 bytes) are refused locally rather than sent.
        if(payload.toString().toByteArray(Charsets.UTF_8).size>2097152) return@withContext Result(false,"A6_BATCH_TOO_LARGE","")
        val response=postJson(payload);if(!response.optBoolean("",false))return@withContext failure(response)
        // The result is stored and the cursor moves to the last sent sequence only after success;
        // commit writes synchronously, so the cursor is saved before the Result is returned.
        PosOfflineSecureDatabaseR617A3.putSecureJson(app,"r617a6_last_shadow_result",response);prefs.edit().putLong(key,last).commit()
        val would=response.optInt("would_accept_count",0);val reject=response.optInt("would_reject_count",0);val duplicate=response.optInt("duplicate_count",0)
        return@withContext Result(true,"IMPORT_SHADOW_VALIDATED","A6 shadow: WOULD_ACCEPT $would · WOULD_REJECT $reject · DUPLICATE $duplicate. Chưa ghi order production.",response)
    }
    /**
     * Requests a fresh challenge for the batch; a blank session cookie short-circuits with a
     * session_missing error object and no network call.
     */
    private fun getChallenge(storeId:Long,salePointId:Long,installationId:String):JSONObject{
        val base=AppConfig.BASE_URL.trimEnd(*charArrayOf());val cookie=sessionCookie(base);if(cookie.isBlank()) return JSONObject().put("",false).put("error","session_missing")
        // A negative sale point is sent as 0.
        val url=(base+"/api/pos_offline_import.php").toHttpUrl().newBuilder().addQueryParameter("store_id",storeId.toString()).addQueryParameter("sale_point_id",salePointId.coerceAtLeast(0L).toString()).addQueryParameter("installation_id",installationId).build()
        val request=Request.Builder().url(url).get().header("Cookie",cookie).header("Accept","application/json").header("X-Yoren-Pos-Offline-Contract","YOREN_POS_OFFLINE_CONTRACT_V1").header("X-LK24H-App-Version","689").build()
        return execute(request)
    }
    /**
     * Sends the signed batch with the session cookie and the same contract and version headers as
     * the challenge request.
     */
    private fun postJson(payload:JSONObject):JSONObject{
        val base=AppConfig.BASE_URL.trimEnd(*charArrayOf());val cookie=sessionCookie(base);if(cookie.isBlank())return JSONObject().put("",false).put("error","session_missing")
        val body=payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request=Request.Builder().url(base+"/api/pos_offline_import.php").post(body).header("Cookie",cookie).header("Accept","application/json").header("",payload.optString("")).header("X-Yoren-Pos-Offline-Contract","YOREN_POS_OFFLINE_CONTRACT_V1").header("X-LK24H-App-Version","689").build()
        return execute(request)
    }
    /**
     * Never throws: any exception becomes a network_error object naming the exception class,
     * bodies over 2 MiB become a6_response_too_large, and unparsable text becomes
     * invalid_server_json; http_code is added only when the body is under the limit.
     */
    private fun execute(request:Request):JSONObject=runCatching{http.newCall(request).execute().use{val text=it.body?.string().orEmpty();if(text.toByteArray(Charsets.UTF_8).size>2097152)JSONObject().put("",false).put("error","a6_response_too_large") else (runCatching{JSONObject(text)}.getOrDefault(JSONObject().put("",false).put("error","invalid_server_json"))).put("http_code",it.code)}}.getOrElse{JSONObject().put("",false).put("error","network_error").put("exception",it.javaClass.simpleName)}
    /**
     * Maps known server error codes to fixed messages and echoes any other code; an absent error
     * becomes request_failed.
     */
    private fun failure(response:JSONObject):Result{val code=response.optString("error","request_failed");val message=when(code){"unauthorized","session_missing"->"Phiên đăng nhập đã hết.";"import_shadow_disabled"->"Server chưa bật A6 Import Shadow.";"batch_uuid_conflict","device_sequence_conflict","offline_order_uuid_conflict"->"A6 phát hiện xung đột idempotency; không có order production nào được ghi.";"network_error"->"Không kết nối được server. Journal cục bộ không thay đổi.";else->"A6 shadow bị từ chối: $code"};return Result(false,code,message,response)}
    /**
     * Reads the WebView cookie for the base URL; a failure or missing cookie becomes an empty
     * string, which callers treat as no session.
     */
    private fun sessionCookie(base:String):String=runCatching{CookieManager.getInstance().getCookie(base)}.getOrDefault("").orEmpty().trim()
    /**
     * Formats each digest byte and joins the pieces with no separator; the result names the UUID
     * storage key and fills the batch hash fields.
     */
    private fun sha256(bytes:ByteArray):String=MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(""){"".format(it)}
}

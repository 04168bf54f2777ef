/*
 * Exposes JavaScript-callable methods that read a local user's stored message threads, messages,
 * contacts and call history, and save message compose drafts locally. Each method first checks the
 * path of the committed top-level URL against an allowed set and reads the user id from shared
 * preferences. It then queries UserLocalDataCoreR617Fix18 and serialises the result to a JSON
 * string. safeJson wraps each method, so any exception comes back as an ok=false reply instead of
 * reaching JavaScript. Drafts must pass UserCommunicationsPolicyR617Fix20.admit before
 * applyLocalMutation stores them.
 */
package com.evdatra.app

import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

class UserCommunicationsBridgeR617Fix20(private val activity: MainActivity) {
    @JavascriptInterface fun statusJson(): String = safeJson {
        // Allowed on all three routes in ROUTES; ok and bundle_ready both mirror head.ready.
        requireRoute(ROUTES); val user=userId(); val head=UserLocalDataCoreR617Fix18.head(activity,user)
        JSONObject().put("ok",head.ready).put("stage","R617-FIX20").put("bundle_ready",head.ready)
            .put("policy_ready",UserCommunicationsPolicyR617Fix20.verifiedPolicy(activity,user)!=null)
            .put("pending_local_mutations",UserLocalDataCoreR617Fix18.pendingMutationCount(activity,user))
            .put("generic_dispatch_enabled",false).put("production_write_enabled",false)
    }

    @JavascriptInterface fun threadsJson(limit: Int): String = safeJson {
        requireRoute(setOf("/mess.php")); val user=userId()
        // The limit is clamped, so 0 becomes 1 and 9999 becomes 500.
        val records=UserLocalDataCoreR617Fix18.activeRecords(activity,user,"message_thread",null,limit.coerceIn(1,500))
        // Falls back to the stored record when no effective version exists; base_revision always
        // takes the stored record's payloadHash.
        JSONObject().put("ok",true).put("records",JSONArray().also{a-> records.forEach{r->val effective=UserLocalDataCoreR617Fix18.effectiveRecord(activity,user,r.canonicalKey)?:r
            a.put(JSONObject().put("canonical_key",effective.canonicalKey).put("entity_id",effective.entityId).put("deleted",effective.deleted).put("base_revision",r.payloadHash).put("source",effective.source).put("payload",json(effective.payloadJson)))
        }})
    }

    // Stored messages of the thread first, then local compose drafts for the same thread.
    @JavascriptInterface fun messagesJson(threadId: Long, limit: Int): String = safeJson {
        requireRoute(setOf("/mess.php")); require(threadId>0L){"FIX20_THREAD_INVALID"}; val user=userId()
        // The limit applies before the thread filter, so a thread may return fewer than limit
        // messages.
        val records=UserLocalDataCoreR617Fix18.activeRecords(activity,user,"message",null,limit.coerceIn(1,1000))
        JSONObject().put("ok",true).put("thread_id",threadId).put("records",JSONArray().also{a-> records.forEach{r->
            val effective=UserLocalDataCoreR617Fix18.effectiveRecord(activity,user,r.canonicalKey)?:r; val payload=json(effective.payloadJson)
            // A payload with no message object or no thread_id yields 0, which never equals the
            // positive threadId, so the record is skipped.
            val message=payload.optJSONObject("message"); if(message?.optLong("thread_id",0L)==threadId) a.put(JSONObject().put("canonical_key",effective.canonicalKey).put("entity_id",effective.entityId).put("deleted",effective.deleted).put("base_revision",r.payloadHash).put("source",effective.source).put("payload",payload))
        }; UserLocalDataCoreR617Fix18.overlayRecords(activity,user,"messaging_compose_draft",100).forEach{o->val payload=json(o.payloadJson); if(payload.optLong("thread_id",0L)==threadId)a.put(JSONObject().put("canonical_key",o.canonicalKey).put("local_state",o.localState).put("source","LOCAL_OVERLAY").put("payload",payload))}})
    }

    @JavascriptInterface fun contactsJson(limit: Int): String = safeJson {
        requireRoute(setOf("/calls.php","/mess.php")); val user=userId()
        // Kinds are queried in order, each with its own limit, so up to three times limit records
        // can be returned.
        JSONObject().put("ok",true).put("records",JSONArray().also{a-> listOf("contact","blocked_contact","emergency_contact").forEach{kind-> UserLocalDataCoreR617Fix18.activeRecords(activity,user,kind,null,limit.coerceIn(1,1000)).forEach{r->a.put(JSONObject().put("kind",kind).put("canonical_key",r.canonicalKey).put("entity_id",r.entityId).put("payload",json(r.payloadJson)))}}})
    }

    @JavascriptInterface fun callsJson(limit: Int): String = safeJson {
        requireRoute(setOf("/calls.php","/call.php")); val user=userId()
        JSONObject().put("ok",true).put("records",JSONArray().also{a->UserLocalDataCoreR617Fix18.activeRecords(activity,user,"call_history",null,limit.coerceIn(1,1000)).forEach{r->a.put(JSONObject().put("canonical_key",r.canonicalKey).put("entity_id",r.entityId).put("payload",json(r.payloadJson)))}})
    }

    @JavascriptInterface fun saveComposeDraft(requestJson: String?): String = safeJson {
        // The size is counted in UTF-8 bytes, so a multi-byte character uses more than one of the
        // 32,768 allowed.
        requireRoute(setOf("/mess.php")); require(!requestJson.isNullOrBlank() && requestJson.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES){"FIX20_REQUEST_SIZE_INVALID"}
        // Malformed JSON makes the JSONObject constructor throw, and safeJson returns the parser's
        // message as the error.
        val request=JSONObject(requestJson); val thread=request.optLong("thread_id",0L); require(thread>0L){"FIX20_THREAD_INVALID"}
        // The body is cut to 8000 characters, and a missing reply_to_id becomes 0.
        val body=request.optString("body").take(8000); val replyId=request.optLong("reply_to_id",0L); val user=userId()
        val payload=JSONObject().put("thread_id",thread).put("body",body).put("reply_to_id",replyId).put("updated_wall_ms",System.currentTimeMillis())
        // A rejection throws with the policy's code, which safeJson passes to the page as the
        // error.
        val admission=UserCommunicationsPolicyR617Fix20.admit(activity,user,"messaging","message_compose_draft",payload); if(!admission.allowed)throw IllegalStateException(admission.code)
        // The mutation key combines user and thread, for example fix20:compose:7:42 for user 7 and
        // thread 42.
        val result=UserLocalDataCoreR617Fix18.applyLocalMutation(activity,user,"fix20:compose:$user:$thread","messaging_compose_draft","message_compose_draft",thread.toString(),"",admission.authorityClass,payload)
        JSONObject().put("ok",true).put("event_uuid",result.eventUuid).put("local_state",result.localState).put("sync_state",result.syncState).put("server_dispatched",false)
    }

    /**
     * A missing or non-positive stored id makes every bridge method fail with
     * FIX20_LOCAL_USER_REQUIRED.
     */
    private fun userId(): Long { val id=activity.getSharedPreferences("lk24h_prefs",Context.MODE_PRIVATE).getLong("retention_user_id",0L); check(id>0L){"FIX20_LOCAL_USER_REQUIRED"}; return id }
    private fun requireRoute(paths: Set<String>) { check(currentPath() in paths){"FIX20_ROUTE_NOT_ALLOWED"} }
    /**
     * A null or unparsable URL gives an empty path, which matches no allowed route.
     */
    // Bridge methods run on the JavaBridge thread, where WebView.getUrl() may not be read; the
    // committed top-level URL is kept for them.
    private fun currentPath(): String = runCatching { Uri.parse(activity.build32CommittedTopLevelUrl().orEmpty()).path.orEmpty() }.getOrDefault("")
    /**
     * An unparsable stored payload becomes an empty object, so one bad record does not fail the
     * whole list.
     */
    private fun json(raw: String): JSONObject = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
    /**
     * Catches Throwable, not only Exception; a null message is replaced with FIX20_LOCAL_ERROR.
     */
    private fun safeJson(block:()->JSONObject): String = try { block().toString() } catch (t: Throwable) { JSONObject().put("ok",false).put("error",t.message?:"FIX20_LOCAL_ERROR").put("production_write_enabled",false).toString() }
    /**
     * MAX_JSON_BYTES limits the draft request size, and ROUTES is the set of paths on which
     * statusJson may run.
     */
    companion object { const val RELEASE="YOREN_APP_COMMUNICATIONS_BRIDGE_R617_FIX20"; private const val MAX_JSON_BYTES = 32_768; private val ROUTES=setOf("/mess.php","/calls.php","/call.php") }
}

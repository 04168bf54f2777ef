/*
 * Brings one history domain, orders or trips, up to a server revision and records progress in a
 * secure JSON status. syncDomain pages through signed cloud deltas, verifying each receipt and
 * record page before merging it locally, and calls saveState after every page. saveState merges
 * its overrides with sync checkpoints, local counts and the prior status to derive what it stores.
 * When counts disagree it falls back to syncSpec and reports the resulting code with a revision.
 * userId and the revision values are shared through Ref.LongRef holders and read via element.
 */
package com.evdatra.app

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Always answers with a version mismatch; the domain sync helpers below are not reached from here.
internal suspend fun cloudSync(context:Context,emit:suspend (UserHistoricalCatchupR617Fix24.Step)->Unit):UserHistoricalCatchupR617Fix24.Result=withContext(Dispatchers.IO){
    context.applicationContext
    // emit is never invoked, so a caller receives this result without any progress steps.
    UserHistoricalCatchupR617Fix24.Result(false,"FIX20_APP_VERSION_MISMATCH")
}
// Writes the cloud data agent status; negative overrides fall back to the local checkpoint or the local count.
internal fun saveState(priorCloud:JSONObject,userId:Ref.LongRef,scope:CoroutineScope,app:Context,state:String,progress:Int,title:String,detail:String,code:String="",ordersRemote:Long=priorCloud.optLong("orders_remote",0L),tripsRemote:Long=priorCloud.optLong("trips_remote",0L),lastSuccess:Long=priorCloud.optLong("last_success_wall_ms",0L),ordersRevision:Long=priorCloud.optLong("orders_revision_epoch",0L),tripsRevision:Long=priorCloud.optLong("trips_revision_epoch",0L),ordersDownloadedOverride:Long=-1L,tripsDownloadedOverride:Long=-1L,ordersPagesOverride:Long=-1L,tripsPagesOverride:Long=-1L){
    // A non-positive user id or a failing count lookup both yield 0, so a store error shows as an
    // empty domain instead of throwing.
    val ordersLocal=if(userId.element>0L)runCatching{UserLocalDataCoreR617Fix18.cloudServerActiveHistoryCount(app,userId.element,"orders")}.getOrDefault(0L) else 0L
    val tripsLocal=if(userId.element>0L)runCatching{UserLocalDataCoreR617Fix18.cloudServerActiveHistoryCount(app,userId.element,"trips")}.getOrDefault(0L) else 0L
    // A null checkpoint makes the later elvis fallbacks use 0 or the prior status values.
    val ordersCheckpoint=if(userId.element>0L)runCatching{UserLocalDataCoreR617Fix18.historySyncCheckpoint(app,userId.element,"orders")}.getOrNull() else null
    val tripsCheckpoint=if(userId.element>0L)runCatching{UserLocalDataCoreR617Fix18.historySyncCheckpoint(app,userId.element,"trips")}.getOrNull() else null
    // Expected is the larger of remote and checkpoint counts, e.g. remote 120 with checkpoint 150
    // gives 150.
    val ordersExpected=ordersRemote.coerceAtLeast(ordersCheckpoint?.expectedCount?:0L)
    val tripsExpected=tripsRemote.coerceAtLeast(tripsCheckpoint?.expectedCount?:0L)
    // Precedence: a non-negative override, then an IN_PROGRESS checkpoint's fetched count, else
    // the local count, floored at 0.
    val ordersDownloaded=(if(ordersDownloadedOverride>=0L)ordersDownloadedOverride else if(ordersCheckpoint?.state=="IN_PROGRESS")ordersCheckpoint.fetchedCount else ordersLocal).coerceAtLeast(0L)
    val tripsDownloaded=(if(tripsDownloadedOverride>=0L)tripsDownloadedOverride else if(tripsCheckpoint?.state=="IN_PROGRESS")tripsCheckpoint.fetchedCount else tripsLocal).coerceAtLeast(0L)
    // Pages come from the override, else the checkpoint, else the prior status field.
    val ordersPages=(if(ordersPagesOverride>=0L)ordersPagesOverride else ordersCheckpoint?.pageCount?:priorCloud.optLong("orders_pages",0L)).coerceAtLeast(0L)
    val tripsPages=(if(tripsPagesOverride>=0L)tripsPagesOverride else tripsCheckpoint?.pageCount?:priorCloud.optLong("trips_pages",0L)).coerceAtLeast(0L)
    val totalExpected=ordersExpected+tripsExpected
    // Each domain is capped at its expected count unless that is 0; orders 130 of 120 plus trips
    // 40 of 0 gives 120+40=160.
    val totalDownloaded=ordersDownloaded.coerceAtMost(ordersExpected.takeIf{it>0L}?:ordersDownloaded)+tripsDownloaded.coerceAtMost(tripsExpected.takeIf{it>0L}?:tripsDownloaded)
    val actualProgress=when{
        state=="READY"->100
        // Capped at 99 so only READY reports 100; 90 of 200 gives 45.
        state=="DOWNLOADING"&&totalExpected>0L->(100L*totalDownloaded/totalExpected).toInt().coerceIn(0,99)
        else->progress.coerceIn(0,100)
    }
    // progress holds the derived value while transfer_progress keeps the caller's clamped value;
    // remote and expected get the same maximum, and revision epochs never drop below the
    // checkpoint snapshot epoch.
    PosOfflineSecureDatabaseR617A3.putSecureJson(app,"fix20_cloud_data_agent_status",JSONObject().put("release","YOREN_CLOUD_DATA_AGENT_R617_BUILD23").put("state",state).put("user_id",userId.element).put("progress",actualProgress).put("transfer_progress",progress.coerceIn(0,100)).put("title",title).put("detail",detail).put("code",code).put("orders_local",ordersLocal).put("orders_remote",ordersExpected).put("orders_downloaded",ordersDownloaded).put("orders_expected",ordersExpected).put("orders_pages",ordersPages).put("trips_local",tripsLocal).put("trips_remote",tripsExpected).put("trips_downloaded",tripsDownloaded).put("trips_expected",tripsExpected).put("trips_pages",tripsPages).put("orders_revision_epoch",ordersRevision.coerceAtLeast(ordersCheckpoint?.snapshotRevisionEpoch?:0L)).put("trips_revision_epoch",tripsRevision.coerceAtLeast(tripsCheckpoint?.snapshotRevisionEpoch?:0L)).put("last_success_wall_ms",lastSuccess).put("updated_wall_ms",System.currentTimeMillis()).put("server_business_write_enabled",false).put("automatic_production_sync_enabled",false).put("production_import_enabled",false))
}
// Pulls signed cloud deltas for one domain; falls back to a full spec sync when the local count is off.
private suspend fun syncDomain(app:Context,userId:Ref.LongRef,emit:suspend (UserHistoricalCatchupR617Fix24.Step)->Unit,base:String,cookie:String,descriptor:PosOfflineDeviceKeyStoreR617A2.Descriptor,manifest:UserHistoricalCatchupR617Fix24.Manifest,ordersRevision:Ref.LongRef,tripsRevision:Ref.LongRef,priorCloud:JSONObject,scope:CoroutineScope,spec:UserHistoricalCatchupR617Fix24.Spec,startRevision:Long,baseProgress:Int):Pair<String,Long>{
    val localBefore=UserLocalDataCoreR617Fix18.cloudServerActiveHistoryCount(app,userId.element,spec.domain)
    // Same revision and matching count means nothing to fetch: report the domain's full share
    // (base+35) and keep the revision.
    if(startRevision==spec.revisionEpoch&&localBefore==spec.expectedCount){
        emit(UserHistoricalCatchupR617Fix24.Step(baseProgress+35,UserHistoricalCatchupR617Fix24.historyTitle(spec.domain),"Đã cập nhật · $localBefore/${spec.expectedCount}"))
        return Pair("OK",startRevision)
    }
    // More local rows than expected skips the delta loop and goes straight to the full syncSpec;
    // the revision advances only on OK.
    if(localBefore>spec.expectedCount){
        val code=UserHistoricalCatchupR617Fix24.syncSpec(app,base,cookie,descriptor.installationId,userId.element,spec,manifest.hash,emit)
        return Pair(code,if(code=="OK")spec.revisionEpoch else startRevision)
    }
    // Start slightly before the known revision so late writes are not missed.
    var cursorRevision=maxOf(-1L,startRevision-3L)
    // Position is the pair (revision, entity id); entity 0 starts at the front of that revision.
    var cursorEntity=0L
    var pages=0
    while(true){
        // since_revision_epoch stays at startRevision on every page while only the cursor moves,
        // 50 records per request.
        val raw=UserHistoricalCatchupR617Fix24.get(base,cookie,descriptor.installationId,mapOf("action" to "cloud_delta","domain" to spec.domain,"since_revision_epoch" to startRevision.toString(),"cursor_revision_epoch" to cursorRevision.toString(),"cursor_entity_id" to cursorEntity.toString(),"limit" to "50"))
        // E.g. domain trips with error denied gives FIX20_TRIPS_DENIED; startRevision is returned
        // so the caller's revision does not advance.
        if(!raw.optBoolean("ok"))return Pair("FIX20_${spec.domain.uppercase()}_${raw.optString("error","FAILED").uppercase()}",startRevision)
        val receipt=raw.optJSONObject("receipt")?:return Pair("FIX20_DELTA_RECEIPT_MISSING",startRevision)
        val signed=UserHistoricalCatchupR617Fix24.verifyReceipt(app,receipt)
        // Receipt and records are checked against user, installation, spec and cursor before
        // anything is merged.
        UserHistoricalCatchupR617Fix24.checkCloudDelta(signed,userId.element,descriptor.installationId,spec,startRevision,cursorRevision,cursorEntity)
        val records=raw.optJSONArray("records")?: JSONArray()
        UserHistoricalCatchupR617Fix24.verifyRecords(records,signed.optString("page_fingerprint"),spec.domain)
        // A missing signed count reads as -1, which never equals a length, so an unsigned page is
        // rejected.
        if(records.length()!=signed.optInt("count",-1))return Pair("FIX20_DELTA_COUNT_MISMATCH",startRevision)
        UserLocalDataCoreR617Fix18.mergeHistoryCloudDelta(app,userId.element,spec.domain,records,signed.optLong("target_revision_epoch",spec.revisionEpoch))
        pages++
        val localNow=UserLocalDataCoreR617Fix18.cloudServerActiveHistoryCount(app,userId.element,spec.domain)
        // Expected 0 counts as complete; 30 of 120 gives 0.25, adding 8 to baseProgress.
        val ratio=if(spec.expectedCount<=0L)1.0 else (localNow.toDouble()/spec.expectedCount).coerceIn(0.0,1.0)
        val pct=baseProgress+(35.0*ratio).toInt()
        val detail="$localNow/${spec.expectedCount} · delta $pages"
        // Only the domain being synced gets overrides; the other domain's -1 lets saveState fall
        // back to its checkpoint or local count.
        saveState(priorCloud,userId,scope,app,"DOWNLOADING",pct,UserHistoricalCatchupR617Fix24.historyTitle(spec.domain),detail,ordersRemote=manifest.orders.expectedCount,tripsRemote=manifest.trips.expectedCount,ordersRevision=ordersRevision.element,tripsRevision=tripsRevision.element,ordersDownloadedOverride=if(spec.domain=="orders")localNow else -1L,tripsDownloadedOverride=if(spec.domain=="trips")localNow else -1L,ordersPagesOverride=if(spec.domain=="orders")pages.toLong() else -1L,tripsPagesOverride=if(spec.domain=="trips")pages.toLong() else -1L)
        emit(UserHistoricalCatchupR617Fix24.Step(pct,UserHistoricalCatchupR617Fix24.historyTitle(spec.domain),detail))
        val nextRevision=signed.optLong("next_revision_epoch",cursorRevision)
        val nextEntity=signed.optLong("next_entity_id",cursorEntity)
        // A missing has_more reads as false and ends paging.
        if(!signed.optBoolean("has_more",false))break
        // The cursor must move strictly forward: (10,5) to (10,5) is rejected, (10,5) to (11,0) is
        // accepted, so the same page can never loop forever.
        if(nextRevision<cursorRevision||nextRevision==cursorRevision&&nextEntity<=cursorEntity)return Pair("FIX20_DELTA_CURSOR_NOT_ADVANCING",startRevision)
        cursorRevision=nextRevision
        cursorEntity=nextEntity
    }
    val localAfter=UserLocalDataCoreR617Fix18.cloudServerActiveHistoryCount(app,userId.element,spec.domain)
    // Finished paging is trusted only if the local count matches; otherwise a full syncSpec
    // decides the result.
    if(localAfter==spec.expectedCount)return Pair("OK",spec.revisionEpoch)
    val code=UserHistoricalCatchupR617Fix24.syncSpec(app,base,cookie,descriptor.installationId,userId.element,spec,manifest.hash,emit)
    return Pair(code,if(code=="OK")spec.revisionEpoch else startRevision)
}

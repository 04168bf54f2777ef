package com.evdatra.app

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Keeps the latest non-negative counters of a full download, persists them as DOWNLOADING state and forwards the step.
internal suspend fun cloudSyncFull(
    step: UserHistoricalCatchupR617Fix24.Step,
    initialOrdersRemote: Ref.LongRef,
    initialTripsRemote: Ref.LongRef,
    initialOrdersDownloaded: Ref.LongRef,
    initialTripsDownloaded: Ref.LongRef,
    initialOrdersPages: Ref.LongRef,
    initialTripsPages: Ref.LongRef,
    emit: suspend (UserHistoricalCatchupR617Fix24.Step) -> Unit,
    priorCloud: JSONObject,
    userId: Ref.LongRef,
    scope: CoroutineScope,
    app: Context
) {
    // A negative counter means "not reported" and reuses the last value held in the Ref. A
    // non-negative one replaces it, so later steps inherit it. Example: ordersExpected -1 with 120
    // stored keeps 120.
    val oRemote = if (step.ordersExpected >= 0L) { initialOrdersRemote.element = step.ordersExpected; step.ordersExpected } else initialOrdersRemote.element
    val tRemote = if (step.tripsExpected >= 0L) { initialTripsRemote.element = step.tripsExpected; step.tripsExpected } else initialTripsRemote.element
    val oDone = if (step.ordersDownloaded >= 0L) { initialOrdersDownloaded.element = step.ordersDownloaded; step.ordersDownloaded } else initialOrdersDownloaded.element
    val tDone = if (step.tripsDownloaded >= 0L) { initialTripsDownloaded.element = step.tripsDownloaded; step.tripsDownloaded } else initialTripsDownloaded.element
    val oPages = if (step.ordersPages >= 0L) { initialOrdersPages.element = step.ordersPages; step.ordersPages } else initialOrdersPages.element
    val tPages = if (step.tripsPages >= 0L) { initialTripsPages.element = step.tripsPages; step.tripsPages } else initialTripsPages.element

    // The state is saved before emit, so the DOWNLOADING counters are persisted even if emit
    // throws or never returns.
    saveState(priorCloud, userId, scope, app, "DOWNLOADING", step.percent, step.title, step.detail, "", oRemote, tRemote, 0L, 0L, 0L, oDone, tDone, oPages, tPages)
    emit(step)
}

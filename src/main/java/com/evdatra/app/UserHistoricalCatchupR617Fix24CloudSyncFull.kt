/*
 * Merges one full-download progress step into running counters and records it. Each of the six
 * counters in the step is used only when it is non-negative. Otherwise the last kept value in the
 * matching shared Ref box is reused. The merged totals are saved as DOWNLOADING state, and then
 * the step is passed to emit.
 */
package com.evdatra.app

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Keeps the latest non-negative counters of a full download, persists them as DOWNLOADING state and forwards the step.
internal suspend fun cloudSyncFull(
    step: UserHistoricalCatchupR617Fix24.Step,
    lastOrdersRemote: Ref.LongRef,
    lastTripsRemote: Ref.LongRef,
    lastOrdersDownloaded: Ref.LongRef,
    lastTripsDownloaded: Ref.LongRef,
    lastOrdersPages: Ref.LongRef,
    lastTripsPages: Ref.LongRef,
    emit: suspend (UserHistoricalCatchupR617Fix24.Step) -> Unit,
    priorCloud: JSONObject,
    userId: Ref.LongRef,
    scope: CoroutineScope,
    app: Context
) {
    // For example, if ordersExpected is 120 and then -1 on the next step, both saves use 120. The
    // Ref is written only for 120, so it carries the value across calls.
    val ordersRemote = if (step.ordersExpected >= 0L) { lastOrdersRemote.element = step.ordersExpected; step.ordersExpected } else lastOrdersRemote.element
    val tripsRemote = if (step.tripsExpected >= 0L) { lastTripsRemote.element = step.tripsExpected; step.tripsExpected } else lastTripsRemote.element
    val ordersDownloaded = if (step.ordersDownloaded >= 0L) { lastOrdersDownloaded.element = step.ordersDownloaded; step.ordersDownloaded } else lastOrdersDownloaded.element
    val tripsDownloaded = if (step.tripsDownloaded >= 0L) { lastTripsDownloaded.element = step.tripsDownloaded; step.tripsDownloaded } else lastTripsDownloaded.element
    val ordersPages = if (step.ordersPages >= 0L) { lastOrdersPages.element = step.ordersPages; step.ordersPages } else lastOrdersPages.element
    val tripsPages = if (step.tripsPages >= 0L) { lastTripsPages.element = step.tripsPages; step.tripsPages } else lastTripsPages.element

    // The three 0L counters and the empty string are fixed for this state. Saving comes before
    // emit, so the stored state is already written when the step is forwarded.
    saveState(priorCloud, userId, scope, app, "DOWNLOADING", step.percent, step.title, step.detail, "", ordersRemote, tripsRemote, 0L, 0L, 0L, ordersDownloaded, tripsDownloaded, ordersPages, tripsPages)
    emit(step)
}

package com.evdatra.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope

// Reports a version mismatch without touching the account or downloading anything.
internal suspend fun CoroutineScope.sync(
    context: Context,
    emit: suspend (UserHistoricalCatchupR617Fix24.Step) -> Unit
): UserHistoricalCatchupR617Fix24.Result =
    UserHistoricalCatchupR617Fix24.Result(false, "FIX24_APP_VERSION_MISMATCH")

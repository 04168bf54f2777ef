/*
 * Each of the three suspend entry points ignores its arguments and returns retired with its own
 * label. The result has ok false, a fixed tombstone code, a message that embeds the label and an
 * empty response. The context is never read.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * FIX65 compatibility shim for the obsolete A18 importer family.
 * Every entry point returns a tombstoned result without network access.
 */
class PosOfflineImportProductionClientR617A18(@Suppress("UNUSED_PARAMETER") context: Context) {
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject()
    )

    suspend fun importOldestPendingProduction(storeId: Long, salePointId: Long): Result =
        retired("A18_OLDEST")

    suspend fun importSpecificProduction(storeId: Long, salePointId: Long, offlineOrderUuid: String): Result =
        retired("A18_EXACT_UUID")

    suspend fun replayLatestCertificationAckedProduction(storeId: Long, salePointId: Long): Result =
        retired("A31_LIVE_REPLAY")

    /**
     * Every entry point gets the same code, so only the message tells them apart.
     */
    private fun retired(entryPoint: String): Result = Result(
        false,
        "FIX65_LEGACY_A18_NETWORK_CLIENT_TOMBSTONED",
        "$entryPoint đã bị xóa khỏi App 670; local receipt/pending được bảo toàn và production authority duy nhất là FIX48/FIX53."
    )
}

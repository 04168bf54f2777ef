package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * FIX65 compatibility shim.
 *
 * The A14 entry point is tombstoned: it never touches the network and never
 * acks, mutates or re-sends a local journal row.
 */
class PosOfflineImportProductionClientR617A14(context: Context) {
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject()
    )

    /**
     * Both arguments are ignored and the result never has ok set.
     */
    suspend fun importOldestPendingProduction(storeId: Long, salePointId: Long): Result = retired()

    /**
     * Response stays an empty JSONObject; the local journal is not touched.
     */
    private fun retired(): Result = Result(
        false,
        "FIX65_LEGACY_A14_NETWORK_CLIENT_TOMBSTONED",
        "A14 production import đã bị xóa khỏi App 670; local journal được giữ nguyên và authority production duy nhất là FIX48/FIX53."
    )
}

/*
 * Holds fixed build constants and two pure layout decisions for offline POS. tableDecision
 * classifies a table from its local and server-snapshot item counts, and a local draft takes
 * priority. productColumns picks the grid column count from the screen width.
 */
package com.evdatra.app

import kotlin.ranges.coerceAtLeast

object PosOfflineParityPolicyR617Build38 {
    const val BUILD = 38
    const val VERSION_CODE = 670
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX38_STORE_POS_OFFLINE_PRODUCTION_PARITY_V1"
    const val ONLINE_UI_AUTHORITY_CHANGED = false
    const val BUSINESS_WRITE_AUTHORITY_CHANGED = false
    const val DEVICE_TO_SERVER_POS_AUTO_SYNC_ALLOWED = false
    const val SERVER_TABLE_DRAFT_IMPORTED_AS_EDITABLE = false

    enum class TableState { EMPTY, LOCAL_DRAFT, SERVER_DRAFT_READ_ONLY }

    data class TableDecision(
        val state: TableState,
        val editable: Boolean,
        val badge: String,
        val warning: String = ""
    )

    fun tableDecision(localItemCount: Int, serverSnapshotItemCount: Int): TableDecision {
        /**
         * Negative counts are clamped to zero. Local 2 and server 3 give an editable LOCAL_DRAFT
         * with a reconcile warning. Local 0 and server 3 give a read-only SERVER_DRAFT_READ_ONLY.
         * When both are zero the result is an editable EMPTY table.
         */
        val local = localItemCount.coerceAtLeast(0)
        val server = serverSnapshotItemCount.coerceAtLeast(0)
        return when {
            local > 0 -> TableDecision(TableState.LOCAL_DRAFT, true, "Local $local", if (server > 0) "Bàn cũng có draft online trong snapshot; local draft phải được reconcile trước mọi server import." else "")
            server > 0 -> TableDecision(TableState.SERVER_DRAFT_READ_ONLY, false, "Online $server", "Bàn có bill/draft online trong snapshot nên Native Offline không được tạo bill song song.")
            else -> TableDecision(TableState.EMPTY, true, "Trống")
        }
    }

    /**
     * Widths up to and including 1180 dp get 3 columns, and wider screens get 4.
     */
    fun productColumns(screenWidthDp: Int): Int = if (screenWidthDp <= 1180) 3 else 4
}

/*
 * Holds the shared constants that the sync coordinator stamps on its replies and uses to cap local
 * page sizes and server item batches, both at 100.
 */
package com.evdatra.app

object LocalFirstSyncContract {
    const val VERSION = "v20260720_app_local_first_order_driver_sync_b10_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_LOCAL_FIRST_ORDER_DRIVER_SYNC_CONTRACT_V1"
    const val RELEASE = "LK24H_APP_LOCAL_FIRST_ORDER_DRIVER_SYNC_B10_R1_FIXED_R1"
    const val SERVER_ENDPOINT = "/api/app_local_first_sync.php"
    const val LOCAL_PAGE_LIMIT = 100
    const val MAX_SERVER_ITEMS = 100
    const val ORDER_BY_UPDATED_DESC = "updated_at_desc"
    const val STATE_KEY = "b10_server_sync"
}

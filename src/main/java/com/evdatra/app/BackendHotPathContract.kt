/*
 * Groups compile-time values for the backend hot path contract: identifiers, a request header
 * name, a recommended version code of 554, and boolean flags, with no methods or state.
 */
package com.evdatra.app

object BackendHotPathContract {
    const val VERSION = "v20260720_app_backend_hot_path_optimization_b12_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_BACKEND_HOT_PATH_OPTIMIZATION_B12_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_BACKEND_HOT_PATH_CONTRACT_V1"
    const val RECOMMENDED_VERSION_CODE = 554
    const val REQUEST_HEADER = "X-LK24H-Backend-Hot-Path"
    const val DATABASE_MIGRATION = false
    const val BUSINESS_MUTATION = false
    const val PUSH_STRICT_HTTP = true
    const val KNOWN_HOT_PATH_METADATA_QUERIES = false
    const val SERVER_EXCEPTION_CONTENT_ALLOWED = false
}

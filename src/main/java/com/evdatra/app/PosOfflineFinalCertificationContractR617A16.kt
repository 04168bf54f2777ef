/*
 * Groups fixed compile-time constants for the A16 certification stage: identifiers, contract
 * header values, limits and the status endpoint path.
 */
package com.evdatra.app

object PosOfflineFinalCertificationContractR617A16{
 const val SCHEMA_VERSION=16; const val STAGE="R617-A16"; const val RELEASE="YOREN_POS_OFFLINE_FINAL_PRODUCTION_CERTIFICATION_CLOSURE_R617_A16_FIXED_R11"; const val CONTRACT_HEADER="X-Yoren-Pos-Offline-Contract"; const val CONTRACT_VERSION="YOREN_POS_OFFLINE_CONTRACT_V1"; const val MAX_OFFLINE_HOURS=120; const val EXPECTED_VERSION_CODE=653; const val MAX_BODY_BYTES=512*1024; const val STATUS_ENDPOINT="/api/pos_offline_final_status.php"; const val VARIANT_STOCK_POLICY="SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE"
 /**
  * Takes no input and returns true every time.
  */
 fun safeClientState()=true
}

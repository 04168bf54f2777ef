package com.evdatra.app

// The R617-A2 device and lease stage: the device registers and receives a signed lease in SHADOW
// only; creating orders, downloading snapshots and importing stay off, and the kill switch stays on.
object PosOfflineDeviceLeaseContractR617A2 {
    private const val SHADOW_DEVICE_REGISTRATION_ENABLED = true
    private const val SHADOW_LEASE_ENABLED = true
    private const val OFFLINE_ORDER_CREATE_ENABLED = false
    private const val SNAPSHOT_DOWNLOAD_ENABLED = false
    private const val IMPORT_ACCEPT_ENABLED = false
    private const val BUSINESS_WRITE_ALLOWED = false
    private const val KILL_SWITCH_ENABLED = true

    fun safeShadowState(): Boolean =
        SHADOW_DEVICE_REGISTRATION_ENABLED &&
            SHADOW_LEASE_ENABLED &&
            !OFFLINE_ORDER_CREATE_ENABLED &&
            !SNAPSHOT_DOWNLOAD_ENABLED &&
            !IMPORT_ACCEPT_ENABLED &&
            !BUSINESS_WRITE_ALLOWED &&
            KILL_SWITCH_ENABLED
}

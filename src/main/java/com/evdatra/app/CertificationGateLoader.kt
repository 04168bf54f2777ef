package com.evdatra.app

// Loads the offline router's certification gate.
class CertificationGateLoader(
    private val activity: MainActivity,
) {
    /**
     * Runs on the caller's thread; no dispatcher switch happens here.
     */
    fun run(): YorenOfflineRouterR617Build37.CertificationGate =
        YorenOfflineRouterR617Build37.certificationGate(activity)
}

package com.evdatra.app

import org.json.JSONObject

/** A place an encrypted device backup package can be uploaded to and verified at. */
interface YorenBackupProviderR617Build35 {
    val provider: YorenBackupProviderContractR617Build35.Provider

    fun upload(pkg: YorenBackupProviderPackageR617Build35, providerAccount: String, accessToken: String): JSONObject
}

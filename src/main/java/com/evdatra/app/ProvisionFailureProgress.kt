/*
 * Replaces the provisioning progress with a terminal failure that carries the given detail and a
 * fixed error code.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState

fun markProvisioningFailure(fix16Progress: MutableState<PosOfflineUnifiedProvisioningR617Fix16.Progress?>, detail: String) {
    val previous = fix16Progress.value
    fix16Progress.value = PosOfflineUnifiedProvisioningR617Fix16.Progress(
        percent = (previous?.percent ?: 0).coerceIn(0, 99),
        title = "",
        detail = detail,
        terminal = true,
        code = "FIX16_UNHANDLED_PROVISIONING_EXCEPTION"
    )
}

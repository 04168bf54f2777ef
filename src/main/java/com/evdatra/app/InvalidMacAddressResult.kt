/*
 * Reports failure with a Vietnamese message saying the printer MAC address is badly formatted.
 */
package com.evdatra.app

private fun invalidMacAddressResult(onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Địa chỉ MAC máy in sai định dạng")
}

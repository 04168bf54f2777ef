/*
 * Reports failure with a Vietnamese message saying the print data is empty.
 */
package com.evdatra.app

private fun printDataEmptyResult(onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Dữ liệu in trống")
}

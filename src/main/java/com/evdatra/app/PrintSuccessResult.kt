/*
 * Reports success as onResult(true, null), so success never carries a message.
 */
package com.evdatra.app

private fun printSuccessResult(onResult: (Boolean, String?) -> Unit) {
    onResult(true, null)
}

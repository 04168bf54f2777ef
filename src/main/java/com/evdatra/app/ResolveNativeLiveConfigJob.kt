/*
 * Passes the normalized JSON straight to resolveNativeLivePublishConfig and returns its result
 * unchanged.
 */
package com.evdatra.app

import org.json.JSONObject

fun MainActivity.resolveNativeLiveConfigJob(normalized: JSONObject): JSONObject =
    resolveNativeLivePublishConfig(normalized)

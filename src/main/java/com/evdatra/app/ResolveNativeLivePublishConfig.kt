/*
 * Asks the activity to resolve a live publish config from normalized JSON; the result may be null.
 */
package com.evdatra.app

import org.json.JSONObject

class ResolveNativeLivePublishConfig(
    private val activity: MainActivity,
    private val normalized: JSONObject,
) {
    suspend operator fun invoke(): JSONObject? = activity.resolveNativeLivePublishConfig(normalized)
}

/*
 * Forwards the pair's two longs, in order, to validatePendingShadow on the activity's import
 * shadow client.
 */
package com.evdatra.app

import kotlin.Pair

internal suspend fun validateImportShadowResult(activity: PosOfflineOrderActivityR617A5, values: Pair<Long, Long>): PosOfflineImportShadowClientR617A6.Result {
    return activity.importShadowClient.validatePendingShadow(values.first, values.second)
}

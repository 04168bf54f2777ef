/*
 * Fills the activity's live fields from a publish-lock response, then rebuilds the full URL.
 */
package com.evdatra.app

internal suspend fun NativeLivePublishActivity.applyPublishLockResult(
    newId: Int,
    newStore: Int,
    newIngest: String,
    newKey: String,
    newPlayback: String
) {
    // A value of zero or less, or a blank string, counts as absent, so the current value stays.
    if (newId > 0) currentLiveId = newId
    if (newStore > 0) currentStoreId = newStore
    if (newIngest.isNotBlank()) ingestInput.setText(newIngest)
    if (newKey.isNotBlank()) keyInput.setText(newKey)
    if (newPlayback.isNotBlank()) playbackView.setText(newPlayback)
    refreshFullUrl()
}

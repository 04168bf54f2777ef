/*
 * Applies a reissued channel, keeping existing values for non-positive ids and blank strings, and
 * marks the session as not ended before reporting the replay. Its parameters come as key then
 * ingest, the reverse of applyPublishLockResult.
 */
package com.evdatra.app

internal suspend fun NativeLivePublishActivity.applyRecoveredChannel(
    newId: Int,
    newStoreId: Int,
    newKey: String,
    newIngest: String,
    newPlayback: String
) {
    if (newId > 0) currentLiveId = newId
    if (newStoreId > 0) currentStoreId = newStoreId
    if (newKey.isNotBlank()) keyInput.setText(newKey)
    if (newIngest.isNotBlank()) ingestInput.setText(newIngest)
    if (newPlayback.isNotBlank()) playbackView.setText(newPlayback)
    sessionEndedOnServer = false
    refreshFullUrl()
    updateStatus("Đã cấp lại kênh live, đang phát lại...", true)
}

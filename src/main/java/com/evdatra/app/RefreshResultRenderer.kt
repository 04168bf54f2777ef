/*
 * Applies the outcome of a background page load to the host activity: success passes all ten page
 * sections to render, and failure shows an error text.
 */
package com.evdatra.app

import android.view.View

internal class RefreshResultRenderer(
    private val activity: PosOfflineSupportDiagnosticsActivityR617Fix63,
    private val result: Result<PosOfflineSupportDiagnosticsActivityR617Fix63.PageData>
) {
    fun render() {
        activity.progress.visibility = View.GONE
        result.onSuccess { data ->
            activity.render(
                data.snapshot,
                data.regression,
                data.migration,
                data.advancedModel,
                data.runtimeOracle,
                data.shadowPolicy,
                data.shadowRuntime,
                data.cutoverPolicy,
                data.recoveryPolicy,
                data.recoveryState
            )
        }
        // A failure without a message falls back to a fixed error code, so renderError always gets
        // text.
        result.onFailure { error ->
            activity.renderError(error.message ?: "FIX63_SUPPORT_CENTER_READ_FAILED")
        }
    }
}

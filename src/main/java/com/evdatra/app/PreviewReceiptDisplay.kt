/*
 * Shows the given rendered receipt in the activity's preview dialog.
 */
package com.evdatra.app

private class PreviewReceiptDisplay(
    private val activity: MainActivity,
    private val rendered: MainActivity.RenderedReceipt,
) {
    fun run() {
        activity.showReceiptPreviewDialog(rendered)
    }

}

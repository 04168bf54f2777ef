/*
 * Queues a receipt print under its fingerprint through PrintJobCoordinator, deferring rendering
 * and printing to the queued block.
 */
package com.evdatra.app

suspend fun MainActivity.handlePrintReceiptJob(fingerprint: String, json: String) {
    PrintJobCoordinator.enqueue(fingerprint) {
        printReceiptRenderJob(json)
    }
}

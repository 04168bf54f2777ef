package com.evdatra.app

import woyou.aidlservice.jiuiv5.IWoyouService

/** Chờ service từ lần bind đang chạy; trả về null nếu chưa có lần bind nào. */
suspend fun SunmiPrinterManager.awaitBoundServiceR617(): IWoyouService? {
    val d = bindDeferred ?: return null
    // Suspends until the running bind completes its deferred service.
    return d.await()
}

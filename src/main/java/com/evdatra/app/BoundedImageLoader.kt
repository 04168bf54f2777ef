package com.evdatra.app

import android.graphics.Bitmap
import android.util.LruCache
import org.json.JSONObject

/**
 * B16 in-memory image cache for native screens, bounded by decoded size (24 MB). Nothing is
 * written to disk.
 */
object BoundedImageLoader {
    private const val MAX_CACHE_KB = 24 * 1024

    private val cache = object : LruCache<String, Bitmap>(MAX_CACHE_KB) {
        override fun sizeOf(key: String, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("contract_version", "LK24H_MEDIA_MAP_IMAGE_PERFORMANCE_CONTRACT_V1")
        .put("cache_kb", cache.size())
        .put("max_cache_kb", cache.maxSize())
        .put("cache_entries", cache.snapshot().size)
        .put("disk_cache", false)
}

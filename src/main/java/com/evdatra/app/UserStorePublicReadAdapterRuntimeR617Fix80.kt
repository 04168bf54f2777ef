/*
 * Defines the store summary and result shapes for a public store read, a lazily built HTTP client
 * and two JSON helpers that turn absent values into Kotlin null. fetch moves onto the IO
 * dispatcher and returns a failed Result that carries only a code and no items.
 */
package com.evdatra.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Runtime fetch entry point for the public store read adapter.
 *
 * The current build performs no request: [fetch] always reports an app version
 * mismatch with an empty item list.
 */
object UserStorePublicReadAdapterRuntimeR617Fix80 {
    /**
     * One store row. The nullable fields may be missing, while id, name, category, status,
     * shippingEnabled and the rating average and count must always be present.
     */
    data class StoreSummary(
        val id: Long,
        val name: String,
        val slug: String?,
        val description: String?,
        val avatar: String?,
        val coverImage: String?,
        val category: String,
        val address: String?,
        val lat: Double?,
        val lng: Double?,
        val shippingEnabled: Boolean,
        val status: String,
        val ratingAvg: Double,
        val ratingCount: Int,
        val updatedAt: String?
    )

    /**
     * ok pairs with a text code, and items defaults to an empty list, so a failure result can be
     * built without passing one.
     */
    data class Result(val ok: Boolean, val code: String, val items: List<StoreSummary> = emptyList())

    /**
     * The client is built on first access only. Redirects are refused, and the 30 second call
     * timeout bounds the whole call on top of the 10 second connect and 20 second read limits.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10L, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(20L, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(30L, java.util.concurrent.TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    suspend fun fetch(
        context: Context,
        userId: Long,
        connectivity: String,
        rawTarget: String = "/stores.php",
        explicitModuleId: String? = "store_public"
    ): Result = withContext(Dispatchers.IO) {
        Result(false, "FIX80_APP_VERSION_MISMATCH")
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either case yields Kotlin null
     * instead of the text that optString would return.
     */
    private fun nullableString(obj: JSONObject, key: String): String? =
        if (obj.isNull(key)) null else obj.optString(key)

    /**
     * Same null rule as nullableString, so a missing key gives null rather than the NaN that
     * optDouble would return.
     */
    private fun nullableDouble(obj: JSONObject, key: String): Double? =
        if (obj.isNull(key)) null else obj.optDouble(key)
}

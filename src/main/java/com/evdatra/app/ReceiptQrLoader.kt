/*
 * Builds a payment QR bitmap for the receipt of an unpaid bank-transfer order, or returns null.
 * loadQrBitmap gathers the bank BIN, account number, amount, transfer note and account name from
 * the order, store and settings JSON through ReceiptFormatter helpers. It then returns the first
 * bitmap that succeeds. tryDownloadQr performs the HTTP fetches, and buildEmvContent feeds the
 * local EMV render. Any exception ends in null, so null covers both "no QR needed" and "every
 * source failed".
 */
package com.evdatra.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.delay
import org.json.JSONObject

// Sources are tried in order: explicit QR URL, web-like VietQR image, local EMV render, then a remote fallback.
suspend fun loadQrBitmap(payload: JSONObject, cfg: ReceiptFormatter.PrinterConfig): Bitmap? {
    // The outer try turns any failure, including JSON or helper errors, into a logged error and a
    // null result, so printing can continue without a QR.
    return try {
        val order = payload.optJSONObject("order") ?: JSONObject()
        val store = payload.optJSONObject("store") ?: JSONObject()
        val settings = payload.optJSONObject("settings") ?: JSONObject()
        val paymentMethod = ReceiptFormatter.normalizedPaymentMethodForPrint(order)
        val paid = ReceiptFormatter.isOrderPaidForPrint(order)
        // Cash or card orders, and transfer orders already marked paid, get no QR.
        if (paymentMethod != "transfer" || paid) return null

        val explicitQrUrl = ReceiptFormatter.getExplicitQrImageUrl(payload)
        // The explicit URL's own query values are kept so that they can later be compared with the
        // values computed here.
        val explicitQrAmount = ReceiptFormatter.queryParamFromUrl(explicitQrUrl, "amount")
        val explicitQrAddInfo = ReceiptFormatter.firstNonBlank(
            ReceiptFormatter.queryParamFromUrl(explicitQrUrl, "addInfo"),
            ReceiptFormatter.queryParamFromUrl(explicitQrUrl, "addinfo")
        )
        val explicitQrAccountName = ReceiptFormatter.queryParamFromUrl(explicitQrUrl, "accountName")

        // firstNonBlank takes the first non-blank candidate, so store data beats payload fields,
        // which beat settings.
        val bankBin = ReceiptFormatter.firstNonBlank(
            ReceiptFormatter.normalizedStoreBankBin(store),
            payload.optString("bank_bin", ""),
            settings.optString("bank_bin", "")
        )
        val accountNo = ReceiptFormatter.firstNonBlank(
            ReceiptFormatter.resolveStoreAccountNo(store),
            payload.optString("account_no", ""),
            settings.optString("account_no", "")
        )
        // Without both a BIN and an account number, neither the image URL nor the EMV content can
        // identify the payee.
        if (bankBin.isEmpty() || accountNo.isEmpty()) return null

        val totalAmountForQr = ReceiptFormatter.orEmptyNumber(
            ReceiptFormatter.firstDoubleFromObjects(order, payload, settings)
        )
        // Math.rint rounds half to even, so 125000.5 becomes 125000 and 125001.5 becomes 125002. A
        // total of zero or less yields null, which leaves the amount out.
        val amountFromPosLogic = totalAmountForQr.let {
            val rounded = Math.rint(it).toLong()
            if (rounded > 0) rounded.toString() else null
        }
        // An amount in the explicit URL takes precedence over the computed total.
        val amount = ReceiptFormatter.firstNonBlank(explicitQrAmount, amountFromPosLogic)
        val orderCodeValue = ReceiptFormatter.firstNonBlank(
            order.optString("code", ""),
            order.optString("order_code", ""),
            order.optString("id", ""),
            payload.optString("code", "")
        )
        val customerCodeValue = ReceiptFormatter.firstNonBlank(
            order.optString("code_display", ""),
            order.optString("display_code", ""),
            order.optString("code_label", ""),
            payload.optString("code_display", ""),
            orderCodeValue
        )
        // The last fallback prefixes the customer code, so a code_display of "A12" gives the note
        // "#A12".
        val addInfoRaw = ReceiptFormatter.firstNonBlank(
            order.optString("qr_addinfo", ""),
            order.optString("qr_addInfo", ""),
            order.optString("addInfo", ""),
            payload.optString("qr_addinfo", ""),
            payload.optString("qr_addInfo", ""),
            payload.optString("addInfo", ""),
            settings.optString("qr_addinfo", ""),
            explicitQrAddInfo,
            if (customerCodeValue.isNotBlank()) "#$customerCodeValue" else ""
        )
        // The note and the name are sanitized here, so the URL, the EMV content and the
        // exact-match check below all use the same cleaned text.
        val cleanAddInfo = ReceiptFormatter.sanitizeQrText(addInfoRaw, 90, false)
        val accountNameForQr = ReceiptFormatter.sanitizeQrText(
            ReceiptFormatter.firstNonBlank(
                explicitQrAccountName,
                ReceiptFormatter.resolveStoreAccountName(store),
                payload.optString("account_name", ""),
                settings.optString("account_name", "")
            ),
            80,
            false
        )
        // Profile matching ignores case and surrounding spaces, and "none" disables every source.
        val profile = cfg.qrProvider.trim().lowercase()
        if (profile == "none") return null

        val webLikeVietQrUrl = buildString {
            append("https://img.vietqr.io/image/")
            append(ReceiptFormatter.urlEncode(bankBin))
            append("-")
            append(ReceiptFormatter.urlEncode(accountNo))
            append("-compact2.png")
            // linkedMapOf keeps the query in the order accountName, amount, addInfo, and blank
            // values are dropped. An empty query adds no "?".
            val query = linkedMapOf(
                "accountName" to accountNameForQr,
                "amount" to amount,
                "addInfo" to cleanAddInfo
            ).filterValues { it.isNotBlank() }
            if (query.isNotEmpty()) {
                val queryText = query.entries.joinToString("&") { (key, value) ->
                    "${ReceiptFormatter.urlEncode(key)}=${ReceiptFormatter.urlEncode(value)}"
                }
                append("?")
                append(queryText)
            }
        }

        // The explicit URL counts as exact only if each of its values equals the computed one or
        // the computed one is blank. For example, amount=50000 in the URL against an order total
        // of 60000 fails this check.
        val hasExactExplicitQr = explicitQrUrl.isNotBlank() &&
            ReceiptFormatter.explicitQrUrlHasPayload(explicitQrUrl) &&
            (explicitQrAmount == amount || amount.isBlank()) &&
            (explicitQrAddInfo == cleanAddInfo || cleanAddInfo.isBlank()) &&
            (explicitQrAccountName == accountNameForQr || accountNameForQr.isBlank())
        if (hasExactExplicitQr) {
            val exactExplicit = tryDownloadQr(cfg, explicitQrUrl, "Explicit VietQR(exact)")
            if (exactExplicit != null) return exactExplicit
        }

        // The web-like image is preferred for the web-match config, for the "vietqr" profile, or
        // when no profile is set.
        val preferVietQrExact = ReceiptFormatter.looksLikeVietQrUrl(webLikeVietQrUrl) &&
            (ReceiptFormatter.isWebMatchProfile(cfg) || profile == "vietqr" || profile.isBlank())
        if (preferVietQrExact) {
            val webLike = tryDownloadQr(cfg, webLikeVietQrUrl, "VietQR(web-like)")
            if (webLike != null) return webLike
        }

        // A mismatched explicit URL is still tried here. When it has a payload it can be fetched
        // twice, and each fetch gets its own retries.
        if (explicitQrUrl.isNotBlank()) {
            if (ReceiptFormatter.explicitQrUrlHasPayload(explicitQrUrl)) {
                val explicitFull = tryDownloadQr(cfg, explicitQrUrl, "Explicit VietQR(full)")
                if (explicitFull != null) return explicitFull
            }
            val explicitFallback = tryDownloadQr(cfg, explicitQrUrl, "Explicit QR(fallback)")
            if (explicitFallback != null) return explicitFallback
        }

        // K80 paper gets a 350 px render. Every other paper value gets 280 px.
        val qrSize = if (cfg.paper.uppercase() == "K80") 350 else 280

        val rawContent = buildEmvContent(
            amount,
            bankBin,
            accountNo,
            orderCodeValue,
            cleanAddInfo,
            accountNameForQr
        )
        if (rawContent.isNotBlank()) {
            val localQr = ReceiptFormatter.generateQrBitmapLocal(rawContent, qrSize)
            if (localQr != null) return localQr
        }

        // The napas profiles send the EMV text to the public QR service only after the local
        // render fails. Other profiles request the web-like URL again, even if it was already
        // tried above.
        if (profile == "napas" || profile == "napas_remote") {
            if (rawContent.isNotBlank()) {
                val qrData = URLEncoder.encode(rawContent, "UTF-8")
                val qrServerUrl = "https://api.qrserver.com/v1/create-qr-code/?size=350x350&data=$qrData"
                // The download result is the value of this if-expression and so becomes the
                // function's return value.
                tryDownloadQr(cfg, qrServerUrl, "Napas QR")
            } else {
                null
            }
        } else {
            tryDownloadQr(cfg, webLikeVietQrUrl, "VietQR(fallback)")
        }
    } catch (e: Exception) {
        Log.e("ReceiptFormatter", "LoadQR Error: ${e.message}", e)
        null
    }
}

// Downloads and decodes the image, retrying up to maxQrDownloadRetries times with a short pause.
private suspend fun tryDownloadQr(cfg: ReceiptFormatter.PrinterConfig, url: String, logPrefix: String): Bitmap? {
    if (url.isBlank()) return null
    var attempt = 0
    // attempt runs from 0 through the maximum, so a maximum of 2 gives three tries and two pauses.
    // A negative maximum gives no tries.
    while (attempt <= cfg.maxQrDownloadRetries) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = cfg.qrDownloadTimeoutMs
                readTimeout = cfg.qrDownloadTimeoutMs
                useCaches = true
                doInput = true
                instanceFollowRedirects = true
            }
            conn.connect()
            // decodeStream returns null for a body that isn't an image, and the loop then retries
            // rather than failing.
            val bitmap = conn.inputStream.use { BitmapFactory.decodeStream(it) }
            conn.disconnect()
            if (bitmap != null) return bitmap
        } catch (e: Exception) {
            Log.w("ReceiptFormatter", "$logPrefix download attempt $attempt failed: ${e.message}")
        } finally {
            // The finally block also disconnects when connect or read throws.
            conn?.disconnect()
        }
        attempt++
        if (attempt <= cfg.maxQrDownloadRetries) {
            // No pause follows the last attempt.
            delay(200)
        }
    }
    return null
}


private fun buildEmvContent(
    amount: String,
    bankBin: String,
    accountNo: String,
    orderCodeValue: String,
    cleanAddInfo: String,
    accountNameForQr: String
): String {
    // The first flag is true only when an amount is present. Blank fields are passed as null
    // rather than as empty strings.
    return ReceiptFormatter.generateNapasQrString(
        amount.isNotBlank(),
        bankBin,
        accountNo,
        amount.ifBlank { null },
        orderCodeValue.ifBlank { null },
        cleanAddInfo.ifBlank { null },
        accountNameForQr.ifBlank { null }
    )
}

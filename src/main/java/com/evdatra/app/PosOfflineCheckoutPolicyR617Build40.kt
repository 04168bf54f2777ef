/*
 * Turns a payment method plus raw total and cash strings into a TenderDecision, with every amount
 * parsed by money into a two-decimal BigDecimal. Most rejections go through blocked, which zeroes
 * cash and change; a cash shortfall is the exception and keeps what was received. Print gating and
 * the commit check are separate pure functions that share only the constants, and nothing here
 * holds mutable state.
 */
package com.evdatra.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Client-side offline checkout and receipt/print parity guards.
 *
 * Validates tender money math and decides whether a receipt print request may proceed.
 */
object PosOfflineCheckoutPolicyR617Build40 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX40_POS_OFFLINE_CHECKOUT_RECEIPT_PRINTING_PARITY"
    const val BUILD = 40
    const val VERSION_CODE = 670
    const val MAX_CASH_INPUT_CHARS = 18
    const val REPRINT_CONFIRM_AFTER_SUCCESS = true
    const val SERVER_PAYMENT_CAPTURE_OFFLINE_ALLOWED = false
    const val DEVICE_TO_SERVER_POS_AUTO_SYNC_ALLOWED = false
    const val BUSINESS_WRITE_AUTHORITY_CHANGED = false
    const val ONLINE_UI_AUTHORITY_CHANGED = false

    enum class TenderState { READY_CASH, READY_TRANSFER_PENDING, BLOCKED }

    data class TenderDecision(
        val state: TenderState,
        val code: String,
        val total: BigDecimal,
        val cashReceived: BigDecimal,
        val change: BigDecimal,
        val explicitCashEntry: Boolean
    ) { val allowed: Boolean get() = state != TenderState.BLOCKED }

    /**
     * The total is validated before the method is looked at, so a bad total reports a total error
     * even when the method is also invalid. The method is matched after trimming and lowercasing.
     */
    fun tender(paymentMethod: String, totalInput: String, cashInput: String): TenderDecision {
        val total = money(totalInput) ?: return blocked("BUILD40_TOTAL_INVALID")
        if (total < BigDecimal.ZERO) return blocked("BUILD40_TOTAL_NEGATIVE")
        return when (paymentMethod.trim().lowercase()) {
            "cash" -> {
                // A blank cash field means exact cash: received becomes the total and change is
                // 0.00. For example, total "10.00" with cash "12.5" gives received 12.50, change
                // 2.50 and READY_CASH.
                val explicit = cashInput.trim().isNotBlank()
                val received = if (explicit) money(cashInput) ?: return blocked("BUILD40_CASH_INVALID", total) else total
                // This shortfall case is built directly rather than through blocked, so the
                // decision still carries the received amount and the explicit-entry flag.
                if (received < total) TenderDecision(TenderState.BLOCKED, "BUILD40_CASH_BELOW_TOTAL", total, received, BigDecimal.ZERO.setScale(2), explicit)
                else TenderDecision(TenderState.READY_CASH, "BUILD40_CASH_READY", total, received, received.subtract(total).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP), explicit)
            }
            "transfer" -> TenderDecision(TenderState.READY_TRANSFER_PENDING, "BUILD40_TRANSFER_PENDING_RECONCILIATION", total, BigDecimal.ZERO.setScale(2), BigDecimal.ZERO.setScale(2), false)
            else -> blocked("BUILD40_PAYMENT_METHOD_INVALID", total)
        }
    }

    /**
     * The first matching branch wins. Verification failures are checked first, then duplicate
     * suppression, then reprint rules. For example, priorSuccessCount 1 with explicitReprint false
     * returns the confirm-required code.
     */
    fun printRequestAllowed(
        receiptVerified: Boolean,
        printSourceVerified: Boolean,
        priorSuccessCount: Int,
        explicitReprint: Boolean,
        rapidDuplicate: Boolean
    ): String = when {
        !receiptVerified -> "BUILD40_RECEIPT_NOT_VERIFIED"
        !printSourceVerified -> "BUILD40_PRINT_SOURCE_NOT_VERIFIED"
        rapidDuplicate -> "BUILD40_RAPID_DUPLICATE_SUPPRESSED"
        priorSuccessCount > 0 && !explicitReprint -> "BUILD40_REPRINT_CONFIRM_REQUIRED"
        priorSuccessCount > 0 -> "BUILD40_EXPLICIT_REPRINT_ALLOWED"
        else -> "BUILD40_FIRST_PRINT_ALLOWED"
    }

    /**
     * This is true only when all three stages are committed.
     */
    fun canMutateAfterCommit(baseCommitted: Boolean, tenderCommitted: Boolean, receiptCommitted: Boolean): Boolean =
        baseCommitted && tenderCommitted && receiptCommitted

    /**
     * Commas and spaces are removed before the length limit is applied, so "1,000.00" is checked
     * as 7 characters. Blank input parses as 0.00, and text that BigDecimal rejects becomes null
     * through runCatching.
     */
    private fun money(raw: String): BigDecimal? = runCatching {
        val value = raw.trim().replace(",", "").replace(" ", "")
        if (value.length > MAX_CASH_INPUT_CHARS) return null
        BigDecimal(value.ifBlank { "0" }).setScale(2, RoundingMode.HALF_UP)
    }.getOrNull()

    /**
     * The total defaults to 0.00 for cases where no valid total exists yet.
     */
    private fun blocked(code: String, total: BigDecimal = BigDecimal.ZERO.setScale(2)) = TenderDecision(
        TenderState.BLOCKED, code, total, BigDecimal.ZERO.setScale(2), BigDecimal.ZERO.setScale(2), false
    )
}

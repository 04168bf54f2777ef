package com.evdatra.app

import java.math.BigDecimal
import java.math.RoundingMode

// Parses a money value from a snapshot (a JSON number or a decimal string). A missing, negative
// or unreadable value is refused instead of counting as zero.
object PosMonetaryV2 {
    class Amount(private val value: BigDecimal) {
        /** The amount at the given number of decimals, rounded half up (VND uses 0). */
        fun withScale(scale: Int): BigDecimal = value.setScale(scale, RoundingMode.HALF_UP)
    }

    fun parse(value: Any?): Amount {
        val decimal = when (value) {
            is BigDecimal -> value
            is Int, is Long -> BigDecimal.valueOf((value as Number).toLong())
            is Number -> BigDecimal(value.toString())
            is String -> value.trim().toBigDecimalOrNull()
            else -> null
        } ?: throw IllegalStateException("POS_MONEY_INVALID")
        check(decimal.signum() >= 0) { "POS_MONEY_NEGATIVE" }
        return Amount(decimal)
    }
}

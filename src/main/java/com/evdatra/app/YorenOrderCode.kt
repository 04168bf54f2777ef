/*
 * Reduces order codes in the "Y-" form or the legacy "LK…24H" form to their eight-character core
 * and renders them as "Y-" plus that core. core() does the parsing; display() and findInText()
 * build on it.
 */
package com.evdatra.app

import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

object YorenOrderCode {
    private val core = Regex("^[A-Z0-9]{8}$")
    private val canonical = Regex("^#?Y-?([A-Z0-9]{8})$", RegexOption.IGNORE_CASE)
    private val legacy = Regex("^#?LK([A-Z0-9]{8})24H$", RegexOption.IGNORE_CASE)
    private val textCandidate = Regex("#?(?:Y-?[A-Z0-9]{8}|LK[A-Z0-9]{8}24H)", RegexOption.IGNORE_CASE)

    fun core(raw: String?): String? {
        val value = raw?.trim()?.uppercase(Locale.ROOT).orEmpty()
        // Input is upper-cased first, so "#y-ab12cd34" yields "AB12CD34"; the canonical form is
        // tried, then the legacy form, then a bare core.
        canonical.matchEntire(value)?.groupValues?.getOrNull(1)?.let { return it }
        legacy.matchEntire(value)?.groupValues?.getOrNull(1)?.let { return it }
        val stripped = value.removePrefix("#")
        return stripped.takeIf(core::matches)
    }

    /**
     * Returns an empty string instead of null for invalid input, which findInText filters out.
     */
    fun display(raw: String?): String = core(raw)?.let { "Y-$it" }.orEmpty()

    /** Extracts only an independently valid Yoren/legacy order code from arbitrary text. */
    fun findInText(text: String?): String? =
        textCandidate.find(text.orEmpty())
            ?.value
            ?.let(::display)
            ?.takeIf(String::isNotBlank)
}

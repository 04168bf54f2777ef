/*
 * Result of choosing a printer transport: requested, actually used, and why.
 */
package com.evdatra.app

data class PrinterRouteDecision(
  val requestedType: String,
  val effectiveType: String,
  val usedFallback: Boolean,
  val reason: String? = null
)

package com.evdatra.app

/**
 * Trim strength chosen by WebViewMemoryPressurePolicy.action, from NONE to ALL.
 */
enum class WebViewMemoryTrimAction { NONE, HALF, QUARTER, ALL }

/*
 * A WebChromeClient with no overrides, so every callback keeps the platform default behaviour.
 */
package com.evdatra.app

import android.webkit.WebChromeClient

class ReceiptChromeClient : WebChromeClient()

/*
 * The four outcomes BackgroundNetworkClassifier can assign to a background request.
 */
package com.evdatra.app

enum class BackgroundNetworkDisposition { SUCCESS, AUTH_REQUIRED, RETRYABLE, PERMANENT }

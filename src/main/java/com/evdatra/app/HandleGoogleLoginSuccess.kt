/*
 * Forwards a successful Google login reply to the activity's social login handler, labelled
 * Google.
 */
package com.evdatra.app

import org.json.JSONObject

class HandleGoogleLoginSuccess(
    private val activity: MainActivity,
    private val json: JSONObject,
) {
    suspend operator fun invoke() {
        activity.handleSocialLoginResponseR14("Google", json)
    }
}

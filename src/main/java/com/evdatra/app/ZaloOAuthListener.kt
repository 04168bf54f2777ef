package com.evdatra.app

import android.util.Log
import android.widget.Toast

import com.zing.zalo.zalosdk.oauth.OAuthCompleteListener
import com.zing.zalo.zalosdk.oauth.OauthResponse

class ZaloOAuthListener(
    private val forceWeb: Boolean,
    private val activity: MainActivity
) : OAuthCompleteListener() {

    override fun onGetOAuthComplete(response: OauthResponse?) {
        Log.d("ZaloLogin", "onGetOAuthComplete: $response")

        val code = response?.oauthCode
        if (code.isNullOrEmpty()) {
            // Nếu đang app-2-app và chưa thử web lần nào: fallback sang web (1 lần)
            if (!forceWeb && !activity.zaloTriedWebFallback) {
                // Set before retrying so that if the web attempt also returns no code, this branch
                // is skipped and the error toast is shown instead of retrying forever.
                activity.zaloTriedWebFallback = true
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "Zalo trên máy không tương thích (Android mới). Chuyển sang đăng nhập Web…",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Passing true forces the web flow. The return skips the failure toast below.
                activity.startZaloLoginInternal(true)
                return
            }

            // Đã thử web (hoặc đang ở web) mà vẫn fail -> báo lỗi
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Không thể đăng nhập Zalo. Vui lòng thử lại hoặc cập nhật Zalo.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }

        // Có code -> đăng nhập backend với code và code_verifier
        val verifier = activity.zaloCodeVerifier
        // The backend login always needs both the code and the verifier, so a missing verifier
        // aborts here instead of sending a partial request.
        if (verifier.isNullOrEmpty()) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Thiếu code_verifier, vui lòng thử lại", Toast.LENGTH_SHORT).show()
            }
            return
        }

        activity.loginToBackendWithZalo(code, verifier)
    }
}

/*
 * Decides how the app reacts to a tapped or loaded URI, returning true when it consumed the link
 * and false when the caller should handle it. Checks run in a fixed order: the lkcall scheme, the
 * two POS offline schemes, every other non-web scheme, then http(s) links filtered through
 * TransportSecurityPolicy, and finally in-app routes chosen by path. When the context is a
 * MainActivity, calls, logins, logout and live rooms go through its methods; otherwise call links
 * start IncomingCallActivity with the same five extras. Only a trusted https link that matches no
 * route, or an external link that fails to launch, returns false.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

fun handleUrl(ctx: Context, uri: Uri): Boolean {
                val scheme = uri.scheme?.lowercase().orEmpty()

                if (scheme == "lkcall") {
                    var room = uri.getQueryParameter("room")
                    if (room == null) room = uri.host
                    if (room == null) room = uri.lastPathSegment

                    if (!room.isNullOrEmpty()) {
                        try {
                            // A missing or non-numeric id becomes 0.
                            val id = uri.getQueryParameter("id")?.toLongOrNull() ?: 0L
                            var callType = uri.getQueryParameter("call_type")
                            if (callType == null) callType = uri.getQueryParameter("type")
                            callType = callType?.lowercase()
                            // Any value other than video, including none, becomes audio; for
                            // example, call_type=VIDEO gives video and type=screen gives audio.
                            callType = if (callType == "video") "video" else "audio"
                            val callUrl = "$BASE_URL/call.php?room=" + Uri.encode(room)
                            if (ctx is MainActivity) {
                                ctx.openCallInIncomingActivity(room, id, callType, callUrl)
                            } else {
                                val i = Intent(ctx, IncomingCallActivity::class.java).apply {
                                    putExtra("room_key", room)
                                    putExtra("call_id", id)
                                    putExtra("call_type", callType)
                                    putExtra("call_url", callUrl)
                                    putExtra("start_direct_in_webview", true)
                                }
                                ctx.startActivity(i)
                            }
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Không xử lý được lkcall://", e)
                            Toast.makeText(ctx, "Không mở được màn hình cuộc gọi", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Returns true even when no room was found, so lkcall links never reach the
                    // web handling below.
                    return true
                }



                if (scheme == "yoren-pos-offline" || scheme == "yoren-pos-readonly") {
                    try {
                        when {
                            // The R617A5 store wins when both stores have a verified snapshot; the
                            // R617A4 activity is only the second choice.
                            PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(ctx) -> {
                                val offlineIntent = Intent(ctx, PosOfflineOrderActivityR617A5::class.java)
                                offlineIntent.putExtra("opened_from_offline_fallback_r617a5", true)
                                ctx.startActivity(offlineIntent)
                            }
                            PosOfflineSnapshotStoreR617A4.hasVerifiedSnapshot(ctx) -> {
                                val legacyIntent = Intent(ctx, PosOfflineReadOnlyActivityR617A4::class.java)
                                legacyIntent.putExtra("opened_from_offline_fallback_r617a4", true)
                                ctx.startActivity(legacyIntent)
                            }
                            else -> {
                                Toast.makeText(ctx, "Chưa có snapshot POS đã xác minh trên thiết bị.", Toast.LENGTH_LONG).show()
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("MainActivity", "Không mở được POS offline R617", e)
                        Toast.makeText(ctx, "Không mở được dữ liệu POS cục bộ.", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

                // Chỉ cho phép một số scheme ngoài; các scheme khác bị bỏ qua.
                if (scheme != "http" && scheme != "https") {
                    // Every non-http(s) scheme is consumed here; only tel, zalo and mailto start
                    // anything, and tel uses ACTION_DIAL so the dialer opens without placing the
                    // call.
                    when (scheme) {
                        "tel", "zalo", "mailto" -> {
                            try {
                                val action = if (scheme == "tel") Intent.ACTION_DIAL else Intent.ACTION_VIEW
                                ctx.startActivity(Intent(action, uri))
                            } catch (e: Exception) {
                                if (scheme == "zalo") {
                                    Toast.makeText(ctx, "Không tìm thấy Zalo", Toast.LENGTH_SHORT).show()
                                }
                            }
                            return true
                        }
                        else -> return true
                    }
                }

                val host = uri.host?.lowercase()
                val path = uri.path.orEmpty().lowercase()
                // A null result means the policy does not accept this URL for in-app loading; the
                // external check then decides whether it may open in a browser, and if that is
                // also null the link is consumed without opening anything.
                val trustedUrl = TransportSecurityPolicy.trustedHttps(uri.toString())
                if (trustedUrl == null) {
                    val secureExternalUrl = TransportSecurityPolicy.externalBrowserHttps(uri.toString()) ?: return true
                    return try {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(secureExternalUrl)))
                        true
                    } catch (e: Exception) {
                        Log.w("MainActivity", "Không mở được link ngoài HTTPS", e)
                        false
                    }
                }

                if (ctx is MainActivity) {
                    // Login paths match exactly after lowercasing and only inside MainActivity;
                    // other contexts go on to the checks below.
                    if (path == "/google-login.php") {
                        ctx.startGoogleSignIn()
                        return true
                    } else if (path == "/zalo-login.php") {
                        ctx.startZaloLogin()
                        return true
                    }
                }

                // trustedUrl is non-null here because of the early return above; when the policy
                // returned a different string, even one that differs only in case, the rewritten
                // URL is loaded in the main WebView instead.
                if (!trustedUrl.equals(uri.toString(), ignoreCase = false) && ctx is MainActivity) {
                    ctx.mainWebView?.loadUrl(trustedUrl)
                    return true
                }

                // endsWith lets logout.php under any directory match, for example /app/logout.php.
                if (path.endsWith("/logout.php") && ctx is MainActivity) {
                    ctx.clearSessionAndReload(false)
                    return true
                }

                if ((path.endsWith("/live.php") || path.endsWith("/live_room.php") || path.endsWith("/live/room.php") || path.endsWith("/live/index.php") || path == "/live" || path == "/live/") && ctx is MainActivity && ctx.shouldOpenNativeLiveRoom(uri.toString())) {
                    // Its result is returned as is, so false leaves the live link to the caller.
                    return ctx.openNativeLiveRoom(uri.toString())
                }

                if (path.endsWith("/call.php")) {
                    var room = uri.getQueryParameter("room")
                    if (room == null) room = uri.getQueryParameter("room_key")
                    // A path such as /call.php/abc yields abc, while a bare /call.php yields null.
                    if (room == null) room = uri.lastPathSegment?.takeUnless { it.equals("call.php", ignoreCase = true) }

                    try {
                        var callId = uri.getQueryParameter("id")?.toLongOrNull() ?: 0L

                        var callType = uri.getQueryParameter("call_type")
                        if (callType == null) callType = uri.getQueryParameter("type")
                        callType = callType?.lowercase()
                        callType = if (callType == "video") "video" else "audio"

                        // Dùng nguyên URL gốc làm call_url.
                        val callUrl = uri.toString()

                        if (ctx is MainActivity) {
                            // Unlike the lkcall branch there is no non-empty check here:
                            // MainActivity receives an empty room, while the intent extra below
                            // may be null.
                            ctx.openCallInIncomingActivity(room.orEmpty(), callId, callType, callUrl)
                        } else {
                            val i = Intent(ctx, IncomingCallActivity::class.java).apply {
                                putExtra("room_key", room)
                                putExtra("call_id", callId)
                                putExtra("call_type", callType)
                                putExtra("call_url", callUrl)
                                putExtra("start_direct_in_webview", true)
                            }
                            ctx.startActivity(i)
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Không mở được cuộc gọi từ call.php", e)
                        Toast.makeText(ctx, "Không mở được màn hình cuộc gọi", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

                // Trusted https links that match no route are left to the caller.
                return false
            }

/*
 * Starts background location sharing only after four gates pass: an allowed screen, a server
 * authority check, a consent dialog and a location permission. begin() reads the session cookie
 * and fetches authority on the lifecycle scope. If that succeeds, it stores a Pending request and
 * shows the dialog. The positive button either starts the service or asks for permissions, and the
 * permission callback resumes the same Pending. A generation counter and identity checks on
 * pending drop results from attempts that were replaced, and stop() and cancelPending() bump the
 * counter to invalidate work in flight.
 */
package com.evdatra.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class DriverNativePresenceR689Controller(
    private val activity: ComponentActivity
) {
    private val policy = DriverNativePresenceR689Policy

    /**
     * Holds the cookie and authority as they were when the dialog opened, so the service starts
     * with exactly those values.
     */
    private data class Pending(
        val generation: Long,
        val cookie: String,
        val auth: DriverNativePresenceR689Client.Authority,
        val trip: Boolean
    )

    private var pending: Pending? = null
    // Bumped to invalidate in-flight authority checks and pending prompts.
    private var generation = 0L
    /**
     * Set while the authority coroutine runs so a second begin() returns early; cleared in finally
     * and by stop() or cancelPending().
     */
    private var preparing = false

    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // If the request was dismissed or invalidated before the result arrives, the result is
        // ignored.
        val current = pending ?: return@registerForActivityResult
        if (permissionsReady()) {
            // launchService repeats the identity, generation, screen and permission checks itself.
            launchService(current)
        } else {
            pending = null
            message("Cần cho phép vị trí để duy trì GPS nền.")
        }
    }

    /**
     * Either grant is enough, although the request asks for both.
     */
    private fun permissionsReady(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Only RESUMED counts, so a paused activity fails sourceAllowed and shows no toasts.
     */
    private fun visible(): Boolean {
        return !activity.isFinishing &&
            !activity.isDestroyed &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    /**
     * On MainActivity the WebView URL must pass privilegedBridgeAllowed and its encoded path must
     * equal "/driver/dashboard.php" exactly, so a trailing slash fails but a query string does
     * not; any other activity passes only for trip starts from DriverOfferActivity.
     */
    private fun sourceAllowed(trip: Boolean): Boolean {
        if (!visible()) return false
        val main = activity as? MainActivity
        if (main != null) {
            val url = main.mainWebView?.url ?: return false
            if (!SecurityPenetrationSupplyChainB47.privilegedBridgeAllowed(
                    activity,
                    url
                )
            ) {
                return false
            }
            val uri = Uri.parse(url)
            return uri.encodedPath == "/driver/dashboard.php"
        }
        return trip && activity is DriverOfferActivity
    }

    private fun message(text: String) {
        if (visible()) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reads the service's shared running flag and last reason, so it works even when this
     * controller started nothing.
     */
    fun status(): String {
        return JSONObject()
            .put("contract", "YOREN_DRIVER_NATIVE_PRESENCE_R689_V1")
            .put("active", DriverNativePresenceR689Service.running)
            .put("reason", DriverNativePresenceR689Service.lastReason)
            .toString()
    }

    fun begin(afterTripAccepted: Boolean = false) {
        // Returns silently when a check is already running, the screen is not allowed, or the
        // service already runs.
        if (preparing || !sourceAllowed(afterTripAccepted)) return
        if (DriverNativePresenceR689Service.running) return
        // A failing getCookie becomes an empty string and is treated as no session.
        val cookie = runCatching {
            CookieManager.getInstance().getCookie(AppConfig.BASE_URL)
        }.getOrNull().orEmpty()
        if (cookie.isBlank()) {
            message("Phiên đăng nhập chưa sẵn sàng.")
            return
        }
        // Any stop(), cancelPending() or newer begin() during the network call changes generation,
        // so the check below drops this result without a message.
        val currentGeneration = ++generation
        preparing = true
        activity.lifecycleScope.launch {
            try {
                val client = DriverNativePresenceR689Client(cookie)
                val auth = client.parseAuthority(client.authority())
                // The screen is checked again because the user may have navigated away during the
                // request.
                if (currentGeneration != generation ||
                    !sourceAllowed(afterTripAccepted)
                ) {
                    return@launch
                }
                if (auth == null || !auth.enabled ||
                    !policy.mayCollect(auth.state, auth.activeJob)
                ) {
                    message("Máy chủ chưa xác nhận phiên nhận đơn. Vui lòng kiểm tra trạng thái.")
                    return@launch
                }
                val request = Pending(currentGeneration, cookie, auth, afterTripAccepted)
                // Replacing pending makes the buttons of any older dialog do nothing, because
                // their identity check fails.
                pending = request
                AlertDialog.Builder(activity)
                    .setTitle("Duy trì GPS khi nhận đơn")
                    .setMessage(
                        "Yoren sẽ tiếp tục lấy và gửi vị trí của bạn khi ứng dụng chạy nền để tìm cuốc hoặc theo dõi chuyến. " +
                            "Thông báo GPS sẽ luôn hiển thị. Bạn có thể dừng chia sẻ từ thông báo hoặc tắt nhận đơn. " +
                            "GPS không tự bật sau khi khởi động lại máy. Tọa độ cũ không được làm mới giả."
                    )
                    .setPositiveButton("Bật GPS nền") { _, _ ->
                        if (pending !== request || !sourceAllowed(request.trip)) {
                            return@setPositiveButton
                        }
                        // Reached only while this dialog's request is still pending; without
                        // permissions, the launcher callback continues with the same request.
                        if (permissionsReady()) {
                            launchService(request)
                        } else {
                            permissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        }
                    }
                    .setNegativeButton("Để sau") { _, _ ->
                        if (pending === request) pending = null
                    }
                    .setOnCancelListener {
                        // Cancelling with back or an outside tap counts as "later"; the identity
                        // check stops this from clearing a newer request.
                        if (pending === request) pending = null
                    }
                    .show()
            } catch (_: Exception) {
                // Covers failures in fetching or parsing authority and in building the dialog.
                message("Không kiểm tra được phiên GPS. Vui lòng thử lại khi có mạng.")
            } finally {
                // Also runs on the early return@launch paths, so begin() is never left blocked.
                preparing = false
            }
        }
    }

    private fun launchService(request: Pending) {
        if (pending !== request ||
            request.generation != generation ||
            !sourceAllowed(request.trip) ||
            !permissionsReady()
        ) {
            // Clearing pending on any failed check stops a late permission result from reusing
            // this request.
            pending = null
            return
        }
        // Cleared before the start so a second tap or callback cannot start the service twice.
        pending = null
        try {
            val intent = Intent(
                activity,
                DriverNativePresenceR689Service::class.java
            )
                .setAction("com.evdatra.app.r689.START")
                .putExtra("uid", request.auth.userId)
                .putExtra("binding", request.auth.binding)
                .putExtra("cookie", request.cookie)
                .putExtra("online_epoch", request.auth.onlineEpoch)
            ContextCompat.startForegroundService(activity, intent)
        } catch (_: Exception) {
            // The start can throw, for example when the system refuses a foreground start, and
            // this is reported only as a toast.
            message("Không khởi động được GPS nền. Kiểm tra quyền và cài đặt pin của thiết bị.")
        }
    }

    fun stop() {
        // Bumped first so an authority check in flight discards its result; a failure to deliver
        // STOP is swallowed.
        generation++
        pending = null
        preparing = false
        runCatching {
            activity.startService(
                Intent(activity, DriverNativePresenceR689Service::class.java)
                    .setAction("com.evdatra.app.r689.STOP")
            )
        }
    }

    fun cancelPending() {
        // Invalidates work the same way stop() does but leaves a running service alone.
        generation++
        pending = null
        preparing = false
    }
}

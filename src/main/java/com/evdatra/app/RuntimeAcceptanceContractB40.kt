/*
 * Holds a fixed, versioned list of manual acceptance checks, along with the status strings and
 * storage keys that RuntimeAcceptanceStoreB40 uses to save and summarise each check's result. The
 * store keeps one JSON object under PREFS_NAME and KEY_MANUAL_STATES, mapping each check id to one
 * of the four status constants. A check's id is the only link between a stored state and its
 * catalogue entry. The order of MANUAL_CHECKS sets the order of the snapshot's checks array.
 */
package com.evdatra.app

/**
 * B40 client-side Runtime Acceptance Contract.
 *
 * Versioned list of manual user/device/integration checks whose states are persisted locally.
 * Checks are required unless marked otherwise.
 */
object RuntimeAcceptanceContractB40 {
    /**
     * CONTRACT_VERSION, VERSION and RELEASE are copied unchanged into every snapshot, so each
     * report names the contract it was measured against.
     */
    const val CONTRACT_VERSION = "LK24H_RUNTIME_ACCEPTANCE_DEVICE_INTEGRATION_CONTRACT_V1"
    const val VERSION = "v20260721_app_runtime_acceptance_device_integration_b40_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_RUNTIME_ACCEPTANCE_DEVICE_INTEGRATION_B40_R1_FIXED_R1"
    const val REQUEST_HEADER = "X-LK24H-Runtime-Acceptance"
    const val SERVER_ENDPOINT = "/api/app_runtime_acceptance_policy.php"
    /**
     * Name of the private SharedPreferences file. If it is renamed, earlier results are no longer
     * found and every check reads as NOT_TESTED.
     */
    const val PREFS_NAME = "lk24h_runtime_acceptance_b40"
    /**
     * This key holds one JSON object whose keys are check ids and whose values are status strings.
     */
    const val KEY_MANUAL_STATES = "manual_states_json"
    /**
     * Wall-clock milliseconds of the last setState. It is removed by reset, and the snapshot
     * reports 0 when it is absent.
     */
    const val KEY_UPDATED_AT = "updated_at_ms"
    /**
     * Matches the build number 582 quoted in the install checks' detail text.
     */
    const val EXPECTED_VERSION_CODE = 582

    /**
     * Returned for any check with no stored state, and for any stored value that is not one of the
     * other three statuses.
     */
    const val STATUS_NOT_TESTED = "NOT_TESTED"
    const val STATUS_PASS = "PASS"
    const val STATUS_FAIL = "FAIL"
    const val STATUS_NOT_APPLICABLE = "NOT_APPLICABLE"

    /**
     * The id is the storage key. Two checks sharing an id would share one stored state and both be
     * counted in the snapshot. The detail text is not written to the snapshot. A check with
     * required set to false never adds to required_outstanding.
     */
    data class ManualCheck(
        val id: String,
        val section: String,
        val title: String,
        val detail: String,
        val required: Boolean = true,
    )

    /**
     * The list has 29 checks. The last three are optional, so 26 are required. A newly added id
     * starts as NOT_TESTED. If an id is removed or renamed, its old stored value is skipped by
     * snapshot, and setState rejects that id.
     */
    val MANUAL_CHECKS: List<ManualCheck> = listOf(
        ManualCheck("install_clean", "Cài đặt và khôi phục", "Cài mới", "Cài bản 582 trên thiết bị sạch và mở được ứng dụng."),
        ManualCheck("install_upgrade", "Cài đặt và khôi phục", "Nâng cấp đè", "Nâng từ bản trước lên 582, giữ phiên và dữ liệu thiết bị."),
        ManualCheck("restart_device", "Cài đặt và khôi phục", "Khởi động lại thiết bị", "Sau khi reboot, app mở đúng và tác vụ nền được lập lịch lại."),
        ManualCheck("process_death", "Cài đặt và khôi phục", "Khôi phục sau process death", "Buộc dừng/kill app, mở lại không mất trạng thái quan trọng."),
        ManualCheck("login_password", "Đăng nhập", "Đăng nhập tài khoản", "Đăng nhập thường, cookie và điều hướng đúng."),
        ManualCheck("login_google", "Đăng nhập", "Google native", "Google Sign-In hoàn tất qua POST-body handoff B37."),
        ManualCheck("login_zalo", "Đăng nhập", "Zalo native", "Zalo login hoàn tất qua POST-body handoff B37."),
        ManualCheck("logout_switch", "Đăng nhập", "Đăng xuất và đổi tài khoản", "Không lẫn phiên, thông báo hoặc kho dữ liệu giữa hai tài khoản."),
        ManualCheck("permission_camera", "WebView và quyền", "Camera", "Cấp quyền đúng top-level origin; iframe khác origin bị từ chối."),
        ManualCheck("permission_microphone", "WebView và quyền", "Microphone", "WebRTC/Live nhận mic đúng origin và hủy quyền khi điều hướng."),
        ManualCheck("permission_location", "WebView và quyền", "Định vị", "Định vị hoạt động với HTTPS origin tin cậy."),
        ManualCheck("file_upload", "WebView và quyền", "Upload ảnh/video/file", "Chụp/chọn file và tải lên đúng form, không cấp URI quá rộng."),
        ManualCheck("popup_external", "WebView và quyền", "Popup và liên kết ngoài", "Popup nội bộ, thanh toán và liên kết ngoài đi đúng boundary B38."),
        ManualCheck("notify_call", "Thông báo", "Cuộc gọi", "Nhận FCM khi app mở/nền/kill/khóa màn hình; nhận hoặc từ chối đúng."),
        ManualCheck("notify_order", "Thông báo", "Đơn hàng", "Hiển thị đầy đủ đơn mới và mở đúng chi tiết."),
        ManualCheck("notify_message", "Thông báo", "Tin nhắn", "Không trùng chuông, mở đúng hội thoại."),
        ManualCheck("notify_money", "Thông báo", "Nhận tiền", "Đọc đúng số tiền và tuân theo chế độ âm thanh hệ thống."),
        ManualCheck("notify_driver", "Thông báo", "Cuốc xe", "Hiển thị đầy đủ đề nghị cuốc và đếm ngược chính xác."),
        ManualCheck("notify_modes", "Thông báo", "Chuông, rung, im lặng", "Normal/ring, vibrate-only và silent/no-sound đúng cấu hình thiết bị."),
        ManualCheck("driver_accept", "Tài xế", "Nhận cuốc", "Chỉ chuyển dashboard sau khi server xác nhận accept."),
        ManualCheck("driver_reject", "Tài xế", "Từ chối cuốc", "Từ chối có receipt và không nhận lại cùng sự kiện."),
        ManualCheck("driver_expired", "Tài xế", "Cuốc hết hạn hoặc đã có tài xế", "Không cho thao tác trễ; hiển thị lý do rõ ràng."),
        ManualCheck("order_offline", "Đơn hàng và lưu trữ", "Đơn hàng offline", "Lưu, mở lại và replay chi tiết khi mất mạng hoặc server không còn bản ghi."),
        ManualCheck("archive_account_isolation", "Đơn hàng và lưu trữ", "Cô lập dữ liệu tài khoản", "Đổi tài khoản không thấy archive của tài khoản trước."),
        ManualCheck("archive_duplicate", "Đơn hàng và lưu trữ", "Chống lưu trùng", "Một bản ghi chuẩn cho mỗi tài khoản/thiết bị/đơn."),
        ManualCheck("live_view", "Live", "Xem Live", "Video, bình luận, tương tác và trạng thái phòng hoạt động."),
        ManualCheck("live_publish", "Live", "Phát Live", "Camera, mic, đổi camera, reconnect và kết thúc phiên đúng.", required = false),
        ManualCheck("printer", "Thiết bị ngoại vi", "Máy in", "In thử bằng loại máy thực tế: Bluetooth/USB/Wi-Fi/SUNMI.", required = false),
        ManualCheck("play_update", "Phát hành", "In-App Update", "Nhận diện bản trên Google Play và nâng cấp không cần gỡ app.", required = false),
    )
}

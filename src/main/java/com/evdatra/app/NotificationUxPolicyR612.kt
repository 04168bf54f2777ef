package com.evdatra.app

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Quyết định route nào được Android phóng toàn màn hình và nội dung nào có thể xuất hiện
 * trên màn hình khóa. Không phụ thuộc WebView.
 */
object NotificationUxPolicyR612 {
    const val RELEASE = "YOREN_612_NOTIFY_UX_R1"
    const val CONTRACT_VERSION = "YOREN_NOTIFICATION_PRESENTATION_CONTRACT_V2"

    /** Chỉ cuộc gọi vào được phép hiện toàn màn hình. */
    private val callRoutes = setOf("incoming_call", "call_incoming")

    /**
     * Trims and lowercases with Locale.ROOT so route matching never depends on the device locale,
     * e.g. " Incoming_Call " becomes "incoming_call". Every lookup below goes through this.
     */
    fun normalize(routeType: String): String =
        routeType.trim().lowercase(Locale.ROOT)

    /**
     * True only for the two call aliases; blank, unknown or any other route is never full screen.
     */
    fun allowsFullScreen(routeType: String): Boolean = normalize(routeType) in callRoutes

    /** Văn bản lockscreen không chứa số tiền, số điện thoại, tên khách, mã đơn, nội dung chat hoặc địa chỉ. */
    fun publicTitle(routeType: String): String = when (normalize(routeType)) {
        "order_new", "incoming_order" -> "Có đơn hàng mới"
        "driver_offer", "ship_offer", "trip_offer" -> "Có cuốc xe mới"
        "money_received", "money_incoming", "payment_incoming" -> "Có giao dịch mới"
        "incoming_message", "message_notify", "mess_notify", "mess_message" -> "Có tin nhắn mới"
        "incoming_call", "call_incoming" -> "Cuộc gọi Yoren đến"
        else -> "Yoren có thông báo mới"
    }

    /**
     * Uses the same alias groups as publicTitle. An unknown or blank route gets the generic line,
     * so a new route shows no details until it is added to both.
     */
    fun publicText(routeType: String): String = when (normalize(routeType)) {
        "order_new", "incoming_order" -> "Mở khóa để xem khách hàng và địa chỉ"
        "driver_offer", "ship_offer", "trip_offer" -> "Mở khóa để xem điểm đón và giá cước"
        "money_received", "money_incoming", "payment_incoming" -> "Mở khóa để xem số tiền và giao dịch"
        "incoming_message", "message_notify", "mess_notify", "mess_message" -> "Mở khóa để xem nội dung"
        "incoming_call", "call_incoming" -> "Mở khóa để xem người gọi"
        else -> "Mở khóa để xem chi tiết"
    }

    /**
     * Fixed values only; put can declare JSONException, so callers must handle it.
     */
    @Throws(JSONException::class)
    fun snapshot(): JSONObject = JSONObject()
        .put("release", RELEASE)
        .put("contract_version", CONTRACT_VERSION)
        .put("full_screen_routes", JSONArray().put("incoming_call"))
        .put("order_surface", "heads_up")
        .put("driver_offer_surface", "heads_up")
        .put("message_surface", "messaging_style")
        .put("call_surface", "call_style_full_screen_when_allowed")
        .put("money_surface", "heads_up")
        .put("system_surface", "heads_up_or_tray")
        .put("lockscreen_payload_redacted", true)
        .put("business_mutation", false)
        .put("server_contract_change", false)
}

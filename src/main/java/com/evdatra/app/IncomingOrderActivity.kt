/*
 * Shows a full-screen, lock-screen-capable alert for a new store order delivered with a push
 * notification, and lets the user accept, reject, open the detail page, call the customer, open a
 * map or dismiss. onCreate first asks IncomingEventCoordinatorR677 for the right to show the
 * surface, then copies the intent extras into a view snapshot, records receipts and may start the
 * ringtone. The four mutableStateOf fields are the only link between the activity and
 * IncomingOrderProfessionalScreen: the composable reads them, and the callbacks change them.
 * decide sends accept or reject to StoreOrderActionClientR676 in a coroutine and updates the state
 * from the server's reply. The ringtone, the notification and the surface claim are released on
 * the exit paths.
 */
package com.evdatra.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.evdatra.app.ui.theme.EvdatraTheme
import java.util.Locale
import kotlinx.coroutines.launch

import java.text.NumberFormat

/**
 * Màn hình đơn hàng Store mới, mở từ thông báo đẩy đơn mới: xem nhanh đơn rồi nhận hoặc từ chối.
 * Nhận/Từ chối chỉ thành công khi API cửa hàng xác nhận (StoreOrderActionClientR676).
 */
class IncomingOrderActivity : ComponentActivity() {

    /**
     * Intent extra keys shared with senders of this activity. NOTIFICATION_ID is the fallback id
     * to cancel when the intent carries no notification id.
     */
    companion object {
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_ALLOW_SOUND = "allow_sound"
        const val EXTRA_SERVICE_MANAGES_SOUND = "service_manages_sound"
        private const val NOTIFICATION_ID = 6001
        private const val ROUTE = "order_new"
    }

    /**
     * Snapshot of the order shown on screen. applyIntent replaces it whole, and a successful
     * decision replaces it with a copy that has a new orderStatus.
     */
    private val dataState = mutableStateOf(IncomingOrderViewData())
    private val statusState = mutableStateOf("")
    /**
     * True while an accept or reject request is in flight. decide and dismiss return early while
     * it is set, and the composable disables its buttons and Back.
     */
    private val busyState = mutableStateOf(false)
    /**
     * One of "", "ACCEPTING", "REJECTING", "ACCEPTED" or "REJECTED". Blank means no decision is
     * pending or made, which dismiss relies on.
     */
    private val decisionState = mutableStateOf("")

    /**
     * Stays 0 when the extra is missing or not numeric, and is still passed to the action client
     * and used in inbox keys.
     */
    private var orderId: Long = 0L
    private var storeId: Long = 0L
    private var notificationId: Int = NOTIFICATION_ID
    private var inboxEventId: String = ""
    /**
     * Set only when the coordinator admits this intent. onDestroy releases the surface only if
     * this is non-blank.
     */
    private var coordinatorEventKey: String = ""
    private var ringEventKey: String = ""
    /**
     * Relative default path, replaced in applyIntent by the intent's url or a store-specific path.
     */
    private var detailUrl: String = "/store_orders.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        // Keeps the screen on for the whole alert. From API 27 the activity also shows over the
        // lock screen and wakes the display.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // The claim runs before applyIntent, so a refused order neither records receipts nor
        // starts the ringtone.
        if (!claimIncomingSurface(intent)) {
            finish()
            return
        }
        applyIntent(intent)
        setContent {
            EvdatraTheme {
                Surface {
                    IncomingOrderProfessionalScreen(
                        data = dataState.value,
                        status = statusState.value,
                        busy = busyState.value,
                        decision = decisionState.value,
                        onAccept = { decide(accept = true) },
                        onReject = { decide(accept = false) },
                        onView = { openDetail() },
                        onCall = { callCustomer() },
                        onMap = { openMap() },
                        onDismiss = { dismiss() },
                    )
                }
            }
        }
        // Runs after setContent, so an "action" extra, for example one from a notification button,
        // shows its progress in the screen just created.
        handleRequestedAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent the coordinator refuses is ignored, and the order already on screen stays.
        // setIntent makes getIntent return the newer one.
        if (!claimIncomingSurface(intent)) return
        setIntent(intent)
        applyIntent(intent)
        handleRequestedAction(intent)
    }

    /**
     * The cleanup runs only when finishing, so a configuration change neither silences the
     * ringtone nor frees the surface.
     */
    override fun onDestroy() {
        if (isFinishing) {
            runCatching { OrderRingtoneManager.stop(ringEventKey) }
            if (coordinatorEventKey.isNotBlank()) {
                IncomingEventCoordinatorR677.releaseSurface(applicationContext, IncomingEventKindR677.STORE_ORDER, coordinatorEventKey, "order_activity_finished")
            }
        }
        super.onDestroy()
    }

    /**
     * A successful claim stores the key that onDestroy later uses for releaseSurface.
     */
    private fun claimIncomingSurface(source: Intent): Boolean {
        val key = IncomingEventCoordinatorR677.keyFromIntent(IncomingEventKindR677.STORE_ORDER, source)
        val admission = IncomingEventCoordinatorR677.claimSurface(applicationContext, IncomingEventKindR677.STORE_ORDER, key)
        if (admission.allowed) coordinatorEventKey = key
        return admission.allowed
    }

    private fun applyIntent(source: Intent) {
        // Returns the first extra among keys that is non-blank after trimming, of any type,
        // converted with toString. For example, str("total", "grand_total") with only grand_total
        // = "120000" gives "120000". It returns "" if none matches.
        fun str(vararg keys: String): String {
            for (key in keys) source.extras?.get(key)?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            return ""
        }
        // Commas are removed, the text is parsed as a double and truncated. "1,250,000" gives
        // 1250000, "99.9" gives 99, and unparsable or missing text gives 0.
        fun money(vararg keys: String): Long = str(*keys).replace(",", "").toDoubleOrNull()?.toLong() ?: 0L
        // Returns null when either coordinate is missing or not numeric. Otherwise
        // IncomingRoutePoint.geoOrNull decides the result.
        fun geo(latKey: String, lngKey: String): IncomingGeoPoint? {
            val lat = str(latKey).toDoubleOrNull() ?: return null
            val lng = str(lngKey).toDoubleOrNull() ?: return null
            return IncomingRoutePoint(0, "", lat, lng).geoOrNull()
        }
        orderId = str("order_id").toLongOrNull() ?: 0L
        storeId = str("store_id").toLongOrNull() ?: 0L
        // Falls back to NOTIFICATION_ID, so cancelNotification always has an id to cancel.
        notificationId = source.getIntExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID)
        inboxEventId = source.getStringExtra(NotificationInboxContract.EXTRA_EVENT_ID).orEmpty()
        // The item list comes from "items_json", or from "items" when that is blank.
        val items = IncomingDetailParser.orderItems(str("items_json", "items"))
        // The title defaults to a fixed heading. The code prefers the formatted order_code and
        // falls back to the raw display fields. itemCount uses item_count when it parses and
        // otherwise the parsed list size.
        dataState.value = IncomingOrderViewData(
            title = str("title").ifBlank { "Đơn hàng mới" },
            body = str("body", "message"),
            code = YorenOrderCode.display(str("order_code")).ifBlank { str("order_code_display", "order_code") },
            customer = str("customer_name", "customer"),
            store = str("store_name"),
            phone = str("customer_phone", "phone"),
            address = str("delivery_address", "shipping_address", "address"),
            items = items,
            itemCount = str("item_count").toIntOrNull() ?: items.size,
            subtotal = money("subtotal"),
            shippingFee = money("shipping_fee"),
            discount = money("discount"),
            total = money("total", "grand_total"),
            paymentMethod = str("payment_method"),
            paymentStatus = str("payment_status"),
            orderStatus = str("order_status", "status"),
            note = str("note", "order_note", "customer_note"),
            createdAt = str("created_at"),
            fulfillmentType = str("fulfillment_type", "fulfillment"),
            deliveryTimeWindow = str("delivery_time_window"),
            deliveryNote = str("delivery_note"),
            financialWarning = str("financial_warning"),
            deliveryPoint = geo("delivery_lat", "delivery_lng"),
            storeAddress = str("store_address"),
            storePoint = geo("store_lat", "store_lng"),
        )
        // With no url extra, a storeId of 12 gives "/store_orders.php?id=12", and a storeId of 0
        // gives the bare path.
        detailUrl = str("url", "open_url").ifBlank { if (storeId > 0L) "/store_orders.php?id=$storeId" else "/store_orders.php" }
        // An OPENED receipt is written each time an intent is applied, including from onNewIntent.
        NotificationReceiptStoreB41.record(this, inboxEventId, "OPENED", ROUTE, notificationId, "order|$orderId")
        IncomingDiagnosticsStoreR678.recordSurfaceDisplayed(this, inboxEventId, ROUTE)
        // The same key as the push service's, so either side can stop the ringtone.
        ringEventKey = "order:" + str("order_id").ifBlank { inboxEventId }
        // The activity rings only when sound is allowed and the push service is not already
        // managing it.
        if (source.getBooleanExtra(EXTRA_ALLOW_SOUND, false) && !source.getBooleanExtra(EXTRA_SERVICE_MANAGES_SOUND, false)) {
            runCatching { OrderRingtoneManager.start(applicationContext, ringEventKey) }
        }
    }

    private fun handleRequestedAction(source: Intent) {
        // The value is lowercased with Locale.ROOT, so "ACCEPT" matches. Any other value, or none,
        // does nothing.
        when (source.getStringExtra("action")?.lowercase(Locale.ROOT)) {
            "accept" -> decide(accept = true)
            "reject" -> decide(accept = false)
        }
    }

    /**
     * Marks the screen busy, calls the store API and applies the reply. Only a reply with ok set
     * marks the order as decided and clears the alert.
     */
    private fun decide(accept: Boolean) {
        // Guards against a second tap, or an intent action, while a request is pending.
        if (busyState.value) return
        busyState.value = true
        decisionState.value = if (accept) "ACCEPTING" else "REJECTING"
        statusState.value = if (accept) "Đang xác nhận nhận đơn…" else "Đang từ chối đơn…"
        lifecycleScope.launch {
            val client = StoreOrderActionClientR676(this@IncomingOrderActivity)
            // This is a suspend call inside lifecycleScope. If the activity is destroyed first,
            // the coroutine is cancelled and none of the state below is updated.
            val result = if (accept) client.accept(orderId, storeId) else client.reject(orderId, storeId)
            busyState.value = false
            statusState.value = result.message
            if (result.ok) {
                val state = if (accept) "ACCEPTED" else "REJECTED"
                decisionState.value = state
                // Uses the server's status, or "accepted" / "cancelled" when it is blank. This
                // leaves "pending"/"new", so the accept button turns off. The reject button stays
                // on unless the status is cancelled or completed.
                dataState.value = dataState.value.copy(orderStatus = result.status.ifBlank { if (accept) "accepted" else "cancelled" })
                stopSound()
                cancelNotification()
                markInbox(state)
            } else {
                // On failure the decision is cleared, so the buttons show their labels again and
                // dismiss will record DISMISSED.
                decisionState.value = ""
            }
        }
    }

    /**
     * Clears the alert and marks the event VIEWED before leaving. The activity finishes even if
     * the detail intent fails to start.
     */
    private fun openDetail() {
        stopSound()
        cancelNotification()
        markInbox("VIEWED")
        runCatching { startActivity(NotificationOpenHelper.buildOpenIntent(this, detailUrl)) }
        finish()
    }

    private fun callCustomer() {
        // Keeps only digits and '+', so "(028) 12-34" dials "0281234". A number with none of these
        // does nothing.
        val phone = dataState.value.phone.filter { it.isDigit() || it == '+' }
        if (phone.isBlank()) return
        if (runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }.isFailure) {
            statusState.value = "Không mở được ứng dụng gọi điện."
        }
    }

    private fun openMap() {
        val data = dataState.value
        // The store point comes first and the delivery point second, and missing points are
        // dropped. If googleDirections returns null, the code falls back to a place search on the
        // delivery address, then on the store address.
        val route = listOfNotNull(data.storePoint, data.deliveryPoint).map { RoadRouteContractR686.Point(it.lat, it.lng) }
        val url = RoadRouteContractR686.googleDirections(route)
            ?: data.address.ifBlank { data.storeAddress }.takeIf { it.isNotBlank() }
                ?.let { "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(it) }
        // A missing URL and a failed launch both show the same status message.
        if (url == null || runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isFailure) {
            statusState.value = "Không mở được bản đồ."
        }
    }

    /**
     * Ignored while a request is pending, so the alert cannot close mid-decision.
     */
    private fun dismiss() {
        if (busyState.value) return
        stopSound()
        cancelNotification()
        // A decided order keeps its decision in the inbox.
        if (decisionState.value.isBlank()) markInbox("DISMISSED")
        finish()
    }

    /**
     * Marks the inbox by event id when the intent carried one, and otherwise by the "order" entity
     * and orderId. A receipt is written in both cases.
     */
    private fun markInbox(state: String) {
        if (inboxEventId.isNotBlank()) {
            NotificationInboxStore.markEvent(this, inboxEventId, state)
        } else {
            NotificationInboxStore.markByEntity(this, "order", orderId.toString(), state)
        }
        NotificationReceiptStoreB41.record(this, inboxEventId, state, ROUTE, notificationId, "order|$orderId")
    }

    private fun stopSound() {
        runCatching { OrderRingtoneManager.stop(ringEventKey) }
    }

    /**
     * Failures, such as an id that is no longer shown, are swallowed.
     */
    private fun cancelNotification() {
        runCatching { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId) }
    }
}

/**
 * Stateless order screen. It renders the values passed in and reports every user action through
 * the callbacks, leaving the decisions to the activity.
 */
@Composable
private fun IncomingOrderProfessionalScreen(
    data: IncomingOrderViewData,
    status: String,
    busy: Boolean,
    decision: String,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onView: () -> Unit,
    onCall: () -> Unit,
    onMap: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back is always intercepted. While busy it does nothing, and otherwise it behaves like the
    // dismiss button.
    BackHandler(enabled = true, onBack = { if (!busy) onDismiss() })
    IncomingProfessionalScaffold(
        title = "Đơn hàng đến",
        iconType = "order",
        subtitle = data.title,
        rightPill = data.code.ifBlank { "STORE" },
    ) {
        // Joins the parts that are present. For example, 3 items, a total of 150000 and "paid"
        // give "3 món • 150.000đ • Đã thanh toán". With no parts, the banner's fallback text is
        // used.
        val summary = listOfNotNull(
            if (data.itemCount > 0) "${data.itemCount} món" else null,
            if (data.total > 0) formatMoneyOrder(data.total) else null,
            humanPaymentStatus(data.paymentStatus).takeIf { it.isNotBlank() },
        ).joinToString(" • ")
        // The banner title and tone follow only the final decisions, so ACCEPTING and REJECTING
        // still show the undecided banner.
        IncomingStatusBanner(
            title = when (decision) {
                "ACCEPTED" -> "Đã nhận đơn"
                "REJECTED" -> "Đã từ chối đơn"
                else -> "Đơn mới cần xử lý"
            },
            message = summary.ifBlank { "Kiểm tra thông tin chính và xác nhận ngay với máy chủ." },
            tone = when (decision) {
                "ACCEPTED" -> "success"
                "REJECTED" -> "danger"
                else -> "info"
            },
        )
        // Accept is allowed only for a blank, "pending" or "new" status, and reject for anything
        // but cancelled or completed. The status is lowercased but not trimmed.
        val canAct = !busy && data.orderStatus.lowercase() in setOf("", "pending", "new")
        val canReject = !busy && data.orderStatus.lowercase() !in setOf("cancelled", "completed")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = onAccept,
                enabled = canAct,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16803B)),
            ) {
                // The spinner replaces the label only on the button whose request is in flight.
                if (busy && decision == "ACCEPTING") {
                    CircularProgressIndicator(
                        modifier = Modifier.height(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Nhận đơn", fontWeight = FontWeight.Bold)
                }
            }
            OutlinedButton(
                onClick = onReject,
                enabled = canReject,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB91C1C)),
            ) {
                if (busy && decision == "REJECTING") {
                    CircularProgressIndicator(
                        modifier = Modifier.height(18.dp),
                        color = Color(0xFFB91C1C),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Từ chối", fontWeight = FontWeight.Bold)
                }
            }
        }
        Text(
            "Nhận/Từ chối chỉ được coi là thành công sau khi server xác nhận. Không dùng trạng thái giả trên thiết bị.",
            color = LkIncomingV2.muted,
            fontSize = 11.sp,
        )
        IncomingDetailRow("Mã đơn", data.code, true)
        IncomingDetailRow("Cửa hàng", data.store)
        IncomingDetailRow("Khách hàng", data.customer, true)
        IncomingDetailRow("Điện thoại", data.phone)
        // The raw type is normalized by RoadRouteContractR686.fulfillment. Only "pickup" and
        // "delivery" get a label, and anything else reads as undetermined.
        val fulfillment = RoadRouteContractR686.fulfillment(data.fulfillmentType)
        IncomingDetailRow(
            "Hình thức",
            when (fulfillment) {
                "pickup" -> "NHẬN TẠI CỬA HÀNG"
                "delivery" -> "GIAO TẬN NƠI"
                else -> "Chưa xác định — mở chi tiết để đối chiếu"
            },
            true,
        )
        // For pickup the store address is the pickup place. Otherwise both the store and delivery
        // addresses are listed.
        if (fulfillment == "pickup") {
            IncomingDetailRow("Địa chỉ nhận", data.storeAddress, true)
        } else {
            IncomingDetailRow("Cửa hàng", data.storeAddress)
            IncomingDetailRow("Địa chỉ giao", data.address, true)
        }
        IncomingDetailRow("Khung giờ giao", data.deliveryTimeWindow)
        IncomingDetailRow("Dặn giao hàng", data.deliveryNote)
        IncomingDetailRow("Thời gian tạo", data.createdAt)
        IncomingDetailRow("Trạng thái", humanOrderStatus(data.orderStatus))
        if (fulfillment == "pickup") {
            IncomingStatusBanner("NHẬN TẠI CỬA HÀNG", "Khách đến cửa hàng nhận hàng. Không tạo tuyến giao hàng giả.", "success")
        } else if (fulfillment == "delivery") {
            IncomingSectionTitle("Tuyến giao hàng đường bộ")
            val route = listOfNotNull(data.storePoint, data.deliveryPoint).map {
                RoadRouteContractR686.Point(it.lat, it.lng)
            }
            // The route map is drawn only when roadUrl accepts the points. Otherwise a warning
            // asks for both coordinates.
            if (RoadRouteContractR686.roadUrl(route) != null) {
                RoadRouteMapR686.View(
                    points = route,
                    modifier = Modifier.fillMaxWidth().height(260.dp),
                )
            } else {
                IncomingStatusBanner(
                    title = "Chưa đủ dữ liệu tuyến",
                    message = "Cần tọa độ cửa hàng và điểm giao. Mở Google Maps hoặc chi tiết để đối chiếu.",
                    tone = "warning",
                )
            }
        } else {
            IncomingStatusBanner(
                title = "Chưa xác định hình thức",
                message = "Không suy đoán pickup từ phí giao bằng 0 hoặc chế độ store_self/shipper.",
                tone = "warning",
            )
        }
        HorizontalDivider(color = Color(0xFFE5E7EB))
        IncomingSectionTitle("Sản phẩm")
        if (data.itemCount > 0) {
            IncomingDetailRow("Tổng số món", data.itemCount.toString(), true)
        }
        // With no parsed items, the text still reports itemCount when the server sent one.
        if (data.items.isEmpty()) {
            Text(
                if (data.itemCount > 0) {
                    "Đơn có ${data.itemCount} sản phẩm. Mở chi tiết để xem toàn bộ."
                } else {
                    "Chưa nhận được danh sách sản phẩm."
                },
                color = LkIncomingV2.muted,
                fontSize = 13.sp,
            )
        } else {
            data.items.forEachIndexed { index, item ->
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        "${index + 1}. ${item.name} × ${item.quantity}",
                        color = LkIncomingV2.text,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                    )
                    // Variant and options are dropped when null or blank. The row is skipped when
                    // nothing remains.
                    listOfNotNull(item.variant, item.options)
                        .filter { it.isNotBlank() }
                        .joinToString(" • ")
                        .takeIf { it.isNotBlank() }
                        ?.let { Text(it, color = LkIncomingV2.muted, fontSize = 12.sp) }
                    if (item.note.isNotBlank()) {
                        Text("Ghi chú: ${item.note}", color = LkIncomingV2.muted, fontSize = 12.sp)
                    }
                    // Shows the line total. A quantity of 2 at 45000 gives "90.000đ". Items
                    // without a positive unit price show no amount.
                    if (item.unitPrice > 0) {
                        Text(
                            formatMoneyOrder(item.quantity * item.unitPrice),
                            color = LkIncomingV2.text,
                            fontSize = 13.sp,
                        )
                    }
                }
                // The divider is drawn between items but not after the last one.
                if (index < data.items.lastIndex) HorizontalDivider(color = Color(0xFFF0F1F3))
            }
            // Notes items that were not sent. An itemCount of 5 with 3 parsed items reports 2
            // more.
            if (data.itemCount > data.items.size) {
                Text(
                    "Còn ${data.itemCount - data.items.size} sản phẩm khác trong trang chi tiết.",
                    color = LkIncomingV2.muted,
                    fontSize = 12.sp,
                )
            }
        }
        HorizontalDivider(color = Color(0xFFE5E7EB))
        IncomingSectionTitle("Thanh toán")
        // Zero amounts are hidden, and the discount is shown with a leading minus sign.
        if (data.subtotal > 0) IncomingDetailRow("Tạm tính", formatMoneyOrder(data.subtotal))
        if (data.shippingFee > 0) IncomingDetailRow("Phí giao", formatMoneyOrder(data.shippingFee))
        if (data.discount > 0) IncomingDetailRow("Giảm giá", "−${formatMoneyOrder(data.discount)}")
        if (data.total > 0) IncomingDetailRow("Tổng cộng", formatMoneyOrder(data.total), true)
        IncomingDetailRow("Phương thức", humanOrderPayment(data.paymentMethod))
        IncomingDetailRow("Thanh toán", humanPaymentStatus(data.paymentStatus))
        if (data.financialWarning.isNotBlank()) {
            IncomingStatusBanner("Cần đối soát tổng tiền", data.financialWarning, "warning")
        }
        IncomingDetailRow("Ghi chú", data.note)
        if (data.body.isNotBlank()) IncomingDetailRow("Thông báo", data.body)
        if (status.isNotBlank()) IncomingStatusBanner("Thông tin", status, "info")
        OutlinedButton(onClick = onView, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Xem chi tiết đơn", fontWeight = FontWeight.Bold)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onCall,
                enabled = data.phone.isNotBlank() && !busy,
                modifier = Modifier.weight(1f),
            ) {
                Text("Gọi khách", fontWeight = FontWeight.Bold)
            }
            // The map button needs a known fulfillment type and some address or delivery point.
            // openMap itself does not check the type.
            OutlinedButton(
                onClick = onMap,
                enabled = !busy &&
                    RoadRouteContractR686.fulfillment(data.fulfillmentType) != "unknown" &&
                    (data.address.isNotBlank() || data.deliveryPoint != null || data.storeAddress.isNotBlank()),
                modifier = Modifier.weight(1f),
            ) {
                Text("Bản đồ", fontWeight = FontWeight.Bold)
            }
        }
        OutlinedButton(onClick = onDismiss, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Đóng cảnh báo", fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            "Thông tin hiển thị là snapshot nhận cùng thông báo. Mọi quyết định trạng thái vẫn do API cửa hàng hiện hữu xác nhận và trang chi tiết là nguồn trạng thái đầy đủ.",
            color = LkIncomingV2.muted,
            fontSize = 11.sp,
        )
    }
}

/**
 * Groups digits for the vi-VN locale and appends "đ", so 1250000 becomes "1.250.000đ". A new
 * NumberFormat is made on each call.
 */
private fun formatMoneyOrder(value: Long): String =
    NumberFormat.getNumberInstance(Locale("vi", "VN")).format(value) + "đ"

/**
 * The match ignores case and surrounding spaces. Unknown values are returned unchanged.
 */
private fun humanFulfillmentType(raw: String): String = when (raw.trim().lowercase()) {
    "pickup", "takeaway" -> "Khách tự nhận"
    "dine_in" -> "Dùng tại cửa hàng"
    "ship", "delivery" -> "Giao tận nơi"
    else -> raw
}

/**
 * Unknown or blank methods are returned as given, so the row shows the raw value or stays blank.
 */
private fun humanOrderPayment(raw: String): String = when (raw.trim().lowercase()) {
    "cod" -> "Thanh toán khi nhận hàng"
    "cash" -> "Tiền mặt"
    "transfer" -> "Chuyển khoản"
    "online" -> "Trực tuyến"
    else -> raw
}

/**
 * The match is trimmed and lowercased. Other statuses pass through unchanged, which also feeds the
 * summary line.
 */
private fun humanPaymentStatus(raw: String): String = when (raw.trim().lowercase()) {
    "paid" -> "Đã thanh toán"
    "unpaid" -> "Chưa thanh toán"
    "refunded" -> "Đã hoàn tiền"
    else -> raw
}

/**
 * Maps known order states to labels. Anything else, including a blank status, is returned
 * unchanged.
 */
private fun humanOrderStatus(raw: String): String = when (raw.trim().lowercase()) {
    "pending" -> "Chờ xử lý"
    "accepted" -> "Đã nhận"
    "in_progress" -> "Đang xử lý"
    "completed" -> "Hoàn thành"
    "cancelled" -> "Đã hủy"
    else -> raw
}

package com.evdatra.app

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Helpers of the push tests: hand a data message to the app's messaging service and read back what it did. */
internal object Push {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** WorkManager with its default executors (the receipt queue and syncs enqueue work). */
    fun initWorkManager() {
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
    }

    /** The inbox store is one per process and reads the account of the app it was opened with: each test opens it with its own. */
    fun freshInbox() = NotificationInboxStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    fun message(data: Map<String, String>, messageId: String = "msg-" + System.nanoTime()): RemoteMessage =
        RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId(messageId).setData(data).build()

    /** Delivers one data message to LkFirebaseMessagingService as FCM would. */
    fun deliver(vararg data: Pair<String, String>) {
        Robolectric.setupService(LkFirebaseMessagingService::class.java).onMessageReceived(message(data.toMap()))
    }

    fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    fun notification(channel: String): Notification? = notifications().firstOrNull { it.channelId == channel }

    fun title(n: Notification?): String = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()

    fun text(n: Notification?): String = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()

    /** A device with its notification and ring volume up (Robolectric starts them at 0). */
    fun soundOn() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        audio.setStreamVolume(android.media.AudioManager.STREAM_NOTIFICATION, 5, 0)
        audio.setStreamVolume(android.media.AudioManager.STREAM_RING, 5, 0)
    }

    /** Server-side notify preferences as NotifyPrefsSync would store them. */
    fun serverPrefs(json: String) = NotifyPrefsStore.save(app, 1, json)

    fun inbox(): List<NotificationInboxEntry> =
        NotificationInboxStore.get(app).list(NotificationInboxStore.currentAccountId(app), unreadOnly = false)

    /** Runs the main looper until [done] holds or the time is up (work on IO threads posts back to it). */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(25)
        }
        return done()
    }

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /** The texts a Compose screen shows. */
    fun composeTexts(activity: Activity): List<String> {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val root = composeRoot(activity.window.decorView) ?: return emptyList()
        return nodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() }
    }

    /** Clicks the Compose element that shows [text] (as text or as its icon's description), as a tap would. */
    fun clickText(activity: Activity, text: String) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val root = composeRoot(activity.window.decorView) ?: error("no compose content")
        val target = nodes(root.semanticsOwner.rootSemanticsNode).first { n ->
            val shown = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            text in shown && n.config.getOrNull(SemanticsActions.OnClick) != null
        }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

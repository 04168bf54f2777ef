/*
 * Speaks incoming-money announcements through Android TextToSpeech, one utterance at a time.
 * enqueueText checks the notification sound policy, normalizes the text, drops repeats seen within
 * 15 seconds, trims the queue to make room, creates the engine if needed and calls drain. drain
 * starts one item only when the engine is ready and nothing is speaking. A completion callback, a
 * 12-second timeout or a speak error releases the slot and posts another drain 350 ms later. The
 * flags and the recent-speech map are guarded by lock, and the utterance id lets stale callbacks
 * be ignored.
 */
package com.evdatra.app

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

/**
 * Queue TTS đọc thông báo tiền vào.
 * Tuần tự, có chống lặp.
 */
object MoneySpeechQueue {

    private const val TAG = "MoneySpeechQueue"

    private val queue = ConcurrentLinkedQueue<String>()
    /**
     * The third argument puts the map in access order, so every get moves that key to the end and
     * the first entry is the least recently touched one.
     */
    private val recentSpeech = LinkedHashMap<String, Long>(50, 0.75f, true)

    private const val RECENT_SPEECH_TTL_MS = 15_000L
    private const val RECENT_SPEECH_MAX = 50
    private const val MAX_QUEUE = 30

    @Volatile private var tts: TextToSpeech? = null
    @Volatile private var ready = false
    @Volatile private var speaking = false
    /**
     * Owner of the speaking slot; finishOne and timeoutOne only release the slot when the id they
     * carry matches this value.
     */
    @Volatile private var currentUtteranceId: String? = null
    @Volatile private var appContext: Context? = null

    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Appended to the millisecond clock so two ids made in the same millisecond still differ.
     */
    private val utteranceSeq = AtomicLong(0)

    fun enqueue(ctx: Context, amountVnd: Long, orderCode: String?) {
        enqueueText(ctx, buildText(amountVnd, orderCode))
    }

    fun enqueueText(ctx: Context, rawText: String) {
        appContext = ctx.applicationContext

        // Cam đọc lớn từ lúc vào hàng đợi, không đợi tới lúc TTS nói.
        if (!SystemNotificationModePolicy.canPlaySound(
                ctx.applicationContext,
                AudioManager.STREAM_NOTIFICATION,
                "lk24h_money_incoming_v18"
            )
        ) {
            // When sound is not allowed, anything already queued is dropped too, not just this
            // text.
            stop()
            return
        }

        // Whitespace runs collapse before the 220-character cut, e.g. "  Đã   nhận\n 5 " becomes
        // "Đã nhận 5".
        val t = rawText.trim().replace(Regex("\\s+"), " ").take(220)
        if (t.isBlank()) return

        // Duplicates are rejected before queuing, so a repeat inside the window never takes a
        // queue slot.
        if (shouldDropRecentSpeech(t)) {
            return
        }

        // With 30 items waiting, the oldest is discarded, so after the offer the size stays at 30.
        while (queue.size >= MAX_QUEUE) {
            queue.poll()
        }
        queue.offer(t)

        ensureTts(ctx.applicationContext)
        drain()
    }

    fun stop() {
        synchronized(lock) {
            queue.clear()
            speaking = false
            currentUtteranceId = null
            try {
                tts?.stop()
            } catch (_: Exception) {
            }
        }
    }

    private fun ensureTts(ctx: Context) {
        appContext = ctx.applicationContext

        // Unlocked fast path; the check is repeated under the lock so only one engine is built.
        if (tts != null) return

        synchronized(lock) {
            if (tts != null) return

            // On success the language is set to vi-VN, falling back to the default locale when its
            // data is missing or unsupported. A drain is then posted so text queued during init
            // gets spoken. On failure the queue is cleared and the engine is shut down and nulled,
            // so the next enqueueText builds a new one.
            tts = TextToSpeech(ctx) { status ->
                ready = status == TextToSpeech.SUCCESS
                if (ready) {
                    try {
                        val vi = Locale("vi", "VN")
                        val r = tts?.setLanguage(vi)
                        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                            tts?.setLanguage(Locale.getDefault())
                        }
                        tts?.setSpeechRate(0.95f)
                    } catch (e: Exception) {
                        Log.w(TAG, "setLanguage failed: ${e.message}")
                    }
                    mainHandler.post { drain() }
                } else {
                    Log.w(TAG, "TTS init failed status=$status")
                    queue.clear()
                    mainHandler.post {
                        synchronized(lock) {
                            try { tts?.shutdown() } catch (_: Exception) {}
                            tts = null
                        }
                    }
                }
            }
        }
    }

    private fun drain() {
        val ctx = appContext ?: return
        // The policy is checked again at speak time, so a mode change after queuing stops all
        // pending speech.
        if (!SystemNotificationModePolicy.canPlaySound(
                ctx,
                AudioManager.STREAM_NOTIFICATION,
                "lk24h_money_incoming_v18"
            )
        ) {
            stop()
            return
        }

        val engine = tts ?: return
        // Until the init callback sets ready, items simply wait; that callback posts the drain
        // that starts them.
        if (!ready) return

        synchronized(lock) {
            if (speaking) return
            val s = queue.poll() ?: return

            speaking = true
            // For example "money_<millis>_1"; this id is passed to speak and compared in every
            // callback path.
            val uid = "money_${System.currentTimeMillis()}_${utteranceSeq.incrementAndGet()}"
            currentUtteranceId = uid

            try {
                // The listener is replaced on each speak, and onDone and both onError forms all
                // release the slot through finishOne.
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                    }

                    override fun onDone(utteranceId: String?) {
                        finishOne(utteranceId)
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) {
                        finishOne(utteranceId)
                    }

                    override fun onError(utteranceId: String?, errorCode: Int) {
                        finishOne(utteranceId)
                    }
                })

                // QUEUE_FLUSH is acceptable because only one item is ever handed to the engine;
                // ordering lives in this object's queue.
                val r = engine.speak(s, TextToSpeech.QUEUE_FLUSH, null, uid)
                if (r == TextToSpeech.ERROR) {
                    Log.w(TAG, "speak returned ERROR")
                    // The nested synchronized on the same lock re-enters without blocking. The
                    // slot is cleared only if this uid still owns it.
                    synchronized(lock) {
                        if (currentUtteranceId == uid) {
                            speaking = false
                            currentUtteranceId = null
                        }
                    }
                    // Thử câu tiếp theo sau một nhịp ngắn để tránh loop dày.
                    mainHandler.postDelayed({ drain() }, 350)
                } else {
                    // Chống treo queue nếu TTS không gọi callback.
                    mainHandler.postDelayed({ timeoutOne(uid) }, 12_000)
                }
            } catch (e: Exception) {
                Log.w(TAG, "speak failed: ${e.message}")
                synchronized(lock) {
                    if (currentUtteranceId == uid) {
                        speaking = false
                        currentUtteranceId = null
                    }
                }
                mainHandler.postDelayed({ drain() }, 350)
            }
        }
    }

    private fun finishOne(doneUtteranceId: String?) {
        var next = false
        synchronized(lock) {
            // A null id from the engine is treated as the current utterance, so the queue cannot
            // stall on it.
            if (doneUtteranceId == null || doneUtteranceId == currentUtteranceId) {
                speaking = false
                currentUtteranceId = null
                next = true
            }
        }
        if (next) mainHandler.postDelayed({ drain() }, 350)
    }

    private fun timeoutOne(uid: String?) {
        var next = false
        synchronized(lock) {
            // If finishOne already ran, currentUtteranceId no longer matches and this timeout does
            // nothing.
            if (speaking && uid == currentUtteranceId) {
                Log.w(TAG, "TTS utterance timeout, continue queue")
                try { tts?.stop() } catch (_: Exception) {}
                speaking = false
                currentUtteranceId = null
                next = true
            }
        }
        if (next) mainHandler.postDelayed({ drain() }, 350)
    }

    private fun shouldDropRecentSpeech(text: String): Boolean {
        val key = text.lowercase(Locale.ROOT)
        val now = System.currentTimeMillis()

        synchronized(lock) {
            // Expired entries are pruned first, so the lookup below sees only timestamps from the
            // last 15 seconds.
            val it = recentSpeech.entries.iterator()
            while (it.hasNext()) {
                val e = it.next()
                if (now - e.value > RECENT_SPEECH_TTL_MS) it.remove()
            }

            val last = recentSpeech[key]
            // For example, the same text at 0 s and 10 s is dropped, and at 16 s it is spoken. A
            // drop does not refresh the timestamp, so the window runs from the last accepted copy.
            if (last != null && now - last <= RECENT_SPEECH_TTL_MS) {
                Log.d(TAG, "drop duplicate money speech within ${RECENT_SPEECH_TTL_MS}ms")
                return true
            }

            recentSpeech[key] = now
            // Evicts the entries at the front of the access order until at most 50 remain.
            while (recentSpeech.size > RECENT_SPEECH_MAX) {
                val firstKey = recentSpeech.entries.iterator().next().key
                recentSpeech.remove(firstKey)
            }
        }

        return false
    }

    private fun buildText(amountVnd: Long, orderCode: String?): String {
        // Zero or negative amounts are spoken as a generic phrase instead of a number.
        val amount = if (amountVnd > 0) {
            formatMoneyForSpeech(amountVnd)
        } else {
            "một khoản tiền"
        }

        val code = orderCode?.trim().orEmpty()
        return if (code.isNotBlank()) {
            "Đã nhận được $amount, mã đơn $code"
        } else {
            "Đã nhận được $amount"
        }
    }

    private fun formatMoneyForSpeech(v: Long): String {
        if (v <= 0) return "một khoản tiền"

        // For example, 1_250_500 gives 0 tỷ, 1 triệu, 250 nghìn and 500, so the result is "1 triệu
        // 250 nghìn 500 đồng". 2_000_000 gives "2 triệu", and the unit word is appended below.
        val billion = v / 1_000_000_000L
        val million = (v % 1_000_000_000L) / 1_000_000L
        val thousand = (v % 1_000_000L) / 1_000L
        val rest = v % 1_000L

        val parts = ArrayList<String>()

        if (billion > 0) parts.add("${billion} tỷ")
        if (million > 0) parts.add("${million} triệu")
        if (thousand > 0) parts.add("${thousand} nghìn")
        if (rest > 0) parts.add("${rest} đồng")

        if (parts.isEmpty()) {
            parts.add("${v} đồng")
        } else if (!parts.last().contains("đồng")) {
            parts.add("đồng")
        }

        return parts.joinToString(" ")
    }
}

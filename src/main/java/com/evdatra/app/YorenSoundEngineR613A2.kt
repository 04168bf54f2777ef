package com.evdatra.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * One engine plays every app sound (ringtones, chimes, previews), one at a time.
 *
 * A sound plays only when the device notification profile lets its kind alert, Android's ringer,
 * DND and channel gates allow sound, and the user's choice for the kind is not silent. A sound of
 * higher priority keeps playing over a lower one; an equal or higher one replaces it.
 */
object YorenSoundEngineR613A2 {
    private const val TAG = "YorenSoundEngineR613A2"

    enum class Result { ACCEPTED, ALREADY_PLAYING, BLOCKED_PROFILE, BLOCKED_SYSTEM_MODE, BLOCKED_PRIORITY, SILENT, FAILED }

    /**
     * trackId names the notification channel whose gate applies (the kind's own channel when
     * null). maxDurationMs caps playback (the kind's cap when null). diagnosticEventId, when set,
     * records the outcome in the incoming diagnostics under surface, else source, else the kind.
     */
    data class Request(
        val kind: YorenSoundKindR613A2,
        val isCall: Boolean = false,
        val eventKey: String? = null,
        val trackId: String? = null,
        val diagnosticEventId: String? = null,
        val maxDurationMs: Long? = null,
        val source: String? = null,
        val surface: String? = null,
    )

    private class Playing(
        val kind: YorenSoundKindR613A2,
        val eventKey: String,
        val player: MediaPlayer,
        val startedAtMs: Long,
        val stopTask: Runnable,
    )

    private var playing: Playing? = null
    private val lastResults = LinkedHashMap<String, String>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @Synchronized
    fun play(ctx: Context, request: Request): Result {
        val result = start(ctx.applicationContext, request, checkProfile = true)
        report(ctx.applicationContext, request, result)
        return result
    }

    /**
     * A test sound from the settings and self-test screens: the device profile is not asked, the
     * Android gates still are.
     */
    @Synchronized
    fun preview(ctx: Context, kind: YorenSoundKindR613A2, maxDurationMs: Long): Result {
        val request = Request(kind, maxDurationMs = maxDurationMs, source = "preview")
        return start(ctx.applicationContext, request, checkProfile = false)
    }

    /**
     * Stops the kind's sound. With an event key, only the sound started for that key (or for no
     * key) stops.
     */
    @Synchronized
    fun stop(kind: YorenSoundKindR613A2, eventKey: String? = null) {
        val current = playing ?: return
        if (current.kind != kind) return
        val key = eventKey?.trim().orEmpty()
        if (key.isNotBlank() && current.eventKey.isNotBlank() && current.eventKey != key) return
        release(current)
    }

    @Synchronized
    fun isPlaying(kind: YorenSoundKindR613A2, eventKey: String? = null): Boolean {
        val current = playing ?: return false
        val key = eventKey?.trim().orEmpty()
        return current.kind == kind && (key.isBlank() || current.eventKey == key)
    }

    @Synchronized
    fun snapshot(ctx: Context): JSONObject {
        val app = ctx.applicationContext
        val profile = DeviceNotificationProfileStoreR613.cachedProfileOrDefault(app)
        val kinds = JSONArray()
        YorenSoundKindR613A2.configurable.forEach { kind ->
            kinds.put(
                JSONObject()
                    .put("kind", kind.wire)
                    .put("title", kind.title)
                    .put("label", RingtonePrefs.getLabel(app, kind.wire))
                    .put("silent", RingtonePrefs.isSilent(app, kind.wire))
                    .put("profile_allows_sound", YorenSoundContractR613A2.profileAllowsSound(profile, kind))
                    .put("last_result", lastResults[kind.wire].orEmpty())
            )
        }
        val current = playing
        return JSONObject()
            .put("release", YorenSoundContractR613A2.RELEASE)
            .put("contract_version", YorenSoundContractR613A2.CONTRACT_VERSION)
            .put("playing_kind", current?.kind?.wire.orEmpty())
            .put("playing_since_ms", current?.startedAtMs ?: 0L)
            .put("kinds", kinds)
    }

    private fun start(app: Context, request: Request, checkProfile: Boolean): Result {
        val kind = request.kind
        val key = request.eventKey?.trim().orEmpty()
        val current = playing
        val result = when {
            current != null && current.kind == kind && (key.isBlank() || current.eventKey == key) -> Result.ALREADY_PLAYING
            checkProfile && !YorenSoundContractR613A2.profileAllowsSound(DeviceNotificationProfileStoreR613.cachedProfileOrDefault(app), kind) -> Result.BLOCKED_PROFILE
            !SystemNotificationModePolicy.decide(app, true, false, kind.streamType, request.trackId ?: kind.channelId).sound -> Result.BLOCKED_SYSTEM_MODE
            current != null && current.kind.priority > kind.priority -> Result.BLOCKED_PRIORITY
            else -> {
                val uri = RingtonePrefs.resolveUri(app, kind.wire)
                if (uri == null) {
                    Result.SILENT
                } else {
                    current?.let { release(it) }
                    runCatching {
                        val player = MediaPlayer()
                        try {
                            player.setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(kind.usage)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build()
                            )
                            player.setDataSource(app, uri)
                            player.isLooping = kind.loopByDefault || request.isCall
                            player.setOnPreparedListener { runCatching { it.start() } }
                            player.setOnCompletionListener { done -> synchronized(this) { playing?.takeIf { it.player === done }?.let { release(it) } } }
                            player.prepareAsync()
                        } catch (t: Throwable) {
                            player.release()
                            throw t
                        }
                        val cap = (request.maxDurationMs ?: kind.maxDurationMs).coerceAtLeast(1_000L)
                        lateinit var entry: Playing
                        val stopTask = Runnable { synchronized(this) { if (playing === entry) release(entry) } }
                        entry = Playing(kind, key, player, System.currentTimeMillis(), stopTask)
                        playing = entry
                        handler.postDelayed(stopTask, cap)
                        Result.ACCEPTED
                    }.getOrElse {
                        Log.w(TAG, "play ${kind.wire} failed: ${it.message}")
                        Result.FAILED
                    }
                }
            }
        }
        lastResults[kind.wire] = result.name
        return result
    }

    private fun release(entry: Playing) {
        if (playing === entry) playing = null
        handler.removeCallbacks(entry.stopTask)
        runCatching { entry.player.stop() }
        runCatching { entry.player.release() }
    }

    private fun report(app: Context, request: Request, result: Result) {
        val eventId = request.diagnosticEventId?.trim().orEmpty()
        if (eventId.isBlank()) return
        val route = request.surface ?: request.source ?: request.kind.wire
        val status = when (result) {
            Result.ACCEPTED, Result.ALREADY_PLAYING -> IncomingDiagnosticsStoreR678.STATUS_PASS
            else -> IncomingDiagnosticsStoreR678.STATUS_BLOCKED
        }
        IncomingDiagnosticsStoreR678.recordSound(app, eventId, route, status, "engine_${result.name.lowercase()}")
    }
}

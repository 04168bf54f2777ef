/*
 * Plays the message ringtone on a loop through one shared MediaPlayer, and temporarily takes over
 * the phone's audio route. start saves the current audio mode and speakerphone state, switches to
 * ringtone mode with the speaker on, then prepares the player asynchronously. The tone is the URI
 * that RingtonePrefs.resolveUri returns for "message", or the bundled raw resource. stop releases
 * the player and restores the saved route. Every entry point is synchronized on this object
 * because the player and the saved route are shared state, and the route stays changed until stop
 * runs.
 */
package com.evdatra.app

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

import android.content.Context

/**
 * Phát nhạc chuông tin nhắn (mặc định res/raw/mess) lặp vô hạn.
 */
object MessRingtoneManager {
    private const val TAG = "MessRingtone"
    private var mediaPlayer: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    private var previousMode: Int? = null
    private var previousSpeakerOn: Boolean? = null

    @Synchronized
    fun start(context: Context) {
        // Only a started player counts here, so a second call made while the first is still
        // preparing tears that player down and starts again.
        if (mediaPlayer?.isPlaying == true) {
            Log.d(TAG, "start: already playing, skip")
            return
        }
        stopInternal()
        try {
            val app = context.applicationContext
            val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioManager = am
            am?.let {
                try {
                    // The elvis keeps the values saved by the first start, so a repeated start
                    // without stop does not record ringtone mode as the state to restore.
                    previousMode = previousMode ?: it.mode
                    previousSpeakerOn = previousSpeakerOn ?: it.isSpeakerphoneOn
                    // Đưa về MODE_RINGTONE và bật loa ngoài
                    it.mode = AudioManager.MODE_RINGTONE
                    it.isSpeakerphoneOn = true
                    Log.d(
                        TAG,
                        "start: mode $previousMode -> ${it.mode}, speaker $previousSpeakerOn -> ${it.isSpeakerphoneOn}"
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "start: set audio route failed: ${e.message}")
                }
            }
            val uri = RingtonePrefs.resolveUri(app, "message")
                ?: Uri.parse("android.resource://${app.packageName}/${R.raw.mess}")
            // The player is stored before prepareAsync so that stopInternal can release it even if
            // setDataSource or a later step throws.
            val mp = MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(app, uri)
                isLooping = true
                // Phát qua luồng chuông (STREAM_RING)
                setAudioStreamType(AudioManager.STREAM_RING)
                setOnPreparedListener { player ->
                    try {
                        player.start()
                        Log.d(TAG, "start: ok")
                    } catch (e: Exception) {
                        Log.e(TAG, "start: play error", e)
                        stopInternal()
                    }
                }
                // Returning true marks the error as handled, so no completion callback follows;
                // the audio route is left changed until stop is called.
                setOnErrorListener { player, what, extra ->
                    Log.e(TAG, "MediaPlayer error what=$what extra=$extra")
                    try { player.stop() } catch (_: Exception) {}
                    try { player.release() } catch (_: Exception) {}
                    mediaPlayer = null
                    true
                }
                prepareAsync()
            }
            mediaPlayer = mp
        } catch (e: Exception) {
            Log.e(TAG, "start error", e)
            stopInternal()
        }
    }

    @Synchronized
    fun stop() {
        stopInternal()
        restoreAudioRoute()
    }

    @Synchronized
    private fun stopInternal() {
        try {
            mediaPlayer?.stop()
        } catch (_: Exception) {}
        try {
            mediaPlayer?.release()
        } catch (_: Exception) {}
        mediaPlayer = null
    }

    @Synchronized
    private fun restoreAudioRoute() {
        // When no AudioManager was saved, as on stop before start or a second stop, nothing is
        // restored; finally clears the saved state so the next start captures fresh values.
        val am = audioManager ?: return
        try {
            previousMode?.let { am.mode = it }
            previousSpeakerOn?.let { am.isSpeakerphoneOn = it }
            Log.d(TAG, "restoreAudioRoute: mode=${am.mode}, speaker=${am.isSpeakerphoneOn}")
        } catch (e: Exception) {
            Log.w(TAG, "restoreAudioRoute failed: ${e.message}")
        } finally {
            audioManager = null
            previousMode = null
            previousSpeakerOn = null
        }
    }
}

/*
 * The siren: the phone's alarm sound looped on the alarm stream, with a repeating vibration,
 * until stop. start while already sounding does nothing, so the watch loop can call it every
 * round that something rings.
 */
package com.zenberel.app.alert

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator

class AlarmSounder(private val context: Context) {
    private val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    private var player: MediaPlayer? = null
    private var sounding = false

    @Synchronized
    fun start() {
        if (sounding) return
        sounding = true
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // A phone without a usable alarm sound still vibrates.
        player = runCatching {
            MediaPlayer().apply {
                setAudioAttributes(attrs)
                setDataSource(context, uri)
                isLooping = true
                prepare()
                start()
            }
        }.getOrNull()
        context.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 900, 500), 0), attrs)
    }

    @Synchronized
    fun stop() {
        if (!sounding) return
        sounding = false
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        context.getSystemService(Vibrator::class.java)?.cancel()
    }
}

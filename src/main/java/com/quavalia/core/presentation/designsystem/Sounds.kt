/*
 * Plays short UI sounds: a system key click, plus one-shot clips from raw resources for clock,
 * weight and template-capture events. Each clip call starts its own coroutine and MediaPlayer, so
 * calls never wait for one another and sounds can overlap. Composables get an instance through
 * MaterialTheme.sounds, which builds it from the current context.
 */
package com.quavalia.core.presentation.designsystem

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Sounds(
    private val context: Context
) {
    /**
     * Looked up once per instance and used only for the click; the clips go through MediaPlayer
     * instead.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun tap() {
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK)
    }

    /**
     * Every clip method repeats these steps: create a player on an IO coroutine, start it, wait
     * 2000 ms, then release it. A clip longer than two seconds is cut off at that point.
     */
    fun playClockSuccessSound() {
        CoroutineScope(Dispatchers.IO).launch {
            val mediaPlayer = MediaPlayer.create(context, R.raw.clock_success)
            mediaPlayer.start()
            kotlinx.coroutines.delay(2000)
            mediaPlayer.release()
        }
    }

    fun playClockErrorSound() {
        CoroutineScope(Dispatchers.IO).launch {
            val mediaPlayer = MediaPlayer.create(context, R.raw.clock_error)
            mediaPlayer.start()
            kotlinx.coroutines.delay(2000)
            mediaPlayer.release()
        }
    }

    fun playWeightReadySound() {
        CoroutineScope(Dispatchers.IO).launch {
            val mediaPlayer = MediaPlayer.create(context, R.raw.weight_ready)
            mediaPlayer.start()
            kotlinx.coroutines.delay(2000)
            mediaPlayer.release()
        }
    }

    fun playWeightLimitAlarmSound() {
        CoroutineScope(Dispatchers.IO).launch {
            val mediaPlayer = MediaPlayer.create(context, R.raw.weight_limit_alarm)
            mediaPlayer.start()
            kotlinx.coroutines.delay(2000)
            mediaPlayer.release()
        }
    }

    fun playTemplateCaptureSound() {
        CoroutineScope(Dispatchers.IO).launch {
            val mediaPlayer = MediaPlayer.create(context, R.raw.template_capture)
            mediaPlayer.start()
            kotlinx.coroutines.delay(2000)
            mediaPlayer.release()
        }
    }

    fun playTemplateCaptureCompleteSound() {
        CoroutineScope(Dispatchers.IO).launch {
            val mediaPlayer = MediaPlayer.create(context, R.raw.capture_complete)
            mediaPlayer.start()
            kotlinx.coroutines.delay(2000)
            mediaPlayer.release()
        }
    }
}

// Provides a factory so the sounds are created with the current composition's context
val LocalSounds = compositionLocalOf<(Context) -> Sounds> {
    { context -> Sounds(context) }
}

/**
 * Each read calls the provided factory with the current LocalContext; the default factory builds a
 * new Sounds, and with it a new AudioManager lookup, every time.
 */
val MaterialTheme.sounds: Sounds
    @Composable
    get() = LocalSounds.current(LocalContext.current)

/*
 * Mirrors ExoPlayer events into Compose state holders that the player screen reads. Reaching the
 * ready state, starting to play and rendering the first frame each clear the loading and error
 * flags, mark the episode ready and refresh position and duration, so whichever comes first
 * counts. Errors raise the error flag, show the controls and post an error hint through showHint.
 * This listener never sets currentEpisodeReady or playbackFinished back to false.
 */
package com.dallara.fgplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerStateListener(
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<Boolean>,
    private val currentEpisodeReady: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val playbackFinished: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val centerHintIcon: MutableState<ImageVector?>,
    private val centerHint: MutableState<String>,
    private val centerHintNonce: MutableIntState,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // This runs on every state change, including idle, which otherwise changes nothing.
        isPlaying.value = player.isPlaying
        when (state) {
            // Buffering leaves loadError untouched; only the ready state, playing or a rendered
            // frame clear it.
            Player.STATE_BUFFERING -> loading.value = true
            Player.STATE_READY -> {
                loading.value = false
                loadError.value = false
                currentEpisodeReady.value = true
                positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
                // An unknown or zero duration becomes 1 so the stored value stays positive. An
                // unset duration, which is negative, stores 1, while 95000 stores 95000.
                durationMs.longValue = player.duration.takeIf { it > 0L } ?: 1L
            }
            Player.STATE_ENDED -> {
                loading.value = false
                playbackFinished.value = true
            }
        }
    }

    override fun onIsPlayingChanged(value: Boolean) {
        isPlaying.value = value
        if (value) {
            loading.value = false
            loadError.value = false
            currentEpisodeReady.value = true
            positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            // Unlike the ready state, a non-positive duration here keeps the last stored value
            // instead of writing 1.
            val actualDuration = player.duration
            if (actualDuration > 0L) {
                durationMs.longValue = actualDuration
            }
        }
    }

    override fun onRenderedFirstFrame() {
        loading.value = false
        loadError.value = false
        currentEpisodeReady.value = true
        positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
        val actualDuration = player.duration
        if (actualDuration > 0L) {
            durationMs.longValue = actualDuration
        }
    }

    /**
     * The hint label is fixed, whatever the exception's type or message.
     */
    override fun onPlayerError(error: PlaybackException) {
        loading.value = false
        loadError.value = true
        controlsVisible.value = true
        showHint(
            centerHintIcon = centerHintIcon,
            centerHint = centerHint,
            centerHintNonce = centerHintNonce,
            icon = Icons.Default.ErrorOutline,
            label = "Ошибка загрузки"
        )
    }
}

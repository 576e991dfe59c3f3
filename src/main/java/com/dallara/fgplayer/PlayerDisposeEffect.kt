/*
 * Detaches the state listener and shuts down the player when the composition effect ends.
 */
package com.dallara.fgplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposeEffect(
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer,
    private val listener: PlayerStateListener
) : DisposableEffectResult {
    override fun dispose() {
        // This step has its own runCatching so a failed removal does not stop the shutdown below,
        // where an exception skips the remaining steps.
        runCatching { player.removeListener(listener) }
        runCatching {
            player.playWhenReady = false
            player.pause()
            player.stop()
            player.clearMediaItems()
            player.release()
        }
    }
}

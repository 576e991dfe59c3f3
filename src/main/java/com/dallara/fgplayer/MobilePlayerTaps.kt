/*
 * Maps taps on the player surface to actions. A single tap toggles the controls, and a double tap
 * seeks ten seconds through seekBy, passing it the hint state, then shows the controls.
 */
package com.dallara.fgplayer

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

suspend fun PointerInputScope.detectPlayerTaps(
    player: ExoPlayer,
    centerHintIcon: MutableState<ImageVector?>,
    centerHint: MutableState<String>,
    centerHintNonce: MutableIntState,
    controlsVisible: MutableState<Boolean>
) {
    detectTapGestures(
        // Double tap on the left half seeks back, on the right half forward.
        onDoubleTap = { pos ->
            if (pos.x < size.width / 2f) {
                seekBy(player, centerHintIcon, centerHint, centerHintNonce, -10_000L)
            } else {
                seekBy(player, centerHintIcon, centerHint, centerHintNonce, 10_000L)
            }
            controlsVisible.value = true
        },
        onTap = {
            controlsVisible.value = !controlsVisible.value
        }
    )
}

/*
 * Shows a skip-to-next-episode overlay button whose click runs skipCredits. The call gets the
 * player, the current season and episode, and every shared flag and position holder. The caller
 * owns these MutableState objects, so any change skipCredits writes through them is visible to the
 * caller. The constructor only stores them, and Content builds the click handler and places the
 * button.
 */
package com.dallara.fgplayer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer

class SkipNextOverlayContent(
    private val player: ExoPlayer,
    private val onProgressSave: (Int, Int, Long, Long) -> Unit,
    private val season: Int,
    private val episode: Int,
    private val onNextEpisode: () -> Unit,
    private val ended: MutableState<Boolean>,
    private val autoNextDismissed: MutableState<Boolean>,
    private val playbackFinished: MutableState<Boolean>,
    private val currentEpisodeReady: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val controlsPanelVisible: MutableState<Boolean>,
    private val catalogVisible: MutableState<Boolean>,
    private val descriptionVisible: MutableState<Boolean>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The keys are the player, both callbacks, season and episode. The state holders are
        // captured by reference, so their current values are read when the click happens without
        // rebuilding the lambda.
        val onSkip = remember(
            player,
            onProgressSave,
            season,
            episode,
            onNextEpisode
        ) {
            {
                skipCredits(
                    player = player,
                    onProgressSave = onProgressSave,
                    season = season,
                    episode = episode,
                    onNextEpisode = onNextEpisode,
                    ended = ended,
                    autoNextDismissed = autoNextDismissed,
                    playbackFinished = playbackFinished,
                    currentEpisodeReady = currentEpisodeReady,
                    loading = loading,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    controlsPanelVisible = controlsPanelVisible,
                    catalogVisible = catalogVisible,
                    descriptionVisible = descriptionVisible
                )
            }
        }

        // The icon, the label and the handler are passed by position, in that order.
        SkipOverlayButton(
            Icons.Default.SkipNext,
            "Следующая серия",
            onSkip
        )
    }
}

package com.dallara.fgplayer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Remote-control key handlers of the player screen (navigate down, left, right, select, back).

internal fun remoteNavigateDown(
    playerUiScope: CoroutineScope,
    season: Int,
    episode: Int,
    descriptionVisible: MutableState<Boolean>,
    descriptionScrollState: ScrollState,
    catalogVisible: MutableState<Boolean>,
    catalogRow: MutableIntState,
    controlsPanelVisible: MutableState<Boolean>,
    selectedPanelRow: MutableIntState,
    catalogSeason: MutableIntState,
    catalogEpisode: MutableIntState,
    catalogActionNonce: MutableIntState,
    selectedControl: MutableIntState,
    lastControlAction: MutableIntState
) {
    // Each remote handler checks overlays in priority order, so only the topmost visible layer
    // reacts to a key; reordering these checks changes which layer takes input.
    if (isDescriptionVisible(descriptionVisible)) {
        playerUiScope.launch {
            // Scrolls the description by 220 pixels per press, clamped to maxValue so the
            // animation never targets past the end.
            descriptionScrollState.animateScrollTo(
                (descriptionScrollState.value + 220)
                    .coerceAtMost(descriptionScrollState.maxValue)
            )
        }
        return
    }
    if (isCatalogVisible(catalogVisible)) {
        // The catalog has two rows (0 = seasons, 1 = episodes); down from the episode row does
        // nothing.
        if (getCatalogRow(catalogRow) == 0) setCatalogRow(catalogRow, 1)
        return
    }
    if (isControlsPanelVisible(controlsPanelVisible)) {
        if (getSelectedPanelRow(selectedPanelRow) == 0) {
            setSelectedPanelRow(selectedPanelRow, 1)
        } else {
            // Down from the lower panel row swaps the controls panel for the catalog, which opens
            // on the season row pointing at the episode now playing.
            setControlsPanelVisible(controlsPanelVisible, false)
            setCatalogVisible(catalogVisible, true)
            setCatalogRow(catalogRow, 0)
            setCatalogSeason(catalogSeason, season)
            setCatalogEpisode(catalogEpisode, episode)
            // Bumping the nonce marks catalog activity; every catalog change here and in
            // left/right calls it.
            touchCatalog(catalogActionNonce)
        }
    } else {
        // Down with nothing open shows the controls panel on the lower row with control 1
        // selected.
        setControlsPanelVisible(controlsPanelVisible, true)
        setSelectedPanelRow(selectedPanelRow, 1)
        setSelectedControl(selectedControl, 1)
        // touchControls records the action time so the panel's auto-hide restarts.
        touchControls(lastControlAction)
    }
}

internal fun remoteNavigateLeft(
    episodes: Map<Int, Int>,
    loadError: MutableState<Boolean>,
    selectedErrorAction: MutableIntState,
    catalogVisible: MutableState<Boolean>,
    catalogRow: MutableIntState,
    catalogSeason: MutableIntState,
    catalogEpisode: MutableIntState,
    catalogActionNonce: MutableIntState,
    controlsPanelVisible: MutableState<Boolean>,
    selectedPanelRow: MutableIntState,
    player: ExoPlayer,
    centerHintType: MutableState<HintType>,
    centerHintText: MutableState<String>,
    centerHintNonce: MutableIntState,
    selectedControl: MutableIntState,
    lastControlAction: MutableIntState
) {
    if (isLoadError(loadError)) {
        setSelectedErrorAction(selectedErrorAction, (getSelectedErrorAction(selectedErrorAction) - 1).coerceAtLeast(0))
        return
    }
    if (isCatalogVisible(catalogVisible)) {
        if (getCatalogRow(catalogRow) == 0) {
            setCatalogSeason(catalogSeason, (getCatalogSeason(catalogSeason) - 1).coerceAtLeast(1))
            // The season was just changed, so the episode is clamped to the new season's count; a
            // season missing from the map allows only episode 1. Example: on episode 12, moving to
            // a season with 8 episodes gives episode 8.
            setCatalogEpisode(catalogEpisode, getCatalogEpisode(catalogEpisode).coerceAtMost(episodes[getCatalogSeason(catalogSeason)] ?: 1))
        } else {
            setCatalogEpisode(catalogEpisode, (getCatalogEpisode(catalogEpisode) - 1).coerceAtLeast(1))
        }
        touchCatalog(catalogActionNonce)
        return
    }
    if (isControlsPanelVisible(controlsPanelVisible)) {
        if (getSelectedPanelRow(selectedPanelRow) == 0) {
            // On the seek-bar row left seeks back 10 seconds; with no panel open left also seeks,
            // so seeking works without opening controls.
            seekBy(player, centerHintType, centerHintText, centerHintNonce, -10_000L)
        } else {
            setSelectedControl(selectedControl, (getSelectedControl(selectedControl) - 1).coerceAtLeast(0))
        }
        touchControls(lastControlAction)
    } else {
        seekBy(player, centerHintType, centerHintText, centerHintNonce, -10_000L)
    }
}

internal fun remoteNavigateRight(
    maxSeason: Int,
    episodes: Map<Int, Int>,
    loadError: MutableState<Boolean>,
    selectedErrorAction: MutableIntState,
    catalogVisible: MutableState<Boolean>,
    catalogRow: MutableIntState,
    catalogSeason: MutableIntState,
    catalogEpisode: MutableIntState,
    catalogActionNonce: MutableIntState,
    controlsPanelVisible: MutableState<Boolean>,
    selectedPanelRow: MutableIntState,
    player: ExoPlayer,
    centerHintType: MutableState<HintType>,
    centerHintText: MutableState<String>,
    centerHintNonce: MutableIntState,
    selectedControl: MutableIntState,
    lastControlAction: MutableIntState
) {
    if (isLoadError(loadError)) {
        setSelectedErrorAction(selectedErrorAction, (getSelectedErrorAction(selectedErrorAction) + 1).coerceAtMost(2))
        return
    }
    if (isCatalogVisible(catalogVisible)) {
        if (getCatalogRow(catalogRow) == 0) {
            setCatalogSeason(catalogSeason, (getCatalogSeason(catalogSeason) + 1).coerceAtMost(maxSeason))
            // Same clamp as for moving left: the episode must exist in the newly selected season,
            // falling back to 1 when the map has no entry.
            setCatalogEpisode(catalogEpisode, getCatalogEpisode(catalogEpisode).coerceAtMost(episodes[getCatalogSeason(catalogSeason)] ?: 1))
        } else {
            // Stepping right stops at the last episode of the selected season rather than wrapping
            // into the next season.
            setCatalogEpisode(catalogEpisode, (getCatalogEpisode(catalogEpisode) + 1).coerceAtMost(episodes[getCatalogSeason(catalogSeason)] ?: 1))
        }
        touchCatalog(catalogActionNonce)
        return
    }
    if (isControlsPanelVisible(controlsPanelVisible)) {
        if (getSelectedPanelRow(selectedPanelRow) == 0) seekBy(player, centerHintType, centerHintText, centerHintNonce, 10_000L)
        else setSelectedControl(selectedControl, (getSelectedControl(selectedControl) + 1).coerceAtMost(6))
        touchControls(lastControlAction)
    } else {
        seekBy(player, centerHintType, centerHintText, centerHintNonce, 10_000L)
    }
}

internal fun remoteSelect(
    player: ExoPlayer,
    onProgressSave: (Int, Int, Long, Long) -> Unit,
    season: Int,
    episode: Int,
    onEpisodePick: (Int, Int) -> Unit,
    ended: MutableState<Boolean>,
    onNextEpisode: () -> Unit,
    autoNextDismissed: MutableState<Boolean>,
    playbackFinished: MutableState<Boolean>,
    currentEpisodeReady: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    controlsPanelVisible: MutableState<Boolean>,
    catalogVisible: MutableState<Boolean>,
    descriptionVisible: MutableState<Boolean>,
    loadError: MutableState<Boolean>,
    selectedErrorAction: MutableIntState,
    startPositionMs: Long,
    countdown: MutableIntState,
    selectedControl: MutableIntState,
    selectedPanelRow: MutableIntState,
    errorCountdown: MutableIntState,
    isPlaying: MutableState<Boolean>,
    onBackToMenu: () -> Unit,
    leavingScreen: MutableState<Boolean>,
    catalogSeason: MutableIntState,
    catalogEpisode: MutableIntState,
    centerHintType: MutableState<HintType>,
    centerHintText: MutableState<String>,
    centerHintNonce: MutableIntState,
    onRandomToggle: () -> Unit,
    randomMode: Boolean,
    onAutoplayToggle: () -> Unit,
    autoplay: Boolean
) {
        if (isEnded(ended)) {
            // ended is cleared before skipCredits so the end-of-episode overlay does not stay up
            // while the next episode starts.
            setEnded(ended, false); skipCredits(player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible)
        } else if (isLoadError(loadError)) when (getSelectedErrorAction(selectedErrorAction)) {
            0 -> loadCurrent(season, episode, player, startPositionMs, ended, countdown, playbackFinished, autoNextDismissed, currentEpisodeReady, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible, selectedControl, selectedPanelRow, loading, loadError, errorCountdown, selectedErrorAction, isPlaying)
            1 -> skipCredits(player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible)
            2 -> backToMenuSafe(onBackToMenu, leavingScreen, player, onProgressSave, season, episode)
        } else if (isDescriptionVisible(descriptionVisible)) setDescriptionVisible(descriptionVisible, false)
        else if (isCatalogVisible(catalogVisible)) {
            // Catalog selection is read before prepareEpisodeSwitch, which hides the catalog, so
            // the pick reflects what the viewer saw.
            val selectedSeason = getCatalogSeason(catalogSeason)
            val selectedEpisode = getCatalogEpisode(catalogEpisode)
            val pos = player.currentPosition.coerceAtLeast(0L)
            val dur = player.duration.takeIf { it > 0L } ?: 0L
            // Progress under five seconds is not saved, so a barely started episode keeps its
            // earlier saved position; an unknown or non-positive duration is passed as 0.
            if (pos > 5_000L) onProgressSave(season, episode, pos, dur)
            prepareEpisodeSwitch(ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible, player)
            onEpisodePick(selectedSeason, selectedEpisode)
        } else if (isControlsPanelVisible(controlsPanelVisible)) {
            if (getSelectedPanelRow(selectedPanelRow) == 0) togglePlay(player, isPlaying, centerHintType, centerHintText, centerHintNonce)
            else clickSelectedControl(selectedControl, player, centerHintType, centerHintText, centerHintNonce, isPlaying, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible, onRandomToggle, randomMode, onAutoplayToggle, autoplay, onBackToMenu, leavingScreen)
        } else togglePlay(player, isPlaying, centerHintType, centerHintText, centerHintNonce)
}

internal fun remoteBack(
    ended: MutableState<Boolean>,
    autoNextDismissed: MutableState<Boolean>,
    descriptionVisible: MutableState<Boolean>,
    catalogVisible: MutableState<Boolean>,
    controlsPanelVisible: MutableState<Boolean>,
    onBackToMenu: () -> Unit,
    leavingScreen: MutableState<Boolean>,
    player: ExoPlayer,
    onProgressSave: (Int, Int, Long, Long) -> Unit,
    season: Int,
    episode: Int
) {
    // Back closes the topmost layer first; dismissing the end overlay also sets autoNextDismissed
    // so automatic advance to the next episode does not fire.
    if (isEnded(ended)) {
        setEnded(ended, false)
        setAutoNextDismissed(autoNextDismissed, true)
    } else if (isDescriptionVisible(descriptionVisible)) {
        setDescriptionVisible(descriptionVisible, false)
    } else if (isCatalogVisible(catalogVisible)) {
        setCatalogVisible(catalogVisible, false)
    } else if (isControlsPanelVisible(controlsPanelVisible)) {
        setControlsPanelVisible(controlsPanelVisible, false)
    } else {
        // Only with every overlay closed does back leave the screen; backToMenuSafe receives the
        // progress callback and the current season and episode.
        backToMenuSafe(onBackToMenu, leavingScreen, player, onProgressSave, season, episode)
    }
}

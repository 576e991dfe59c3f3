package com.dallara.fgplayer

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import coil.ImageLoader
import coil.request.ImageRequest

// State accessors for the player screen's remembered values, and the helpers
// that handle hints, seeking, leaving to the menu and episode switching.

private fun getEnded(ended: MutableState<Boolean>): Boolean {
    return ended.value
}

private fun setEnded(ended: MutableState<Boolean>, value: Boolean) {
    ended.value = value
}

private fun getCountdown(countdown: MutableIntState): Int {
    return countdown.intValue
}

private fun setCountdown(countdown: MutableIntState, value: Int) {
    countdown.intValue = value
}

private fun getPlaybackFinished(playbackFinished: MutableState<Boolean>): Boolean {
    return playbackFinished.value
}

private fun setPlaybackFinished(playbackFinished: MutableState<Boolean>, value: Boolean) {
    playbackFinished.value = value
}

private fun getAutoNextDismissed(autoNextDismissed: MutableState<Boolean>): Boolean {
    return autoNextDismissed.value
}

private fun setAutoNextDismissed(autoNextDismissed: MutableState<Boolean>, value: Boolean) {
    autoNextDismissed.value = value
}

private fun getCurrentEpisodeReady(currentEpisodeReady: MutableState<Boolean>): Boolean {
    return currentEpisodeReady.value
}

private fun setCurrentEpisodeReady(currentEpisodeReady: MutableState<Boolean>, value: Boolean) {
    currentEpisodeReady.value = value
}

private fun getLoading(loading: MutableState<Boolean>): Boolean {
    return loading.value
}

private fun setLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun getLoadError(loadError: MutableState<Boolean>): Boolean {
    return loadError.value
}

private fun setLoadError(loadError: MutableState<Boolean>, value: Boolean) {
    loadError.value = value
}

private fun getErrorCountdown(errorCountdown: MutableIntState): Int {
    return errorCountdown.intValue
}

private fun setErrorCountdown(errorCountdown: MutableIntState, value: Int) {
    errorCountdown.intValue = value
}

private fun getSelectedErrorAction(selectedErrorAction: MutableIntState): Int {
    return selectedErrorAction.intValue
}

private fun setSelectedErrorAction(selectedErrorAction: MutableIntState, value: Int) {
    selectedErrorAction.intValue = value
}

private fun getControlsPanelVisible(controlsPanelVisible: MutableState<Boolean>): Boolean {
    return controlsPanelVisible.value
}

private fun setControlsPanelVisible(controlsPanelVisible: MutableState<Boolean>, value: Boolean) {
    controlsPanelVisible.value = value
}

private fun getSelectedControl(selectedControl: MutableIntState): Int {
    return selectedControl.intValue
}

private fun setSelectedControl(selectedControl: MutableIntState, value: Int) {
    selectedControl.intValue = value
}

private fun getSelectedPanelRow(selectedPanelRow: MutableIntState): Int {
    return selectedPanelRow.intValue
}

private fun setSelectedPanelRow(selectedPanelRow: MutableIntState, value: Int) {
    selectedPanelRow.intValue = value
}

private fun getLastControlAction(lastControlAction: MutableIntState): Int {
    return lastControlAction.intValue
}

private fun setLastControlAction(lastControlAction: MutableIntState, value: Int) {
    lastControlAction.intValue = value
}

private fun getIsPlaying(isPlaying: MutableState<Boolean>): Boolean {
    return isPlaying.value
}

private fun setIsPlaying(isPlaying: MutableState<Boolean>, value: Boolean) {
    isPlaying.value = value
}

private fun getCenterHintText(centerHintText: MutableState<String>): String {
    return centerHintText.value
}

private fun setCenterHintText(centerHintText: MutableState<String>, value: String) {
    centerHintText.value = value
}

private fun getCenterHintType(centerHintType: MutableState<HintType>): HintType {
    return centerHintType.value
}

private fun setCenterHintType(centerHintType: MutableState<HintType>, value: HintType) {
    centerHintType.value = value
}

private fun getCenterHintNonce(centerHintNonce: MutableIntState): Int {
    return centerHintNonce.intValue
}

private fun setCenterHintNonce(centerHintNonce: MutableIntState, value: Int) {
    centerHintNonce.intValue = value
}

private fun getPositionMs(positionMs: MutableLongState): Long {
    return positionMs.longValue
}

private fun setPositionMs(positionMs: MutableLongState, value: Long) {
    positionMs.longValue = value
}

private fun getDurationMs(durationMs: MutableLongState): Long {
    return durationMs.longValue
}

private fun setDurationMs(durationMs: MutableLongState, value: Long) {
    durationMs.longValue = value
}

private fun getCatalogVisible(catalogVisible: MutableState<Boolean>): Boolean {
    return catalogVisible.value
}

private fun setCatalogVisible(catalogVisible: MutableState<Boolean>, value: Boolean) {
    catalogVisible.value = value
}

private fun getDescriptionVisible(descriptionVisible: MutableState<Boolean>): Boolean {
    return descriptionVisible.value
}

private fun setDescriptionVisible(descriptionVisible: MutableState<Boolean>, value: Boolean) {
    descriptionVisible.value = value
}

private fun getDescriptionActionNonce(descriptionActionNonce: MutableIntState): Int {
    return descriptionActionNonce.intValue
}

private fun setDescriptionActionNonce(descriptionActionNonce: MutableIntState, value: Int) {
    descriptionActionNonce.intValue = value
}

/**
 * Bumps a counter so each action on the description panel is a distinct change, even when nothing
 * else changes.
 */
private fun touchDescription(descriptionActionNonce: MutableIntState) {
    setDescriptionActionNonce(descriptionActionNonce, getDescriptionActionNonce(descriptionActionNonce) + 1)
}

private fun getCatalogSeason(catalogSeason: MutableIntState): Int {
    return catalogSeason.intValue
}

private fun setCatalogSeason(catalogSeason: MutableIntState, value: Int) {
    catalogSeason.intValue = value
}

private fun getCatalogEpisode(catalogEpisode: MutableIntState): Int {
    return catalogEpisode.intValue
}

private fun setCatalogEpisode(catalogEpisode: MutableIntState, value: Int) {
    catalogEpisode.intValue = value
}

private fun getCatalogRow(catalogRow: MutableIntState): Int {
    return catalogRow.intValue
}

private fun setCatalogRow(catalogRow: MutableIntState, value: Int) {
    catalogRow.intValue = value
}

private fun getCatalogActionNonce(catalogActionNonce: MutableIntState): Int {
    return catalogActionNonce.intValue
}

private fun setCatalogActionNonce(catalogActionNonce: MutableIntState, value: Int) {
    catalogActionNonce.intValue = value
}

/**
 * Same pattern as touchDescription, for catalog navigation.
 */
private fun touchCatalog(catalogActionNonce: MutableIntState) {
    setCatalogActionNonce(catalogActionNonce, getCatalogActionNonce(catalogActionNonce) + 1)
}

/**
 * Enqueues the request without waiting, so the image may be cached for later display; the result
 * here is ignored.
 */
private fun preloadImage(imageLoader: ImageLoader, context: Context, url: String) {
    imageLoader.enqueue(ImageRequest.Builder(context).data(url).build())
}

private fun getLeavingScreen(leavingScreen: MutableState<Boolean>): Boolean {
    return leavingScreen.value
}

private fun setLeavingScreen(leavingScreen: MutableState<Boolean>, value: Boolean) {
    leavingScreen.value = value
}

/**
 * Leaves the player screen only once, even if back is pressed again or two paths fire together:
 * the leavingScreen flag is set before any player call, so a second call returns at once. The
 * player teardown sits in runCatching, so a failing player still reaches onBackToMenu.
 */
private fun backToMenuSafe(onBackToMenu: () -> Unit, leavingScreen: MutableState<Boolean>, player: ExoPlayer, onProgressSave: (Int, Int, Long, Long) -> Unit, season: Int, episode: Int) {
    if (getLeavingScreen(leavingScreen)) return
    setLeavingScreen(leavingScreen, true)
    runCatching {
        val position = player.currentPosition.coerceAtLeast(0L)
        // Progress is only saved once more than five seconds have been watched.
        if (position > 5000L) {
            // The saved duration is 0 when the player reports none yet (C.TIME_UNSET is negative),
            // so callers must treat 0 as unknown rather than as an empty episode.
            onProgressSave(season, episode, position, player.duration.takeIf { it > 0L } ?: 0L)
        }
        // playWhenReady is cleared before stop so a pending prepare cannot resume sound between
        // stop and clearMediaItems.
        player.playWhenReady = false
        player.pause()
        player.stop()
        player.clearMediaItems()
    }
    // Called outside runCatching so navigation happens whether or not saving or stopping threw.
    onBackToMenu()
}

/**
 * The nonce is bumped on every call so the same hint shown twice in a row, e.g. two seeks forward,
 * still counts as a new event for anything keyed on it.
 */
private fun showHint(centerHintType: MutableState<HintType>, centerHintText: MutableState<String>, centerHintNonce: MutableIntState, type: HintType, text: String) {
    setCenterHintType(centerHintType, type)
    setCenterHintText(centerHintText, text)
    // Set last so type and text are already in place when a change of nonce is seen.
    setCenterHintNonce(centerHintNonce, getCenterHintNonce(centerHintNonce) + 1)
}

/**
 * Only the counter change matters; anything keyed on it can treat each press as fresh activity,
 * such as restarting an auto-hide timer.
 */
private fun touchControls(lastControlAction: MutableIntState) {
    setLastControlAction(lastControlAction, getLastControlAction(lastControlAction) + 1)
}

private fun togglePlay(player: ExoPlayer, isPlaying: MutableState<Boolean>, centerHintType: MutableState<HintType>, centerHintText: MutableState<String>, centerHintNonce: MutableIntState) {
    // Branches on the player's own isPlaying, not the remembered flag, so a stale flag cannot
    // invert the toggle; the flag is then synced to match.
    if (player.isPlaying) {
        player.pause()
        setIsPlaying(isPlaying, false)
        showHint(centerHintType, centerHintText, centerHintNonce, HintType.PAUSE, "Пауза")
    } else {
        player.play()
        setIsPlaying(isPlaying, true)
        showHint(centerHintType, centerHintText, centerHintNonce, HintType.PLAY, "Воспроизведение")
    }
}

/**
 * ms is signed, positive seeks forward and anything else back; the hint text always says ten
 * seconds whatever ms is.
 */
private fun seekBy(player: ExoPlayer, centerHintType: MutableState<HintType>, centerHintText: MutableState<String>, centerHintNonce: MutableIntState, ms: Long) {
    // An unknown duration leaves the upper bound open.
    val newPos = (player.currentPosition + ms).coerceIn(0L, player.duration.takeIf { it > 0L } ?: Long.MAX_VALUE)
    player.seekTo(newPos)
    if (ms > 0L) {
        showHint(centerHintType, centerHintText, centerHintNonce, HintType.SEEK_FORWARD, "+10 сек")
    } else {
        showHint(centerHintType, centerHintText, centerHintNonce, HintType.SEEK_BACK, "-10 сек")
    }
}

/**
 * Resets per-episode screen state before a new item is loaded; the player is left stopped and
 * empty, so the caller must set and prepare the next media item afterwards.
 */
private fun prepareEpisodeSwitch(
    ended: MutableState<Boolean>,
    autoNextDismissed: MutableState<Boolean>,
    playbackFinished: MutableState<Boolean>,
    currentEpisodeReady: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    controlsPanelVisible: MutableState<Boolean>,
    catalogVisible: MutableState<Boolean>,
    descriptionVisible: MutableState<Boolean>,
    player: ExoPlayer
) {
    setEnded(ended, false)
    // Marked dismissed rather than reset, so the auto-next countdown from the episode being left
    // cannot fire while the new one is loading.
    setAutoNextDismissed(autoNextDismissed, true)
    setPlaybackFinished(playbackFinished, false)
    setCurrentEpisodeReady(currentEpisodeReady, false)
    setLoading(loading, true)
    setPositionMs(positionMs, 0L)
    // Duration is 1 rather than 0, so a progress ratio of position over duration stays 0 instead
    // of dividing by zero until the real duration arrives.
    setDurationMs(durationMs, 1L)
    // All overlays close so key handling goes back to the plain player while loading.
    setControlsPanelVisible(controlsPanelVisible, false)
    setCatalogVisible(catalogVisible, false)
    setDescriptionVisible(descriptionVisible, false)
    // Player calls are wrapped so a failing player does not stop the state reset above, which has
    // already been applied.
    runCatching {
        player.playWhenReady = false
        player.pause()
        player.stop()
        player.clearMediaItems()
    }
}

/**
 * Seeks to a fixed 29 s from the start, whatever the episode or current position.
 */
private fun skipIntro(player: ExoPlayer) {
    player.seekTo(29_000L)
}

/*
 * Thin read and write wrappers route every access to the menu's Compose state holders through one
 * function per field, and the behaviour sits in the few functions built on them. Key events first
 * pass shouldHandleEpisodeNavigation, which keeps the last accepted time and key code in
 * caller-owned state. Episode focus then moves through a four-column grid whose vertical moves
 * clamp through focusEpisodeSmooth or close the episode list. Hint display pairs a text field with
 * a counter.
 */
package com.dallara.fgplayer

import android.content.Context
import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import coil.ImageLoader
import coil.request.ImageRequest

// Helpers used by MenuScreen: reading and writing the menu's delegated state, episode focus movement,
// navigation key filtering, and image preloading.

private fun readShowEpisodes(showEpisodes: MutableState<Boolean>): Boolean = showEpisodes.value

internal fun writeShowEpisodes(showEpisodes: MutableState<Boolean>, value: Boolean) { showEpisodes.value = value }

internal fun readShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value

private fun writeShowSettings(showSettings: MutableState<Boolean>, value: Boolean) { showSettings.value = value }

internal fun readShowRecent(showRecent: MutableState<Boolean>): Boolean = showRecent.value

private fun writeShowRecent(showRecent: MutableState<Boolean>, value: Boolean) { showRecent.value = value }

internal fun readShowPhonePairing(showPhonePairing: MutableState<Boolean>): Boolean = showPhonePairing.value

private fun writeShowPhonePairing(showPhonePairing: MutableState<Boolean>, value: Boolean) { showPhonePairing.value = value }

private fun readPhonePairingOpenedOnce(phonePairingOpenedOnce: MutableState<Boolean>): Boolean = phonePairingOpenedOnce.value

private fun writePhonePairingOpenedOnce(phonePairingOpenedOnce: MutableState<Boolean>, value: Boolean) { phonePairingOpenedOnce.value = value }

private fun readPairedDevice(pairedDevice: State<PairedRemoteDevice?>): PairedRemoteDevice? = pairedDevice.value

internal fun readFocusedEpisode(focusedEpisode: MutableIntState): Int = focusedEpisode.intValue

private fun writeFocusedEpisode(focusedEpisode: MutableIntState, value: Int) { focusedEpisode.intValue = value }

private fun readBackgroundSeason(backgroundSeason: MutableIntState): Int = backgroundSeason.intValue

internal fun writeBackgroundSeason(backgroundSeason: MutableIntState, value: Int) { backgroundSeason.intValue = value }

private fun readMenuHint(menuHint: MutableState<String>): String = menuHint.value

private fun writeMenuHint(menuHint: MutableState<String>, value: String) { menuHint.value = value }

private fun readMenuHintNonce(menuHintNonce: MutableIntState): Int = menuHintNonce.intValue

private fun writeMenuHintNonce(menuHintNonce: MutableIntState, value: Int) { menuHintNonce.intValue = value }

/**
 * The text is written first and the counter is then incremented, so showing the same hint twice
 * still changes state.
 */
private fun showMenuHint(menuHint: MutableState<String>, menuHintNonce: MutableIntState, text: String) {
    writeMenuHint(menuHint, text)
    writeMenuHintNonce(menuHintNonce, readMenuHintNonce(menuHintNonce) + 1)
}

internal fun isWatchedEpisode(getEpisodeProgress: (Int, Int) -> Float, s: Int, e: Int): Boolean {
    // The comparison is strict: progress of 0.95 counts as watched, while exactly 0.9 does not.
    return getEpisodeProgress(s, e) > 0.9f
}

private fun readLastEpisodeNavigationAt(lastEpisodeNavigationAt: MutableLongState): Long = lastEpisodeNavigationAt.longValue

private fun writeLastEpisodeNavigationAt(lastEpisodeNavigationAt: MutableLongState, value: Long) { lastEpisodeNavigationAt.longValue = value }

private fun readLastEpisodeNavigationKeyCode(lastEpisodeNavigationKeyCode: MutableIntState): Int = lastEpisodeNavigationKeyCode.intValue

private fun writeLastEpisodeNavigationKeyCode(lastEpisodeNavigationKeyCode: MutableIntState, value: Int) { lastEpisodeNavigationKeyCode.intValue = value }

// Ignores a second initial press of the same key within 46 ms and key repeats arriving within 111 ms.
internal fun shouldHandleEpisodeNavigation(
    lastEpisodeNavigationAt: MutableLongState,
    lastEpisodeNavigationKeyCode: MutableIntState,
    event: KeyEvent
): Boolean {
    // Both state holders start from caller-supplied values. A negative elapsed time falls outside
    // both ranges, which start at 0, so it is never filtered.
    val elapsed = event.eventTime - readLastEpisodeNavigationAt(lastEpisodeNavigationAt)
    val duplicateInitialPress = event.repeatCount == 0 &&
        event.keyCode == readLastEpisodeNavigationKeyCode(lastEpisodeNavigationKeyCode) &&
        elapsed in 0..45L
    // Repeats are throttled whatever their key code, unlike initial presses.
    val repeatArrivedTooSoon = event.repeatCount > 0 && elapsed in 0..110L
    if (duplicateInitialPress || repeatArrivedTooSoon) return false
    // The state is updated only for accepted events, so rejected repeats do not push the window
    // forward. With a key held and repeats every 50 ms, the repeats at 50 and 100 are dropped and
    // the one at 150 is accepted.
    writeLastEpisodeNavigationAt(lastEpisodeNavigationAt, event.eventTime)
    writeLastEpisodeNavigationKeyCode(lastEpisodeNavigationKeyCode, event.keyCode)
    return true
}

internal fun focusEpisodeSmooth(episodes: Map<Int, Int>, season: Int, focusedEpisode: MutableIntState, e: Int) {
    // A season missing from the map is treated as having one episode. The requested number is
    // clamped to 1..count, so asking for 12 in a 10-episode season focuses 10.
    val count = episodes[season] ?: 1
    writeFocusedEpisode(focusedEpisode, e.coerceIn(1, count))
}

internal fun focusEpisodeGridVertical(
    episodes: Map<Int, Int>,
    season: Int,
    focusedEpisode: MutableIntState,
    showEpisodes: MutableState<Boolean>,
    direction: Int
) {
    val count = episodes[season] ?: 1
    val columns = 4
    // A focus of 0 or below is treated as the first cell.
    val currentIndex = (readFocusedEpisode(focusedEpisode) - 1).coerceAtLeast(0)
    val currentColumn = currentIndex % columns
    val currentRow = currentIndex / columns
    val targetRow = currentRow + direction
    // Example: focus 6 gives index 5, column 1 and row 1. With direction -1 the target is row 0,
    // index 1, which focuses episode 2.
    val targetIndex = targetRow * columns + currentColumn
    when {
        // Moving up from the first row closes the episode list instead of moving focus.
        targetRow < 0 -> writeShowEpisodes(showEpisodes, false)
        // Moving down onto a missing cell leaves focus unchanged. With 10 episodes and focus 7
        // (index 6), the target index 10 is out of range, so focus stays put.
        targetIndex >= count -> Unit
        else -> focusEpisodeSmooth(episodes, season, focusedEpisode, targetIndex + 1)
    }
}

private fun ImageLoader.preloadImage(context: Context, url: String) {
    // The request is only enqueued and the returned Disposable is dropped, so it cannot be
    // cancelled from here.
    enqueue(ImageRequest.Builder(context).data(url).build())
}

/**
 * This returns the raw Float inside the Dp.
 */
private fun readTopOffset(topOffset: State<Dp>): Float = topOffset.value.value

private fun readTopAlpha(topAlpha: State<Float>): Float = topAlpha.value

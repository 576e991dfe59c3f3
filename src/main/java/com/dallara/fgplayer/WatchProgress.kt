/*
 * Keeps the viewer's place in two forms: one continue-watching WatchProgress and a newest-first
 * list of RecentEpisode entries. Each is mirrored into a Compose state for the UI and into
 * SharedPreferences as a compact JSON array. Saving and clearing write the states first, then the
 * prefs. Loading reads the prefs back and turns a missing or malformed value into null or an empty
 * list. openPlayerWithTransition separately sets the transition card's episode and the current
 * season and episode, persisting the latter under their own keys.
 */
package com.dallara.fgplayer

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray

// ===== [DATA] Прогресс просмотра =====
data class WatchProgress(
    val season: Int,
    val episode: Int,
    val positionMs: Long,
    val durationMs: Long
)

/**
 * updatedAt is stamped from System.currentTimeMillis() at each save.
 */
data class RecentEpisode(
    val season: Int,
    val episode: Int,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long
)

/**
 * Stores the continue-watching entry and puts the episode first in the recent list, one entry per
 * episode, both in prefs and in the states the UI reads.
 */
fun saveWatchProgress(
    prefs: SharedPreferences,
    watchProgressState: MutableState<WatchProgress?>,
    recentEpisodesState: MutableState<List<RecentEpisode>>,
    season: Int,
    episode: Int,
    positionMs: Long,
    durationMs: Long
) {
    val progress = WatchProgress(season, episode, positionMs, durationMs)
    /**
     * Example: with recent [S1E2, S1E1] and a save of S1E1, the filter drops the old S1E1 and the
     * result is [S1E1 new, S1E2], so an episode appears once and the latest save leads.
     */
    val recent = listOf(RecentEpisode(season, episode, positionMs, durationMs, System.currentTimeMillis())) +
        recentEpisodesState.value.filterNot { it.season == season && it.episode == episode }
    watchProgressState.value = progress
    /**
     * take(RECENT_LIMIT) keeps the newest 20. The prefs write below serializes this trimmed state
     * value, so the stored and shown lists match.
     */
    recentEpisodesState.value = recent.take(RECENT_LIMIT)
    /**
     * Records are positional arrays, so the order season, episode, position, duration, updatedAt
     * must match the indices the loaders read; apply() writes to disk in the background.
     */
    prefs.edit()
        .putString("watchProgress", JSONArray(listOf(season, episode, positionMs, durationMs)).toString())
        .putString("recentEpisodes", JSONArray(recentEpisodesState.value.map {
            JSONArray(listOf(it.season, it.episode, it.positionMs, it.durationMs, it.updatedAt))
        }).toString())
        .apply()
}

private const val RECENT_LIMIT = 20

fun loadWatchProgress(prefs: SharedPreferences): WatchProgress? = runCatching {
    // A missing key returns null from the whole function through the inline lambda; a malformed
    // string or a short array throws, and runCatching maps that to null.
    val a = JSONArray(prefs.getString("watchProgress", null) ?: return null)
    WatchProgress(a.getInt(0), a.getInt(1), a.getLong(2), a.getLong(3))
}.getOrNull()

fun loadRecentEpisodes(prefs: SharedPreferences): List<RecentEpisode> = runCatching {
    // A missing key parses as an empty array. One bad entry fails the whole load to emptyList
    // rather than skipping only that entry.
    val list = JSONArray(prefs.getString("recentEpisodes", null) ?: "[]")
    (0 until list.length()).map { i ->
        val a = list.getJSONArray(i)
        RecentEpisode(a.getInt(0), a.getInt(1), a.getLong(2), a.getLong(3), a.getLong(4))
    }
}.getOrDefault(emptyList())

fun clearWatchProgress(
    prefs: SharedPreferences,
    watchProgressState: MutableState<WatchProgress?>,
    recentEpisodesState: MutableState<List<RecentEpisode>>
) {
    watchProgressState.value = null
    recentEpisodesState.value = emptyList()
    prefs.edit().remove("watchProgress").remove("recentEpisodes").apply()
}

/**
 * Shows the short transition card for the episode and switches the app to it; the app shows the
 * card briefly, then the player.
 */
fun openPlayerWithTransition(
    transitionSeasonState: MutableIntState,
    transitionEpisodeState: MutableIntState,
    transitionVisibleState: MutableState<Boolean>,
    seasonState: MutableIntState,
    episodeState: MutableIntState,
    prefs: SharedPreferences,
    season: Int,
    episode: Int
) {
    transitionSeasonState.intValue = season
    transitionEpisodeState.intValue = episode
    transitionVisibleState.value = true
    seasonState.intValue = season
    episodeState.intValue = episode
    // Persists only the chosen season and episode, under keys separate from the watchProgress
    // entry that saveWatchProgress writes.
    prefs.edit().putInt("season", season).putInt("episode", episode).apply()
}

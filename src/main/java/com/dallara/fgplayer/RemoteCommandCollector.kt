/*
 * Collects remote commands and acts only on OpenEpisode; it ignores every other command. For an
 * episode that exists in the known season counts, it picks a resume point from the command or from
 * the local recent list. It saves the command's point when that one wins. It then publishes a
 * loading player state and opens the player through the transition states.
 */
package com.dallara.fgplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.content.SharedPreferences
import kotlinx.coroutines.flow.FlowCollector

// ===== [LOGIC] Обработка входящих remote команд =====
internal class RemoteCommandCollector(
    private val episodesState: MutableState<Map<Int, Int>>,
    private val recentEpisodesState: MutableState<List<RecentEpisode>>,
    private val prefs: SharedPreferences,
    private val watchProgressState: MutableState<WatchProgress?>,
    private val transitionSeasonState: MutableIntState,
    private val transitionEpisodeState: MutableIntState,
    private val transitionVisibleState: MutableState<Boolean>,
    private val seasonState: MutableIntState,
    private val episodeState: MutableIntState
) : FlowCollector<RemoteCommand> {
    override suspend fun emit(value: RemoteCommand) {
        if (value is RemoteCommand.OpenEpisode) {
            // A season missing from the count map, or an episode outside 1..count, ends handling
            // silently.
            val maxEpisodes = episodesState.value[value.season] ?: return
            if (value.episode !in 1..maxEpisodes) return
            // This is null when the episode has no local recent entry.
            val localProgress = recentEpisodesState.value.firstOrNull {
                it.season == value.season && it.episode == value.episode
            }
            // The command's position wins only if it is past 5 s and strictly newer than the local
            // entry, or than 0. For example, 12_000 ms updated at 200 beats a local entry at 150,
            // while 4_000 ms never wins.
            val shouldUsePhone = value.resumePositionMs > 5_000L &&
                value.resumeUpdatedAt > (localProgress?.updatedAt ?: 0L)
            if (shouldUsePhone) {
                // Stores the winning position so local progress matches it.
                saveWatchProgress(
                    prefs,
                    watchProgressState,
                    recentEpisodesState,
                    value.season,
                    value.episode,
                    value.resumePositionMs,
                    value.resumeDurationMs
                )
            }
            // Reports the target as active, paused and loading. When the command's position loses,
            // it reports the local position and duration, or 0.
            RemoteControlRuntime.updateTvPlayerState(
                RemotePlayerState(
                    active = true,
                    season = value.season,
                    episode = value.episode,
                    positionMs = if (shouldUsePhone) value.resumePositionMs else localProgress?.positionMs ?: 0L,
                    durationMs = if (shouldUsePhone) value.resumeDurationMs else localProgress?.durationMs ?: 0L,
                    isPlaying = false,
                    loading = true,
                    loadError = false,
                    updatedAt = System.currentTimeMillis()
                )
            )
            // Opening comes last, after the state update and any save.
            openPlayerWithTransition(
                transitionSeasonState,
                transitionEpisodeState,
                transitionVisibleState,
                seasonState,
                episodeState,
                prefs,
                value.season,
                value.episode
            )
        }
    }
}

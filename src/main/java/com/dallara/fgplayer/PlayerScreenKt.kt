package com.dallara.fgplayer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val SKIP_MS = 10_000L

// Resets the per-episode UI state and starts the HLS stream of the given episode.
private fun loadCurrent(
  season: Int,
  episode: Int,
  player: ExoPlayer,
  startPositionMs: Long,
  ended: MutableState<Boolean>,
  countdown: MutableIntState,
  playbackFinished: MutableState<Boolean>,
  autoNextDismissed: MutableState<Boolean>,
  currentEpisodeReady: MutableState<Boolean>,
  positionMs: MutableLongState,
  durationMs: MutableLongState,
  controlsPanelVisible: MutableState<Boolean>,
  catalogVisible: MutableState<Boolean>,
  descriptionVisible: MutableState<Boolean>,
  selectedControl: MutableIntState,
  selectedPanelRow: MutableIntState,
  loading: MutableState<Boolean>,
  loadError: MutableState<Boolean>,
  errorCountdown: MutableIntState,
  selectedErrorAction: MutableIntState,
  isPlaying: MutableState<Boolean>,
) {
  ended.setEnded(false)
  // The auto-next countdown restarts at 15 for every episode, and errorCountdown below restarts at
  // 5.
  countdown.setCountdown(15)
  playbackFinished.setPlaybackFinished(false)
  autoNextDismissed.setAutoNextDismissed(false)
  currentEpisodeReady.setCurrentEpisodeReady(false)
  positionMs.setPositionMs(0L)
  // Duration starts at 1 rather than 0, so any position/duration ratio computed before the real
  // duration arrives never divides by zero.
  durationMs.setDurationMs(1L)
  controlsPanelVisible.setControlsPanelVisible(false)
  catalogVisible.setCatalogVisible(false)
  descriptionVisible.setDescriptionVisible(false)
  // Control index 1 is play/pause in clickSelectedControl, so focus always returns to the centre
  // button when an episode loads.
  selectedControl.setSelectedControl(1)
  selectedPanelRow.setSelectedPanelRow(1)
  loading.setLoading(true)
  loadError.setLoadError(false)
  errorCountdown.setErrorCountdown(5)
  selectedErrorAction.setSelectedErrorAction(0)

  val dataSourceFactory =
    DefaultHttpDataSource.Factory()
      .setAllowCrossProtocolRedirects(true)
      .setUserAgent("Mozilla/5.0 (Android TV; ExoPlayer)")

  val mediaItem =
    MediaItem.Builder()
      .setUri("https://stream.example/tv/hls?s=$season&e=$episode")
      .setMimeType(MimeTypes.APPLICATION_M3U8)
      .build()

  val mediaSource =
    HlsMediaSource.Factory(dataSourceFactory)
      .createMediaSource(mediaItem)

  // The seek is issued after prepare(), so it applies to the newly set HLS source and not to the
  // previous episode.
  player.setMediaSource(mediaSource)
  player.prepare()

  // Positions of 5 s or less are not restored, so the episode starts from the beginning; the same
  // 5 s threshold gates progress saving in skipCredits.
  if (startPositionMs > 5_000L) {
    player.seekTo(startPositionMs)
  }

  player.playWhenReady = true
  isPlaying.setPlaying(true)
}

private fun randomModeToggle(
  onRandomToggle: () -> Unit,
  randomMode: Boolean,
  centerHintType: MutableState<HintType>,
  centerHintText: MutableState<String>,
  centerHintNonce: MutableIntState,
) {
  onRandomToggle()
  showHint(
    centerHintType = centerHintType,
    centerHintText = centerHintText,
    centerHintNonce = centerHintNonce,
    type = if (!randomMode) HintType.RANDOM_ON else HintType.RANDOM_OFF,
    text = if (!randomMode) "Рандом включён" else "Рандом выключен",
  )
}

private fun autoplayToggle(
  onAutoplayToggle: () -> Unit,
  autoplay: Boolean,
  centerHintType: MutableState<HintType>,
  centerHintText: MutableState<String>,
  centerHintNonce: MutableIntState,
) {
  onAutoplayToggle()
  showHint(
    centerHintType = centerHintType,
    centerHintText = centerHintText,
    centerHintNonce = centerHintNonce,
    type = if (!autoplay) HintType.AUTO_ON else HintType.AUTO_OFF,
    text = if (!autoplay) "Автопереход включён" else "Автопереход выключен",
  )
}

private fun clickSelectedControl(
  selectedControl: MutableIntState,
  player: ExoPlayer,
  centerHintType: MutableState<HintType>,
  centerHintText: MutableState<String>,
  centerHintNonce: MutableIntState,
  isPlaying: MutableState<Boolean>,
  onProgressSave: (season: Int, episode: Int, positionMs: Long, durationMs: Long) -> Unit,
  season: Int,
  episode: Int,
  onNextEpisode: () -> Unit,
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
  onRandomToggle: () -> Unit,
  randomMode: Boolean,
  onAutoplayToggle: () -> Unit,
  autoplay: Boolean,
  onBackToMenu: () -> Unit,
  leavingScreen: MutableState<Boolean>,
) {
  // Indices follow the panel order: 0 rewind, 1 play/pause, 2 forward, 3 skip credits, 4 random, 5
  // autoplay, 6 back to menu; any other value does nothing.
  when (selectedControl.getSelectedControl()) {
    0 -> player.seekBy(centerHintType, centerHintText, centerHintNonce, -SKIP_MS)
    1 -> player.togglePlay(isPlaying, centerHintType, centerHintText, centerHintNonce)
    2 -> player.seekBy(centerHintType, centerHintText, centerHintNonce, SKIP_MS)
    3 ->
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
        descriptionVisible = descriptionVisible,
      )
    4 -> randomModeToggle(onRandomToggle, randomMode, centerHintType, centerHintText, centerHintNonce)
    5 -> autoplayToggle(onAutoplayToggle, autoplay, centerHintType, centerHintText, centerHintNonce)
    6 ->
      backToMenuSafe(
        onBackToMenu = onBackToMenu,
        leavingScreen = leavingScreen,
        player = player,
        onProgressSave = onProgressSave,
        season = season,
        episode = episode,
      )
  }
}

private fun skipCredits(
  player: ExoPlayer,
  onProgressSave: (season: Int, episode: Int, positionMs: Long, durationMs: Long) -> Unit,
  season: Int,
  episode: Int,
  onNextEpisode: () -> Unit,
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
) {
  // A negative position reported before the player is ready is clamped to 0, so it never passes
  // the 5 s save check.
  val pos = player.currentPosition.coerceAtLeast(0L)
  // An unknown duration is saved as 0.
  val dur = player.duration.takeIf { it > 0L } ?: 0L
  // Progress is saved before prepareEpisodeSwitch and onNextEpisode, while the player still
  // reports the finishing episode's position.
  if (pos > 5_000L) onProgressSave(season, episode, pos, dur)
  prepareEpisodeSwitch(ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible, player)
  onNextEpisode()
}

// Remote "up": scrolls the description, leaves the catalog, or moves through the controls panel.
private fun remoteNavigateUp(
  descriptionScrollState: ScrollState,
  playerUiScope: CoroutineScope,
  descriptionVisible: MutableState<Boolean>,
  catalogVisible: MutableState<Boolean>,
  catalogRow: MutableIntState,
  controlsPanelVisible: MutableState<Boolean>,
  selectedPanelRow: MutableIntState,
  selectedControl: MutableIntState,
  lastControlAction: MutableIntState,
  descriptionActionNonce: MutableIntState,
) {
  // Overlays are checked from the top down: description first, then catalog, then the controls
  // panel, so only the visible top layer handles the key.
  when {
    descriptionVisible.getDescriptionVisible() -> {
      if (descriptionScrollState.canScrollBackward) {
        playerUiScope.launch {
          // Each press scrolls up by 220 px, clamped at 0; for example, a value of 150 scrolls to
          // 0. Only when nothing is left to scroll back does the description close.
          descriptionScrollState.animateScrollTo((descriptionScrollState.value - 220).coerceAtLeast(0))
        }
      } else {
        descriptionVisible.setDescriptionVisible(false)
      }
    }
    catalogVisible.getCatalogVisible() -> {
      // Catalog row 1 steps up to row 0; pressing up from row 0 closes the catalog and returns
      // focus to play/pause in the controls panel.
      if (catalogRow.getCatalogRow() == 1) {
        catalogRow.setCatalogRow(0)
      } else {
        catalogVisible.setCatalogVisible(false)
        controlsPanelVisible.setControlsPanelVisible(true)
        selectedPanelRow.setSelectedPanelRow(1)
        selectedControl.setSelectedControl(1)
        // touchControls refreshes the last-interaction marker so the panel is not hidden straight
        // after it opens.
        lastControlAction.touchControls()
      }
    }
    controlsPanelVisible.getControlsPanelVisible() -> {
      if (selectedPanelRow.getSelectedPanelRow() == 1) {
        selectedPanelRow.setSelectedPanelRow(0)
      } else {
        // The scroll is reset before the description is shown, so it always opens at the top.
        playerUiScope.launch { descriptionScrollState.scrollTo(0) }
        descriptionVisible.setDescriptionVisible(true)
        controlsPanelVisible.setControlsPanelVisible(false)
        catalogVisible.setCatalogVisible(false)
        descriptionActionNonce.touchDescription()
      }
    }
    else -> {
      // With no overlay visible, up opens the controls panel with play/pause focused.
      controlsPanelVisible.setControlsPanelVisible(true)
      selectedPanelRow.setSelectedPanelRow(1)
      selectedControl.setSelectedControl(1)
      lastControlAction.touchControls()
    }
  }
}

/*
 * Runs the full-screen TV video player. The composable keeps one ExoPlayer for its whole lifetime,
 * loads the HLS stream of the given season and episode, and draws over the video: skip buttons, a
 * loading spinner, an error card, a controls panel, an episode description, a catalog and an
 * auto-next card. All of that UI comes from remembered Compose states, which are passed by
 * reference into top-level functions and three helper classes, so key presses, phone commands and
 * player callbacks all change the same values. TV keys go through PlayerKeyHandler and phone
 * commands through PlayerRemoteCommandCollector, and both end in the shared remoteNavigate,
 * remoteSelect and remoteBack handlers, while TvPlayerListener writes player events back into the
 * states. Keyed effects poll the position, save progress, publish state to RemoteControlRuntime
 * and run the timers that hide overlays or start the next episode.
 */
package com.dallara.fgplayer

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.PlaybackException
import kotlinx.coroutines.flow.FlowCollector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.ImageLoader
import kotlinx.coroutines.isActive
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import coil.request.ImageRequest
import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.hls.HlsMediaSource

/**
 * Takes the current episode's numbers and texts, the next episode shown on the auto-next card, a
 * resume position and the catalog data; episodes maps a season number to its episode count, and
 * the catalog handlers below clamp to it. The screen only calls its callbacks. onProgressSave
 * receives season, episode, position and duration in milliseconds. When the caller later passes a
 * new season or episode, the effects keyed on them restart and load it into the same player.
 */
@Composable
fun PlayerScreen(
    imageLoader: ImageLoader,
    season: Int,
    episode: Int,
    episodeTitle: String,
    episodeDescription: String,
    autoplay: Boolean,
    startPositionMs: Long,
    nextSeason: Int,
    maxSeason: Int,
    nextEpisodeNumber: Int,
    nextEpisodeTitle: String,
    onProgressSave: (Int, Int, Long, Long) -> Unit,
    randomMode: Boolean,
    episodes: Map<Int, Int>,
    onBackToMenu: () -> Unit,
    onRandomToggle: () -> Unit,
    onAutoplayToggle: () -> Unit,
    epTitle: (Int, Int) -> String,
    watchedEpisodes: List<RecentEpisode>,
    getEpisodeProgress: (Int, Int) -> Float,
    onEpisodePick: (Int, Int) -> Unit,
    onNextEpisode: () -> Unit
) {

    val context = LocalContext.current

    // ended means the auto-next card is showing, not that the stream reached its end.
    // playbackFinished is the value that records the player's STATE_ENDED.
    val ended = remember { mutableStateOf(false) }
    // Seconds left on the auto-next card. It is set to 15, the same total that is passed to
    // NextEpisodeCompactCard, before the card is raised.
    val countdown = remember { mutableIntStateOf(15) }
    val playbackFinished = remember { mutableStateOf(false) }
    // While true, the autoplay effect below will not raise the auto-next card again for this
    // episode. Back and episode switches set it, and loadCurrent clears it.
    val autoNextDismissed = remember { mutableStateOf(false) }
    // Part of creditsReached, so the credits button and auto-next wait until the player has
    // reported ready for the current load.
    val currentEpisodeReady = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf(false) }
    val errorCountdown = remember { mutableIntStateOf(5) }
    // Focused button on the error card: 0 is retry, 1 is next episode, 2 is menu. remoteSelect
    // uses these values, and the left and right handlers keep the value within 0..2.
    val selectedErrorAction = remember { mutableIntStateOf(0) }
    val controlsPanelVisible = remember { mutableStateOf(false) }
    // Index of the focused pill in the bottom row, 0..6, in the order the pills are drawn. 1 is
    // play/pause, which every reset returns to.
    val selectedControl = remember { mutableIntStateOf(1) }
    // Row focused in the controls panel: 0 is the progress bar (left/right seek, OK toggles play),
    // 1 is the pill row.
    val selectedPanelRow = remember { mutableIntStateOf(1) }
    // A counter whose only job is to be a key of the panel auto-hide effect. Bumping it restarts
    // the 5 s timer.
    val lastControlAction = remember { mutableIntStateOf(0) }
    val isPlaying = remember { mutableStateOf(true) }
    // A hint shows while its text is non-null. The nonce below changes on every showHint, so a
    // repeated identical hint still restarts the 700 ms hide timer.
    val centerHintText = remember { mutableStateOf<String?>(null) }
    val centerHintType = remember { mutableStateOf<HintType?>(null) }
    val centerHintNonce = remember { mutableIntStateOf(0) }
    val positionMs = remember { mutableLongStateOf(0L) }
    // Starts at 1 rather than 0. creditsReached needs more than 60 000 ms, so this placeholder can
    // never count as the credits section.
    val durationMs = remember { mutableLongStateOf(1L) }
    val catalogVisible = remember { mutableStateOf(false) }
    val descriptionVisible = remember { mutableStateOf(false) }
    val descriptionActionNonce = remember { mutableIntStateOf(0) }
    val descriptionScrollState = rememberScrollState()
    val playerUiScope = rememberCoroutineScope()
    // The catalog browses its own season and episode selection, separate from what is playing,
    // until Select picks it.
    val catalogSeason = remember { mutableIntStateOf(season) }
    val catalogEpisode = remember { mutableIntStateOf(episode) }
    val catalogRow = remember { mutableIntStateOf(0) }
    val catalogActionNonce = remember { mutableIntStateOf(0) }
    val playerFocusRequester = remember { FocusRequester() }
    // Built once for the screen, never rebuilt on episode change. loadCurrent replaces its media
    // source instead, and the DisposableEffect below releases it.
    val player = remember { ExoPlayer.Builder(context).build() }
    // Set by backToMenuSafe so the polling and saving loops stop reading the stopped player.
    // Cleared when a new season or episode loads.
    val leavingScreen = remember { mutableStateOf(false) }

    // Back closes the topmost overlay first; only then leaves the player.
    BackHandler {
        when {
            // Dismissing the card must also set autoNextDismissed. Otherwise creditsReached stays
            // true and the autoplay effect would raise the card again at once. remoteBack keeps
            // the same order of checks.
            ended.value -> {
                ended.value = false
                autoNextDismissed.value = true
            }
            descriptionVisible.value -> {
                descriptionVisible.value = false
            }
            catalogVisible.value -> {
                catalogVisible.value = false
            }
            controlsPanelVisible.value -> {
                controlsPanelVisible.value = false
            }
            else -> {
                backToMenuSafe(onBackToMenu, leavingScreen, player, onProgressSave, season, episode)
            }
        }
    }

    // Enqueues the next episode's cover in the shared image loader, so the auto-next card can show
    // it without waiting. It runs again whenever the next episode changes.
    LaunchedEffect(nextSeason, nextEpisodeNumber) {
        preloadImage(
            imageLoader,
            context,
            "https://media.example/static/covers/episodes/$nextSeason-$nextEpisodeNumber.jpg"
        )
    }

    // Remote TV commands are handled for as long as the current episode is on screen.
    LaunchedEffect(player, season, episode) {
        // Each new season or episode cancels this collection and starts a new one, with a
        // collector bound to that episode's numbers. Commands arrive on this effect's coroutine.
        RemoteControlRuntime.tvCommands.collect(
            PlayerRemoteCommandCollector(
                player, isPlaying, centerHintType, centerHintText, centerHintNonce, positionMs,
                controlsPanelVisible, selectedPanelRow, lastControlAction, onProgressSave, season, episode,
                onNextEpisode, ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading,
                durationMs, catalogVisible, descriptionVisible, descriptionScrollState, playerUiScope,
                catalogRow, selectedControl, descriptionActionNonce, catalogSeason, catalogEpisode,
                catalogActionNonce, episodes, loadError, selectedErrorAction, maxSeason, onEpisodePick,
                startPositionMs, countdown, errorCountdown, onBackToMenu, leavingScreen, onRandomToggle,
                randomMode, onAutoplayToggle, autoplay
            )
        )
    }

    // The listener is registered once, since the player is remembered. Disposal removes it and
    // then releases the player, so the player cannot be used after the screen leaves composition.
    DisposableEffect(player) {
        val listener = TvPlayerListener(
            player, isPlaying, loading, loadError, currentEpisodeReady, positionMs, durationMs,
            playbackFinished, errorCountdown, selectedErrorAction, controlsPanelVisible,
            centerHintType, centerHintText, centerHintNonce
        )

        // From here on, player callbacks write into the screen's states through TvPlayerListener.
        player.addListener(listener)

        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // Runs on the first composition and on every season or episode change. It resets the catalog
    // to the playing episode and bumps its nonce, which restarts the catalog hide timer. It also
    // clears leavingScreen so polling and saving resume.
    LaunchedEffect(season, episode) {
        catalogVisible.value = false
        catalogSeason.intValue = season
        catalogEpisode.intValue = episode
        catalogRow.intValue = 0
        catalogActionNonce.intValue = catalogActionNonce.intValue + 1
        leavingScreen.value = false

        // Resets the episode UI and starts the stream, seeking to startPositionMs when that is
        // past 5 s.
        loadCurrent(
            season, episode, player, startPositionMs, ended, countdown, playbackFinished, autoNextDismissed,
            currentEpisodeReady, positionMs, durationMs, controlsPanelVisible, catalogVisible,
            descriptionVisible, selectedControl, selectedPanelRow, loading, loadError, errorCountdown,
            selectedErrorAction, isPlaying
        )

        // The short wait gives the box time to be laid out before focus is requested. Any failure
        // of requestFocus is ignored and the screen stays usable.
        delay(150)

        try {
            playerFocusRequester.requestFocus()
        } catch (e: Throwable) {
        }
    }

    // Polls the player position and publishes the playback state to the remote runtime.
    LaunchedEffect(player, season, episode) {
        // Works every 250 ms. The checks on the player's state are a fallback to the listener for
        // clearing the spinner and marking the episode ready.
        while (isActive) {
            if (!leavingScreen.value) {
                try {
                    positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
                    val duration = player.duration
                    // The player reports a negative duration while it is unknown. Only real
                    // durations are kept, and the last known one stays in place.
                    if (duration > 0) {
                        durationMs.longValue = duration
                    }
                    if (player.playbackState == Player.STATE_READY || player.isPlaying) {
                        loading.value = false
                        currentEpisodeReady.value = true
                    }
                } catch (e: Throwable) {
                }
            }

            // This sits outside the leavingScreen check, so the runtime keeps receiving updates
            // while leaving. An unknown duration is sent as 0, and the last value is the
            // wall-clock time of the update.
            RemoteControlRuntime.updateTvPlayerState(
                RemotePlayerState(
                    true,
                    season,
                    episode,
                    player.currentPosition.coerceAtLeast(0L),
                    player.duration.takeIf { it > 0L } ?: 0L,
                    player.isPlaying,
                    loading.value,
                    loadError.value,
                    System.currentTimeMillis()
                )
            )

            delay(250)
        }
    }

    // Saves progress every 3 seconds, skipping the first 5 seconds and the last 10 seconds.
    LaunchedEffect(season, episode, player) {
        while (isActive) {
            // The wait comes first, so the first save happens no earlier than 3 s after the
            // episode starts.
            delay(3_000)

            if (!leavingScreen.value) {
                try {
                    val position = player.currentPosition.coerceAtLeast(0L)
                    val duration = player.duration.takeIf { it > 0L } ?: 0L

                    // Example: a duration of 1 320 000 ms saves positions from 5 001 to 1 309 999
                    // ms. With an unknown duration (0), any position past 5 s is saved.
                    if (position > 5_000L && (duration == 0L || position < duration - 10_000L)) {
                        onProgressSave(season, episode, position, duration)
                    }
                } catch (e: Throwable) {
                }
            }
        }
    }

    // Keyed on the nonce, so each new hint cancels the pending hide and starts a fresh 700 ms. The
    // hint disappears 700 ms after the last one shown.
    LaunchedEffect(centerHintNonce.intValue) {
        if (centerHintText.value != null) {
            delay(700)
            centerHintText.value = null
            centerHintType.value = null
        }
    }

    // Hides the panel 5 s after it opens or after the last touchControls. It does not run while
    // the auto-next card or the catalog is up. Any change of the keys restarts the wait.
    LaunchedEffect(controlsPanelVisible.value, lastControlAction.intValue, ended.value, catalogVisible.value) {
        if (controlsPanelVisible.value && !ended.value && !catalogVisible.value) {
            delay(5_000)
            if (!catalogVisible.value) {
                controlsPanelVisible.value = false
            }
        }
    }

    // Hides the catalog 10 s after its last navigation, since every handler bumps
    // catalogActionNonce. It also clears the panel flag, so nothing is left open behind it.
    LaunchedEffect(catalogVisible.value, catalogActionNonce.intValue) {
        if (catalogVisible.value) {
            delay(10_000)
            catalogVisible.value = false
            controlsPanelVisible.value = false
        }
    }

    // The description closes 30 s after opening or after the last touchDescription.
    LaunchedEffect(descriptionVisible.value, descriptionActionNonce.intValue) {
        if (descriptionVisible.value) {
            delay(30_000)
            descriptionVisible.value = false
        }
    }

    // Auto-next countdown: when it runs out the next episode starts.
    LaunchedEffect(ended.value) {
        if (ended.value) {
            // Example: from 15, the loop takes 15 one-second steps to reach 0 and then moves on.
            // If Back or Select clears ended midway, the loop stops and the check below skips the
            // switch.
            while (countdown.intValue > 0 && ended.value) {
                delay(1_000)
                if (ended.value) {
                    countdown.intValue = countdown.intValue - 1
                }
            }

            if (ended.value) {
                skipCredits(
                    player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed,
                    playbackFinished, currentEpisodeReady, loading, positionMs, durationMs,
                    controlsPanelVisible, catalogVisible, descriptionVisible
                )
            }
        }
    }

    // After a load error the next episode starts when the countdown runs out.
    LaunchedEffect(loadError.value) {
        if (loadError.value) {
            // Resets to 5 each time an error starts. Example: 5, 4, 3, 2, 1, 0 over five seconds,
            // then the switch to the next episode.
            errorCountdown.intValue = 5

            while (errorCountdown.intValue > 0 && loadError.value) {
                delay(1_000)
                errorCountdown.intValue = errorCountdown.intValue - 1
            }

            // A retry through loadCurrent clears loadError, which cancels this effect, so only an
            // error still standing after 5 s moves on.
            if (loadError.value) {
                // Cleared before the switch so the error card does not stay over the next episode.
                // This change also restarts this effect with false, which then does nothing.
                loadError.value = false
                skipCredits(
                    player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed,
                    playbackFinished, currentEpisodeReady, loading, positionMs, durationMs,
                    controlsPanelVisible, catalogVisible, descriptionVisible
                )
            }
        }
    }

    // Shows for positions from 1 000 to 29 000 ms, both ends included, and only when no other
    // overlay or state covers the screen.
    val skipIntroVisible = !loading.value && !loadError.value && !ended.value && !controlsPanelVisible.value &&
        !catalogVisible.value && !descriptionVisible.value && positionMs.longValue in 1_000L..29_000L
    // Example: with a duration of 1 320 000 ms, credits start at 1 280 000 ms. Episodes of 60 000
    // ms or less never reach the credits. currentEpisodeReady stops a reload from counting until
    // the player is ready again.
    val creditsReached = currentEpisodeReady.value && !loading.value && !loadError.value &&
        durationMs.longValue > 60_000L && positionMs.longValue >= durationMs.longValue - 40_000L

    // Needs autoplay off. With autoplay on, the same creditsReached raises the auto-next card
    // through the effect below instead.
    val skipCreditsVisible = creditsReached && !playbackFinished.value && !autoplay && !ended.value &&
        !controlsPanelVisible.value && !catalogVisible.value && !descriptionVisible.value

    // Turning autoplay off while the card shows closes the card. With autoplay on, reaching the
    // credits or the end raises the card once, with a fresh 15 s countdown and every other overlay
    // hidden, unless Back or an episode switch has set autoNextDismissed.
    LaunchedEffect(autoplay, creditsReached, playbackFinished.value, autoNextDismissed.value, ended.value) {
        when {
            !autoplay && ended.value -> {
                ended.value = false
            }
            autoplay && (creditsReached || playbackFinished.value) && !autoNextDismissed.value && !ended.value -> {
                countdown.intValue = 15
                ended.value = true
                controlsPanelVisible.value = false
                catalogVisible.value = false
                descriptionVisible.value = false
            }
        }
    }

    // The box holds focus so D-pad keys reach onKeyEvent. A new PlayerKeyHandler is built on each
    // recomposition, so the skipIntroVisible and skipCreditsVisible it holds match the current
    // frame.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(playerFocusRequester)
            .focusable()
            .onKeyEvent(
                PlayerKeyHandler(
                    skipIntroVisible, skipCreditsVisible, playerUiScope, descriptionScrollState, episodes,
                    maxSeason, player, onProgressSave, season, episode, onEpisodePick, ended, autoNextDismissed,
                    onNextEpisode, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs,
                    controlsPanelVisible, catalogVisible, descriptionVisible, loadError, selectedErrorAction,
                    startPositionMs, countdown, selectedControl, selectedPanelRow, errorCountdown, isPlaying,
                    onBackToMenu, leavingScreen, descriptionActionNonce, catalogActionNonce, catalogRow,
                    catalogSeason, catalogEpisode, lastControlAction, centerHintType, centerHintText,
                    centerHintNonce, onRandomToggle, randomMode, onAutoplayToggle, autoplay
                )
            )
    ) {
        // PlayerView draws the video with its built-in controller turned off, since every control
        // is drawn in Compose over it. keepScreenOn stops the display from sleeping while this
        // view is attached.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    this.player = player
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    keepScreenOn = true
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                if (it.player !== player) {
                    // Reattaches the remembered player if the view ever holds a different one.
                    it.player = player
                }
            }
        )

        AnimatedVisibility(
            visible = skipIntroVisible,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 46.dp, end = 52.dp),
            enter = fadeIn() + slideInHorizontally { it },
            exit = fadeOut() + slideOutHorizontally { it }
        ) {
            // Seeks to the end of the intro window, which makes skipIntroVisible false once
            // playback moves past 29 000 ms.
            SkipOverlayButton(
                Icons.Default.FastForward,
                "Пропустить заставку",
                { skipIntro(player) }
            )
        }

        // Gets the same player, states and callbacks as skipCredits, and is rebuilt on each
        // composition.
        val skipCreditsContent = SkipNextOverlayContent(
            player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed, playbackFinished,
            currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible,
            descriptionVisible
        )
        AnimatedVisibility(
            visible = skipCreditsVisible,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 46.dp, end = 52.dp),
            enter = fadeIn() + slideInHorizontally { it },
            exit = fadeOut() + slideOutHorizontally { it }
        ) {
            // The lambda gets the AnimatedVisibility scope directly.
            with(skipCreditsContent) { Content() }
        }

        // The spinner gives way to the error card whenever loadError is set.
        AnimatedVisibility(
            visible = loading.value && !loadError.value,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(64.dp),
                color = Color(0xFF87D1F3),
                strokeWidth = 5.dp
            )
        }

        AnimatedVisibility(
            visible = loadError.value,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn() + scaleIn(),
            exit = fadeOut() + scaleOut()
        ) {
            Column(
                modifier = Modifier
                    .background(Color(0xEE111827), RoundedCornerShape(30.dp))
                    .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(30.dp))
                    .padding(34.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(58.dp),
                    tint = Color(0xFF59B8E8)
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "Серия не загрузилась",
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                // Shows the seconds left from the error effect, which counts down from 5.
                Text(
                    "Следующая серия через ${errorCountdown.intValue} сек.",
                    color = Color(0xFFB8C0D0),
                    fontSize = 18.sp
                )
                Spacer(Modifier.height(26.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The order left to right matches selectedErrorAction 0, 1 and 2 as handled in
                    // remoteSelect.
                    ErrorActionPill(Icons.Default.Refresh, "Повторить", selectedErrorAction.intValue == 0)
                    ErrorActionPill(Icons.Default.SkipNext, "Следующая", selectedErrorAction.intValue == 1)
                    ErrorActionPill(Icons.Default.Menu, "В меню", selectedErrorAction.intValue == 2)
                }
            }
        }

        // Receives the description scroll state that the up and down handlers move in steps of
        // 220.
        val descriptionContent = DescriptionPanelContent(
            episodeTitle, season, episode, episodeDescription, descriptionScrollState
        )
        AnimatedVisibility(
            visible = descriptionVisible.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            with(descriptionContent) { Content() }
        }

        // Darkens the video behind the controls panel, using the same visibility as the panel.
        AnimatedVisibility(
            visible = controlsPanelVisible.value,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color(0x99000000), Color(0x22000000), Color(0xCC000000))))
            )
        }

        AnimatedVisibility(
            visible = controlsPanelVisible.value,
            modifier = Modifier.align(Alignment.TopStart),
            enter = fadeIn() + slideInVertically { -40 },
            exit = fadeOut() + slideOutVertically { -40 }
        ) {
            Column(
                modifier = Modifier
                    .padding(36.dp)
                    .background(Color(0xCC101827), RoundedCornerShape(24.dp))
                    .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(24.dp))
                    .padding(24.dp)
            ) {
                Text(episodeTitle, color = Color.White, fontSize = 32.sp)
                Spacer(Modifier.height(6.dp))
                // The season and episode label under the title comes from episodeLabel.
                Text(episodeLabel(season, episode), color = Color(0xFF87D1F3), fontSize = 20.sp)
            }
        }

        AnimatedVisibility(
            visible = centerHintText.value != null,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn() + scaleIn(),
            exit = fadeOut() + scaleOut()
        ) {
            Box(
                modifier = Modifier
                    .size(150.dp)
                    .background(Color(0xAA000000), RoundedCornerShape(80.dp)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Each hint type maps to an icon. A null type shows the text alone.
                    val icon = when (centerHintType.value) {
                        null -> null
                        HintType.RANDOM_ON, HintType.RANDOM_OFF -> Icons.Default.Casino
                        HintType.AUTO_ON, HintType.AUTO_OFF -> Icons.Default.Autorenew
                        HintType.PLAY -> Icons.Default.PlayArrow
                        HintType.PAUSE -> Icons.Default.Pause
                        HintType.SEEK_FORWARD -> Icons.Default.Forward10
                        HintType.SEEK_BACK -> Icons.Default.Replay10
                        HintType.ERROR -> Icons.Default.Warning
                    }
                    if (icon != null) {
                        Icon(
                            icon,
                            contentDescription = null,
                            modifier = Modifier.size(52.dp),
                            tint = Color.White
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    Text(
                        centerHintText.value ?: "",
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2
                    )
                }
            }
        }

        AnimatedVisibility(
            visible = controlsPanelVisible.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn() + slideInVertically { 90 },
            exit = fadeOut() + slideOutVertically { 90 }
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 52.dp, vertical = 34.dp)
            ) {
                // Highlighted while row 0 is focused; left and right then seek instead of moving
                // between pills.
                ProgressBar(positionMs.longValue, durationMs.longValue, selectedPanelRow.intValue == 0)
                Spacer(Modifier.height(18.dp))
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .background(Color(0xDD101827), RoundedCornerShape(30.dp))
                        .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(30.dp))
                        .padding(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The order of the pills gives selectedControl its meaning: 0..6 here match
                    // the branches of clickSelectedControl.
                    ControlPill(Icons.Default.Replay10, "−10", selectedControl.intValue == 0)
                    ControlPill(
                        if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        "Пауза",
                        selectedControl.intValue == 1
                    )
                    ControlPill(Icons.Default.Forward10, "+10", selectedControl.intValue == 2)
                    ControlPill(Icons.Default.SkipNext, "Далее", selectedControl.intValue == 3)
                    // The extra flag marks random mode and autoplay as on.
                    ControlPill(Icons.Default.Shuffle, "Рандом", selectedControl.intValue == 4, randomMode)
                    ControlPill(Icons.Default.Autorenew, "Авто", selectedControl.intValue == 5, autoplay)
                    ControlPill(Icons.Default.Menu, "Меню", selectedControl.intValue == 6)
                }
            }
        }

        // The hint for opening the description shows only while the panel is up alone, since Up
        // opens the description only from the panel's progress-bar row.
        AnimatedVisibility(
            visible = controlsPanelVisible.value && !descriptionVisible.value && !catalogVisible.value && !ended.value,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn() + slideInVertically { -40 },
            exit = fadeOut() + slideOutVertically { -40 }
        ) {
            Text(
                "↑ — описание серии",
                modifier = Modifier
                    .padding(top = 14.dp)
                    .background(Color(0xAA000000), RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                color = Color(0xFFB8C0D0),
                fontSize = 15.sp
            )
        }

        AnimatedVisibility(
            visible = controlsPanelVisible.value && !catalogVisible.value && !ended.value,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 4.dp),
            enter = fadeIn() + slideInVertically { 40 },
            exit = fadeOut() + slideOutVertically { 40 }
        ) {
            Text(
                "←/→ — выбор · OK — нажать · ↓ — каталог · Back — скрыть",
                color = Color(0xFF9CA3AF),
                fontSize = 14.sp
            )
        }

        // The catalog shows catalogSeason and catalogEpisode, the browsed selection, with row 0
        // for seasons and row 1 for episodes.
        AnimatedVisibility(
            visible = catalogVisible.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn() + slideInVertically { 180 },
            exit = fadeOut() + slideOutVertically { 180 }
        ) {
            PlayerCatalogPanel(
                imageLoader,
                catalogSeason.intValue,
                catalogEpisode.intValue,
                catalogRow.intValue,
                maxSeason,
                episodes,
                getEpisodeProgress,
                epTitle
            )
        }

        // The auto-next card shows the countdown out of 15. Pressing it clears ended before
        // switching, which also makes the countdown loop stop.
        if (ended.value) {
            NextEpisodeCompactCard(
                imageLoader,
                nextSeason,
                nextEpisodeNumber,
                nextEpisodeTitle,
                countdown.intValue,
                15,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 42.dp, bottom = 38.dp)
                    .width(410.dp)
                    .height(205.dp),
                {
                    ended.value = false
                    skipCredits(
                        player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed,
                        playbackFinished, currentEpisodeReady, loading, positionMs, durationMs,
                        controlsPanelVisible, catalogVisible, descriptionVisible
                    )
                }
            )
        }
    }
}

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

private fun getCenterHintText(centerHintText: MutableState<String?>): String? {
    return centerHintText.value
}

private fun setCenterHintText(centerHintText: MutableState<String?>, value: String) {
    centerHintText.value = value
}

private fun getCenterHintType(centerHintType: MutableState<HintType?>): HintType? {
    return centerHintType.value
}

private fun setCenterHintType(centerHintType: MutableState<HintType?>, value: HintType) {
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
 * Bumps the nonce only to restart the description's 30 s hide timer.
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
 * Bumps the nonce only to restart the catalog's 10 s hide timer.
 */
private fun touchCatalog(catalogActionNonce: MutableIntState) {
    setCatalogActionNonce(catalogActionNonce, getCatalogActionNonce(catalogActionNonce) + 1)
}

/**
 * Enqueues the request and returns without waiting. The result is not read here; only the loader's
 * own caching benefits.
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

private fun backToMenuSafe(onBackToMenu: () -> Unit, leavingScreen: MutableState<Boolean>, player: ExoPlayer, onProgressSave: (Int, Int, Long, Long) -> Unit, season: Int, episode: Int) {
    // Once leaving has started, further Back or menu presses do nothing, so onBackToMenu runs once
    // until a new episode load clears the flag.
    if (getLeavingScreen(leavingScreen)) return
    setLeavingScreen(leavingScreen, true)
    // Any player failure here is swallowed, so the menu callback below still runs.
    runCatching {
        val position = player.currentPosition.coerceAtLeast(0L)
        // Progress is only saved once more than five seconds have been watched.
        if (position > 5000L) {
            onProgressSave(season, episode, position, player.duration.takeIf { it > 0L } ?: 0L)
        }
        // Stops and clears the player so sound ends before the screen navigates away.
        player.playWhenReady = false
        player.pause()
        player.stop()
        player.clearMediaItems()
    }
    onBackToMenu()
}

/**
 * Bumping the nonce restarts the 700 ms hide effect, even when the same hint is shown twice.
 */
private fun showHint(centerHintType: MutableState<HintType?>, centerHintText: MutableState<String?>, centerHintNonce: MutableIntState, type: HintType, text: String) {
    setCenterHintType(centerHintType, type)
    setCenterHintText(centerHintText, text)
    setCenterHintNonce(centerHintNonce, getCenterHintNonce(centerHintNonce) + 1)
}

/**
 * Bumps the counter only to restart the 5 s panel hide timer.
 */
private fun touchControls(lastControlAction: MutableIntState) {
    setLastControlAction(lastControlAction, getLastControlAction(lastControlAction) + 1)
}

private fun togglePlay(player: ExoPlayer, isPlaying: MutableState<Boolean>, centerHintType: MutableState<HintType?>, centerHintText: MutableState<String?>, centerHintNonce: MutableIntState) {
    // Decides from the player, not from the state. player.isPlaying is false while buffering, so a
    // press during buffering calls play() and shows the play hint. The state is set at once for
    // the pill icon, and the listener later overwrites it with the player's own value.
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

private fun seekBy(player: ExoPlayer, centerHintType: MutableState<HintType?>, centerHintText: MutableState<String?>, centerHintNonce: MutableIntState, ms: Long) {
    // An unknown duration leaves the upper bound open.
    val newPos = (player.currentPosition + ms).coerceIn(0L, player.duration.takeIf { it > 0L } ?: Long.MAX_VALUE)
    // Example: at 4 000 ms, -10 000 clamps to 0. At 1 315 000 ms of 1 320 000, +10 000 clamps to 1
    // 320 000.
    player.seekTo(newPos)
    // The hint is chosen by the sign of ms and always names 10 s, which matches the callers here
    // since they pass SKIP_MS.
    if (ms > 0L) {
        showHint(centerHintType, centerHintText, centerHintNonce, HintType.SEEK_FORWARD, "+10 сек")
    } else {
        showHint(centerHintType, centerHintText, centerHintNonce, HintType.SEEK_BACK, "-10 сек")
    }
}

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
    // Resets the screen before another episode is requested. Setting autoNextDismissed keeps the
    // auto-next card from returning until loadCurrent clears the flag for the new episode. The
    // duration placeholder 1 keeps creditsReached false.
    setEnded(ended, false)
    setAutoNextDismissed(autoNextDismissed, true)
    setPlaybackFinished(playbackFinished, false)
    setCurrentEpisodeReady(currentEpisodeReady, false)
    setLoading(loading, true)
    setPositionMs(positionMs, 0L)
    setDurationMs(durationMs, 1L)
    setControlsPanelVisible(controlsPanelVisible, false)
    setCatalogVisible(catalogVisible, false)
    setDescriptionVisible(descriptionVisible, false)
    // Stops and clears the player inside runCatching, so a player failure cannot stop the caller
    // from going on to its callback.
    runCatching {
        player.playWhenReady = false
        player.pause()
        player.stop()
        player.clearMediaItems()
    }
}

private fun skipIntro(player: ExoPlayer) {
    // 29 000 ms is the upper end of the window in skipIntroVisible.
    player.seekTo(29_000L)
}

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
    // Down works on the topmost overlay. It scrolls the description by 220 pixels and caps at the
    // scroll maximum, or moves the catalog from the season row to the episode row and stays there.
    if (getDescriptionVisible(descriptionVisible)) {
        playerUiScope.launch {
            descriptionScrollState.animateScrollTo(
                (descriptionScrollState.value + 220)
                    .coerceAtMost(descriptionScrollState.maxValue)
            )
        }
        return
    }
    if (getCatalogVisible(catalogVisible)) {
        if (getCatalogRow(catalogRow) == 0) setCatalogRow(catalogRow, 1)
        return
    }
    if (getControlsPanelVisible(controlsPanelVisible)) {
        // From the progress bar it moves to the pill row. From the pill row it closes the panel
        // and opens the catalog at the playing season and episode.
        if (getSelectedPanelRow(selectedPanelRow) == 0) {
            setSelectedPanelRow(selectedPanelRow, 1)
        } else {
            setControlsPanelVisible(controlsPanelVisible, false)
            setCatalogVisible(catalogVisible, true)
            setCatalogRow(catalogRow, 0)
            setCatalogSeason(catalogSeason, season)
            setCatalogEpisode(catalogEpisode, episode)
            touchCatalog(catalogActionNonce)
        }
    } else {
        // With nothing open, Down opens the panel with play/pause focused and starts its hide
        // timer.
        setControlsPanelVisible(controlsPanelVisible, true)
        setSelectedPanelRow(selectedPanelRow, 1)
        setSelectedControl(selectedControl, 1)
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
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String?>,
    centerHintNonce: MutableIntState,
    selectedControl: MutableIntState,
    lastControlAction: MutableIntState
) {
    // On the error card, left moves focus toward retry and stops at 0.
    if (getLoadError(loadError)) {
        setSelectedErrorAction(selectedErrorAction, (getSelectedErrorAction(selectedErrorAction) - 1).coerceAtLeast(0))
        return
    }
    if (getCatalogVisible(catalogVisible)) {
        if (getCatalogRow(catalogRow) == 0) {
            // On the season row, the season steps down to no lower than 1, and the episode is
            // clamped to that season's count (1 when the map has no entry). Example: season 3
            // episode 20, with 13 episodes in season 2, becomes season 2 episode 13.
            setCatalogSeason(catalogSeason, (getCatalogSeason(catalogSeason) - 1).coerceAtLeast(1))
            setCatalogEpisode(catalogEpisode, getCatalogEpisode(catalogEpisode).coerceAtMost(episodes[getCatalogSeason(catalogSeason)] ?: 1))
        } else {
            // On the episode row, the episode steps down to no lower than 1.
            setCatalogEpisode(catalogEpisode, (getCatalogEpisode(catalogEpisode) - 1).coerceAtLeast(1))
        }
        touchCatalog(catalogActionNonce)
        return
    }
    if (getControlsPanelVisible(controlsPanelVisible)) {
        // In the panel, left seeks back on the progress bar or moves pill focus left to no lower
        // than 0. Without any overlay it seeks back 10 s.
        if (getSelectedPanelRow(selectedPanelRow) == 0) {
            seekBy(player, centerHintType, centerHintText, centerHintNonce, -SKIP_MS)
        } else {
            setSelectedControl(selectedControl, (getSelectedControl(selectedControl) - 1).coerceAtLeast(0))
        }
        touchControls(lastControlAction)
    } else {
        seekBy(player, centerHintType, centerHintText, centerHintNonce, -SKIP_MS)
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
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String?>,
    centerHintNonce: MutableIntState,
    selectedControl: MutableIntState,
    lastControlAction: MutableIntState
) {
    // On the error card, right moves focus toward menu and stops at 2.
    if (getLoadError(loadError)) {
        setSelectedErrorAction(selectedErrorAction, (getSelectedErrorAction(selectedErrorAction) + 1).coerceAtMost(2))
        return
    }
    if (getCatalogVisible(catalogVisible)) {
        if (getCatalogRow(catalogRow) == 0) {
            // The season steps up to no more than maxSeason, and the episode is clamped to the new
            // season's count, as with left.
            setCatalogSeason(catalogSeason, (getCatalogSeason(catalogSeason) + 1).coerceAtMost(maxSeason))
            setCatalogEpisode(catalogEpisode, getCatalogEpisode(catalogEpisode).coerceAtMost(episodes[getCatalogSeason(catalogSeason)] ?: 1))
        } else {
            // The episode steps up to the browsed season's count. Example: with 13 episodes, 13
            // stays 13.
            setCatalogEpisode(catalogEpisode, (getCatalogEpisode(catalogEpisode) + 1).coerceAtMost(episodes[getCatalogSeason(catalogSeason)] ?: 1))
        }
        touchCatalog(catalogActionNonce)
        return
    }
    if (getControlsPanelVisible(controlsPanelVisible)) {
        // On the progress bar, right seeks forward. On the pill row, focus moves right to no more
        // than 6, the menu pill.
        if (getSelectedPanelRow(selectedPanelRow) == 0) seekBy(player, centerHintType, centerHintText, centerHintNonce, SKIP_MS)
        else setSelectedControl(selectedControl, (getSelectedControl(selectedControl) + 1).coerceAtMost(6))
        touchControls(lastControlAction)
    } else {
        seekBy(player, centerHintType, centerHintText, centerHintNonce, SKIP_MS)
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
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String?>,
    centerHintNonce: MutableIntState,
    onRandomToggle: () -> Unit,
    randomMode: Boolean,
    onAutoplayToggle: () -> Unit,
    autoplay: Boolean
) {
        // Select acts on the first match in this order: auto-next card, error card, description,
        // catalog, controls panel. With none of them open, it toggles play.
        if (getEnded(ended)) {
            setEnded(ended, false); skipCredits(player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible)
        } else if (getLoadError(loadError)) when (getSelectedErrorAction(selectedErrorAction)) {
            // Retry reloads the same episode through loadCurrent, which clears the error and so
            // cancels the error countdown.
            0 -> loadCurrent(season, episode, player, startPositionMs, ended, countdown, playbackFinished, autoNextDismissed, currentEpisodeReady, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible, selectedControl, selectedPanelRow, loading, loadError, errorCountdown, selectedErrorAction, isPlaying)
            1 -> skipCredits(player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible)
            2 -> backToMenuSafe(onBackToMenu, leavingScreen, player, onProgressSave, season, episode)
        } else if (getDescriptionVisible(descriptionVisible)) setDescriptionVisible(descriptionVisible, false)
        else if (getCatalogVisible(catalogVisible)) {
            // Reads the browsed selection, then saves progress of the playing episode past 5 s,
            // resets the screen and asks for the chosen one.
            val selectedSeason = getCatalogSeason(catalogSeason)
            val selectedEpisode = getCatalogEpisode(catalogEpisode)
            val pos = player.currentPosition.coerceAtLeast(0L)
            val dur = player.duration.takeIf { it > 0L } ?: 0L
            if (pos > 5_000L) onProgressSave(season, episode, pos, dur)
            prepareEpisodeSwitch(ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible, player)
            onEpisodePick(selectedSeason, selectedEpisode)
        } else if (getControlsPanelVisible(controlsPanelVisible)) {
            // On the progress bar, OK toggles play. On the pill row it runs the focused pill.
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
    // Closes the topmost overlay in the same order as the BackHandler, and leaves for the menu
    // only when nothing is open.
    if (getEnded(ended)) {
        setEnded(ended, false)
        // Sets autoNextDismissed too, so the autoplay effect does not raise the card again at
        // once.
        setAutoNextDismissed(autoNextDismissed, true)
    } else if (getDescriptionVisible(descriptionVisible)) {
        setDescriptionVisible(descriptionVisible, false)
    } else if (getCatalogVisible(catalogVisible)) {
        setCatalogVisible(catalogVisible, false)
    } else if (getControlsPanelVisible(controlsPanelVisible)) {
        setControlsPanelVisible(controlsPanelVisible, false)
    } else {
        backToMenuSafe(onBackToMenu, leavingScreen, player, onProgressSave, season, episode)
    }
}

/**
 * The seek step for left, right and the ±10 pills, matching their icons and hint text.
 */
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
  // Every flag is reset before the new source is set, so no overlay, countdown or error state of
  // the last episode carries over. The countdowns start again at 15 and 5, and focus returns to
  // play/pause.
  setEnded(ended, false)
  setCountdown(countdown, 15)
  setPlaybackFinished(playbackFinished, false)
  setAutoNextDismissed(autoNextDismissed, false)
  setCurrentEpisodeReady(currentEpisodeReady, false)
  setPositionMs(positionMs, 0L)
  setDurationMs(durationMs, 1L)
  setControlsPanelVisible(controlsPanelVisible, false)
  setCatalogVisible(catalogVisible, false)
  setDescriptionVisible(descriptionVisible, false)
  setSelectedControl(selectedControl, 1)
  setSelectedPanelRow(selectedPanelRow, 1)
  setLoading(loading, true)
  setLoadError(loadError, false)
  setErrorCountdown(errorCountdown, 5)
  setSelectedErrorAction(selectedErrorAction, 0)

  // The HTTP source follows redirects that switch between http and https, and sends a fixed user
  // agent.
  val dataSourceFactory =
    DefaultHttpDataSource.Factory()
      .setAllowCrossProtocolRedirects(true)
      .setUserAgent("Mozilla/5.0 (Android TV; ExoPlayer)")

  // The MIME type is set explicitly, so the HLS source is used no matter how the URI looks.
  val mediaItem =
    MediaItem.Builder()
      .setUri("https://stream.example/tv/hls?s=$season&e=$episode")
      .setMimeType(MimeTypes.APPLICATION_M3U8)
      .build()

  val mediaSource =
    HlsMediaSource.Factory(dataSourceFactory)
      .createMediaSource(mediaItem)

  // Setting a new source replaces whatever the player held, so the same player serves every
  // episode.
  player.setMediaSource(mediaSource)
  player.prepare()

  // Resume uses the same 5 s threshold as saving, so a position at or under 5 s starts from the
  // beginning.
  if (startPositionMs > 5_000L) {
    player.seekTo(startPositionMs)
  }

  // The state is set to playing ahead of time. The listener corrects it once the player reports.
  player.playWhenReady = true
  setIsPlaying(isPlaying, true)
}

private fun randomModeToggle(
  onRandomToggle: () -> Unit,
  randomMode: Boolean,
  centerHintType: MutableState<HintType?>,
  centerHintText: MutableState<String?>,
  centerHintNonce: MutableIntState,
) {
  // The hint is chosen from randomMode as it was before the toggle: false before means it is now
  // on.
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
  centerHintType: MutableState<HintType?>,
  centerHintText: MutableState<String?>,
  centerHintNonce: MutableIntState,
) {
  // The hint is chosen from autoplay as it was before the toggle, the same way as for random mode.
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
  centerHintType: MutableState<HintType?>,
  centerHintText: MutableState<String?>,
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
  // The branches follow the pill order drawn in the panel, 0 to 6. Any other value does nothing.
  when (getSelectedControl(selectedControl)) {
    0 -> seekBy(player, centerHintType, centerHintText, centerHintNonce, -SKIP_MS)
    1 -> togglePlay(player, isPlaying, centerHintType, centerHintText, centerHintNonce)
    2 -> seekBy(player, centerHintType, centerHintText, centerHintNonce, SKIP_MS)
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

internal fun skipCredits(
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
  // The only place in this file that calls onNextEpisode. It serves the credits button, the Next
  // pill, the auto-next card and countdown, and the error timeout and button. Order matters: save
  // while the player still holds the old position, then reset and stop, then ask for the next
  // episode.
  val pos = player.currentPosition.coerceAtLeast(0L)
  // An unknown duration is saved as 0.
  val dur = player.duration.takeIf { it > 0L } ?: 0L
  // Progress is saved only past 5 s, the same threshold used for resuming.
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
  // Up works on the topmost overlay. In the description it scrolls back by 220 pixels and closes
  // once already at the top.
  when {
    getDescriptionVisible(descriptionVisible) -> {
      if (descriptionScrollState.canScrollBackward) {
        playerUiScope.launch {
          descriptionScrollState.animateScrollTo((descriptionScrollState.value - 220).coerceAtLeast(0))
        }
      } else {
        setDescriptionVisible(descriptionVisible, false)
      }
    }
    getCatalogVisible(catalogVisible) -> {
      // From the catalog's episode row it moves to the season row. From the season row it closes
      // the catalog and reopens the panel with play/pause focused.
      if (getCatalogRow(catalogRow) == 1) {
        setCatalogRow(catalogRow, 0)
      } else {
        setCatalogVisible(catalogVisible, false)
        setControlsPanelVisible(controlsPanelVisible, true)
        setSelectedPanelRow(selectedPanelRow, 1)
        setSelectedControl(selectedControl, 1)
        touchControls(lastControlAction)
      }
    }
    getControlsPanelVisible(controlsPanelVisible) -> {
      // From the pill row, Up moves to the progress bar. From the progress bar it opens the
      // description scrolled to the top and hides the panel and catalog.
      if (getSelectedPanelRow(selectedPanelRow) == 1) {
        setSelectedPanelRow(selectedPanelRow, 0)
      } else {
        playerUiScope.launch { descriptionScrollState.scrollTo(0) }
        setDescriptionVisible(descriptionVisible, true)
        setControlsPanelVisible(controlsPanelVisible, false)
        setCatalogVisible(catalogVisible, false)
        touchDescription(descriptionActionNonce)
      }
    }
    else -> {
      // With nothing open, Up opens the panel with play/pause focused, the same as Down.
      setControlsPanelVisible(controlsPanelVisible, true)
      setSelectedPanelRow(selectedPanelRow, 1)
      setSelectedControl(selectedControl, 1)
      touchControls(lastControlAction)
    }
  }
}

/**
 * Mirrors the TV player into the screen's states, as PlayerStateListener does for the phone; a
 * failed load raises the error overlay with a fresh 5 s countdown on its first action.
 */
private class TvPlayerListener(
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<Boolean>,
    private val currentEpisodeReady: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val playbackFinished: MutableState<Boolean>,
    private val errorCountdown: MutableIntState,
    private val selectedErrorAction: MutableIntState,
    private val controlsPanelVisible: MutableState<Boolean>,
    private val centerHintType: MutableState<HintType?>,
    private val centerHintText: MutableState<String?>,
    private val centerHintNonce: MutableIntState
) : Player.Listener {
    /**
     * Reads isPlaying from the player on each state change. Buffering brings back the spinner.
     * Ready marks the episode ready and stores the duration, or 1 while it is unknown. Ended sets
     * playbackFinished, which the autoplay effect uses to raise the auto-next card.
     */
    override fun onPlaybackStateChanged(state: Int) {
        setIsPlaying(isPlaying, player.isPlaying)
        when (state) {
            Player.STATE_BUFFERING -> setLoading(loading, true)
            Player.STATE_READY -> {
                markReady()
                setDurationMs(durationMs, player.duration.takeIf { it > 0L } ?: 1L)
            }
            Player.STATE_ENDED -> {
                setLoading(loading, false)
                setPlaybackFinished(playbackFinished, true)
            }
        }
    }

    /**
     * Starting to play also counts as ready, in case the ready state was missed.
     */
    override fun onIsPlayingChanged(value: Boolean) {
        setIsPlaying(isPlaying, value)
        if (value) markReady()
    }

    /**
     * The first rendered frame also marks the episode ready.
     */
    override fun onRenderedFirstFrame() = markReady()

    override fun onPlayerError(error: PlaybackException) {
        // The countdown and the focused button are reset before loadError is set, so the card and
        // its countdown effect start from 5 and the retry button.
        setLoading(loading, false)
        setErrorCountdown(errorCountdown, 5)
        setSelectedErrorAction(selectedErrorAction, 0)
        // The error card takes the D-pad, so the controls panel goes away.
        setControlsPanelVisible(controlsPanelVisible, false)
        setLoadError(loadError, true)
        showHint(centerHintType, centerHintText, centerHintNonce, HintType.ERROR, "Ошибка загрузки")
    }

    /**
     * Clears both the spinner and the error flag. Any later ready, playing or first-frame event
     * hides the error card and stops its countdown. The position is copied at once, and the
     * duration only when known.
     */
    private fun markReady() {
        setLoading(loading, false)
        setLoadError(loadError, false)
        setCurrentEpisodeReady(currentEpisodeReady, true)
        setPositionMs(positionMs, player.currentPosition.coerceAtLeast(0L))
        player.duration.takeIf { it > 0L }?.let { setDurationMs(durationMs, it) }
    }
}

/**
 * Phone commands for the player: the D-pad commands go to the same handlers as the TV remote's
 * keys; OpenEpisode is the app's (RemoteCommandCollector).
 */
private class PlayerRemoteCommandCollector(
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val centerHintType: MutableState<HintType?>,
    private val centerHintText: MutableState<String?>,
    private val centerHintNonce: MutableIntState,
    private val positionMs: MutableLongState,
    private val controlsPanelVisible: MutableState<Boolean>,
    private val selectedPanelRow: MutableIntState,
    private val lastControlAction: MutableIntState,
    private val onProgressSave: (Int, Int, Long, Long) -> Unit,
    private val season: Int,
    private val episode: Int,
    private val onNextEpisode: () -> Unit,
    private val ended: MutableState<Boolean>,
    private val autoNextDismissed: MutableState<Boolean>,
    private val playbackFinished: MutableState<Boolean>,
    private val currentEpisodeReady: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val catalogVisible: MutableState<Boolean>,
    private val descriptionVisible: MutableState<Boolean>,
    private val descriptionScrollState: ScrollState,
    private val playerUiScope: CoroutineScope,
    private val catalogRow: MutableIntState,
    private val selectedControl: MutableIntState,
    private val descriptionActionNonce: MutableIntState,
    private val catalogSeason: MutableIntState,
    private val catalogEpisode: MutableIntState,
    private val catalogActionNonce: MutableIntState,
    private val episodes: Map<Int, Int>,
    private val loadError: MutableState<Boolean>,
    private val selectedErrorAction: MutableIntState,
    private val maxSeason: Int,
    private val onEpisodePick: (Int, Int) -> Unit,
    private val startPositionMs: Long,
    private val countdown: MutableIntState,
    private val errorCountdown: MutableIntState,
    private val onBackToMenu: () -> Unit,
    private val leavingScreen: MutableState<Boolean>,
    private val onRandomToggle: () -> Unit,
    private val randomMode: Boolean,
    private val onAutoplayToggle: () -> Unit,
    private val autoplay: Boolean
) : FlowCollector<RemoteCommand> {
    // Handles each command at once on the collecting coroutine. PlayerKeyHandler calls handle
    // directly, so keys and phone commands share one dispatch.
    override suspend fun emit(value: RemoteCommand) = handle(value)

    // Each D-pad command goes to its shared handler. OpenEpisode is ignored on this screen.
    fun handle(command: RemoteCommand) {
        when (command) {
            RemoteCommand.Up -> remoteNavigateUp(
                descriptionScrollState, playerUiScope, descriptionVisible, catalogVisible, catalogRow,
                controlsPanelVisible, selectedPanelRow, selectedControl, lastControlAction, descriptionActionNonce
            )
            RemoteCommand.Down -> remoteNavigateDown(
                playerUiScope, season, episode, descriptionVisible, descriptionScrollState, catalogVisible,
                catalogRow, controlsPanelVisible, selectedPanelRow, catalogSeason, catalogEpisode,
                catalogActionNonce, selectedControl, lastControlAction
            )
            RemoteCommand.Left -> remoteNavigateLeft(
                episodes, loadError, selectedErrorAction, catalogVisible, catalogRow, catalogSeason,
                catalogEpisode, catalogActionNonce, controlsPanelVisible, selectedPanelRow, player,
                centerHintType, centerHintText, centerHintNonce, selectedControl, lastControlAction
            )
            RemoteCommand.Right -> remoteNavigateRight(
                maxSeason, episodes, loadError, selectedErrorAction, catalogVisible, catalogRow, catalogSeason,
                catalogEpisode, catalogActionNonce, controlsPanelVisible, selectedPanelRow, player,
                centerHintType, centerHintText, centerHintNonce, selectedControl, lastControlAction
            )
            RemoteCommand.Select -> remoteSelect(
                player, onProgressSave, season, episode, onEpisodePick, ended, onNextEpisode, autoNextDismissed,
                playbackFinished, currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible,
                catalogVisible, descriptionVisible, loadError, selectedErrorAction, startPositionMs, countdown,
                selectedControl, selectedPanelRow, errorCountdown, isPlaying, onBackToMenu, leavingScreen,
                catalogSeason, catalogEpisode, centerHintType, centerHintText, centerHintNonce, onRandomToggle,
                randomMode, onAutoplayToggle, autoplay
            )
            RemoteCommand.Back -> remoteBack(
                ended, autoNextDismissed, descriptionVisible, catalogVisible, controlsPanelVisible, onBackToMenu,
                leavingScreen, player, onProgressSave, season, episode
            )
            is RemoteCommand.OpenEpisode -> Unit
        }
    }
}

/**
 * The TV remote's keys: the D-pad goes to the same handlers as the phone's commands, and Enter
 * presses the skip button while one shows.
 */
private class PlayerKeyHandler(
    private val skipIntroVisible: Boolean,
    private val skipCreditsVisible: Boolean,
    playerUiScope: CoroutineScope,
    descriptionScrollState: ScrollState,
    episodes: Map<Int, Int>,
    maxSeason: Int,
    private val player: ExoPlayer,
    private val onProgressSave: (Int, Int, Long, Long) -> Unit,
    private val season: Int,
    private val episode: Int,
    onEpisodePick: (Int, Int) -> Unit,
    private val ended: MutableState<Boolean>,
    private val autoNextDismissed: MutableState<Boolean>,
    private val onNextEpisode: () -> Unit,
    private val playbackFinished: MutableState<Boolean>,
    private val currentEpisodeReady: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val controlsPanelVisible: MutableState<Boolean>,
    private val catalogVisible: MutableState<Boolean>,
    private val descriptionVisible: MutableState<Boolean>,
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
    descriptionActionNonce: MutableIntState,
    catalogActionNonce: MutableIntState,
    catalogRow: MutableIntState,
    catalogSeason: MutableIntState,
    catalogEpisode: MutableIntState,
    lastControlAction: MutableIntState,
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String?>,
    centerHintNonce: MutableIntState,
    onRandomToggle: () -> Unit,
    randomMode: Boolean,
    onAutoplayToggle: () -> Unit,
    autoplay: Boolean
) : (KeyEvent) -> Boolean {
    // Builds a collector with the same states and callbacks, so every key that maps to a command
    // goes through the same handlers as phone commands.
    private val commands = PlayerRemoteCommandCollector(
        player, isPlaying, centerHintType, centerHintText, centerHintNonce, positionMs,
        controlsPanelVisible, selectedPanelRow, lastControlAction, onProgressSave, season, episode,
        onNextEpisode, ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading,
        durationMs, catalogVisible, descriptionVisible, descriptionScrollState, playerUiScope,
        catalogRow, selectedControl, descriptionActionNonce, catalogSeason, catalogEpisode,
        catalogActionNonce, episodes, loadError, selectedErrorAction, maxSeason, onEpisodePick,
        startPositionMs, countdown, errorCountdown, onBackToMenu, leavingScreen, onRandomToggle,
        randomMode, onAutoplayToggle, autoplay
    )

    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act, so each press runs once. Key-up returns false and passes on.
        if (event.type != KeyEventType.KeyDown) return false
        val command = when (event.key) {
            Key.DirectionUp -> RemoteCommand.Up
            Key.DirectionDown -> RemoteCommand.Down
            Key.DirectionLeft -> RemoteCommand.Left
            Key.DirectionRight -> RemoteCommand.Right
            Key.Back -> RemoteCommand.Back
            // While a skip button shows, OK presses it instead of running Select, and the event is
            // consumed.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> when {
                skipIntroVisible -> return true.also { skipIntro(player) }
                skipCreditsVisible -> return true.also {
                    skipCredits(
                        player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed,
                        playbackFinished, currentEpisodeReady, loading, positionMs, durationMs,
                        controlsPanelVisible, catalogVisible, descriptionVisible
                    )
                }
                else -> RemoteCommand.Select
            }
            else -> return false
        }
        // Mapped keys are always consumed. Keys without a mapping return false above, so other
        // handlers can still get them.
        commands.handle(command)
        return true
    }
}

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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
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

    val ended = remember { mutableStateOf(false) }
    // The auto-next countdown starts at 15 seconds; the next-episode card gets the same 15 as its
    // total.
    val countdown = remember { mutableIntStateOf(15) }
    val playbackFinished = remember { mutableStateOf(false) }
    val autoNextDismissed = remember { mutableStateOf(false) }
    val currentEpisodeReady = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf(false) }
    val errorCountdown = remember { mutableIntStateOf(5) }
    val selectedErrorAction = remember { mutableIntStateOf(0) }
    val controlsPanelVisible = remember { mutableStateOf(false) }
    // Defaults to index 1, the play/pause pill, in the controls row.
    val selectedControl = remember { mutableIntStateOf(1) }
    val selectedPanelRow = remember { mutableIntStateOf(1) }
    val lastControlAction = remember { mutableIntStateOf(0) }
    val isPlaying = remember { mutableStateOf(true) }
    val centerHintText = remember { mutableStateOf<String?>(null) }
    val centerHintType = remember { mutableStateOf<HintType?>(null) }
    val centerHintNonce = remember { mutableIntStateOf(0) }
    val positionMs = remember { mutableLongStateOf(0L) }
    // Starts at 1 instead of 0 so progress math has a non-zero divisor before the real duration is
    // known.
    val durationMs = remember { mutableLongStateOf(1L) }
    val catalogVisible = remember { mutableStateOf(false) }
    val descriptionVisible = remember { mutableStateOf(false) }
    val descriptionActionNonce = remember { mutableIntStateOf(0) }
    val descriptionScrollState = rememberScrollState()
    val playerUiScope = rememberCoroutineScope()
    val catalogSeason = remember { mutableIntStateOf(season) }
    val catalogEpisode = remember { mutableIntStateOf(episode) }
    val catalogRow = remember { mutableIntStateOf(0) }
    val catalogActionNonce = remember { mutableIntStateOf(0) }
    val playerFocusRequester = remember { FocusRequester() }
    // Created once per composition of this screen and reused for every episode; loadCurrent swaps
    // the media rather than building a new player.
    val player = remember { ExoPlayer.Builder(context).build() }
    val leavingScreen = remember { mutableStateOf(false) }

    // Back closes the topmost overlay first; only then leaves the player.
    BackHandler {
        when {
            // The auto-next card comes first. Closing it also sets autoNextDismissed, so the
            // countdown does not start again for this episode.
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
                // Reached only when no overlay is open.
                `PlayerScreen$backToMenuSafe`(onBackToMenu, leavingScreen, player, onProgressSave, season, episode)
            }
        }
    }

    // Fetches the next episode's cover ahead of time so the auto-next card can show it without a
    // wait.
    LaunchedEffect(nextSeason, nextEpisodeNumber) {
        `PlayerScreen$preloadImage`(
            imageLoader,
            context,
            "https://media.example/static/covers/episodes/$nextSeason-$nextEpisodeNumber.jpg"
        )
    }

    // Remote TV commands are handled for as long as the current episode is on screen.
    LaunchedEffect(player, season, episode) {
        RemoteControlRuntime.tvCommands.collect(
            `PlayerScreenKt$PlayerScreen$3$1$1`(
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

    // The listener is removed when the player changes or the screen leaves composition, so it
    // never updates state that is no longer shown.
    DisposableEffect(player) {
        val listener = `PlayerScreenKt$PlayerScreen$4$1$listener$1`(
            player, isPlaying, loading, loadError, currentEpisodeReady, positionMs, durationMs,
            playbackFinished, errorCountdown, selectedErrorAction, controlsPanelVisible,
            centerHintType, centerHintText, centerHintNonce
        )

        player.addListener(listener)

        onDispose {
            player.removeListener(listener)
        }
    }

    // Runs for every new episode. The catalog cursor moves to the episode now playing, and the
    // nonce bump restarts the catalog timeout.
    LaunchedEffect(season, episode) {
        catalogVisible.value = false
        catalogSeason.intValue = season
        catalogEpisode.intValue = episode
        catalogRow.intValue = 0
        catalogActionNonce.intValue = catalogActionNonce.intValue + 1
        // Cleared here so the polling and saving loops work again after an earlier leave was
        // started on this screen.
        leavingScreen.value = false

        `PlayerScreen$loadCurrent`(
            season, episode, player, startPositionMs, ended, countdown, playbackFinished, autoNextDismissed,
            currentEpisodeReady, positionMs, durationMs, controlsPanelVisible, catalogVisible,
            descriptionVisible, selectedControl, selectedPanelRow, loading, loadError, errorCountdown,
            selectedErrorAction, isPlaying
        )

        // Gives the new layout a moment to attach before focus is requested. requestFocus throws
        // if the node is not attached yet, and that case is ignored.
        kotlinx.coroutines.delay(150)

        try {
            playerFocusRequester.requestFocus()
        } catch (e: Throwable) {
        }
    }

    // Polls the player position and publishes the playback state to the remote runtime.
    LaunchedEffect(player, season, episode) {
        while (isActive) {
            // While leaving, the UI state is frozen, but the remote state below is still published
            // every 250 ms.
            if (!leavingScreen.value) {
                try {
                    positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
                    val duration = player.duration
                    // Duration stays at its last positive value, starting at 1, because the player
                    // reports a non-positive value until the media is known. This also keeps it
                    // from being a zero divisor.
                    if (duration > 0) {
                        durationMs.longValue = duration
                    }
                    // A ready state or active playback ends the loading overlay, whichever the
                    // player reports first.
                    if (player.playbackState == Player.STATE_READY || player.isPlaying) {
                        loading.value = false
                        currentEpisodeReady.value = true
                    }
                } catch (e: Throwable) {
                }
            }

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

            kotlinx.coroutines.delay(250)
        }
    }

    // Saves progress every 3 seconds, skipping the first 5 seconds and the last 10 seconds.
    LaunchedEffect(season, episode, player) {
        while (isActive) {
            // The delay comes first, so nothing is saved in the first 3 s after an episode starts.
            kotlinx.coroutines.delay(3_000)

            if (!leavingScreen.value) {
                try {
                    val position = player.currentPosition.coerceAtLeast(0L)
                    val duration = player.duration.takeIf { it > 0L } ?: 0L

                    // Skips saves in the first 5 s so a quick peek does not overwrite progress,
                    // and in the last 10 s so a finished episode is not stored as almost done.
                    // When the duration is not yet known (0), any position past 5 s is saved.
                    if (position > 5_000L && (duration == 0L || position < duration - 10_000L)) {
                        onProgressSave(season, episode, position, duration)
                    }
                } catch (e: Throwable) {
                }
            }
        }
    }

    // Keyed on the nonce rather than the text, so the same hint shown twice in a row still
    // restarts the 700 ms timer.
    LaunchedEffect(centerHintNonce.intValue) {
        if (centerHintText.value != null) {
            kotlinx.coroutines.delay(700)
            centerHintText.value = null
            centerHintType.value = null
        }
    }

    // lastControlAction is a key only so that every control action restarts the 5-second auto-hide
    // timer.
    LaunchedEffect(controlsPanelVisible.value, lastControlAction.intValue, ended.value, catalogVisible.value) {
        if (controlsPanelVisible.value && !ended.value && !catalogVisible.value) {
            kotlinx.coroutines.delay(5_000)
            // Re-checked after the delay because the catalog may have opened during the wait; the
            // panel stays up while the catalog is shown.
            if (!catalogVisible.value) {
                controlsPanelVisible.value = false
            }
        }
    }

    LaunchedEffect(catalogVisible.value, catalogActionNonce.intValue) {
        if (catalogVisible.value) {
            // Each catalog action bumps catalogActionNonce, which restarts this effect, so the
            // 10-second timeout counts from the last action. On expiry the controls panel is
            // hidden as well.
            kotlinx.coroutines.delay(10_000)
            catalogVisible.value = false
            controlsPanelVisible.value = false
        }
    }

    LaunchedEffect(descriptionVisible.value, descriptionActionNonce.intValue) {
        if (descriptionVisible.value) {
            kotlinx.coroutines.delay(30_000)
            // Fires only if no description action bumped descriptionActionNonce within the last 30
            // seconds; each bump restarts the effect and the wait.
            descriptionVisible.value = false
        }
    }

    // Auto-next countdown: when it runs out the next episode starts.
    LaunchedEffect(ended.value) {
        if (ended.value) {
            while (countdown.intValue > 0 && ended.value) {
                kotlinx.coroutines.delay(1_000)
                // Re-checked after the delay so a dismissal during the wait does not lower the
                // counter.
                if (ended.value) {
                    countdown.intValue = countdown.intValue - 1
                }
            }

            // Only a countdown that reached zero with the card still up moves on. Back or a
            // dismissal clears ended and stops the loop without switching episodes.
            if (ended.value) {
                `PlayerScreen$skipCredits`(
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
            // The counter is reset each time the error appears, so a retry that fails again gets a
            // fresh 5 seconds.
            errorCountdown.intValue = 5

            while (errorCountdown.intValue > 0 && loadError.value) {
                kotlinx.coroutines.delay(1_000)
                errorCountdown.intValue = errorCountdown.intValue - 1
            }

            if (loadError.value) {
                // Cleared before switching so the error overlay and this effect do not stay active
                // for the next episode.
                loadError.value = false
                `PlayerScreen$skipCredits`(
                    player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed,
                    playbackFinished, currentEpisodeReady, loading, positionMs, durationMs,
                    controlsPanelVisible, catalogVisible, descriptionVisible
                )
            }
        }
    }

    // The skip-intro button shows between 1 s and 29 s of playback and only while no overlay,
    // loader or error is on screen.
    val skipIntroVisible = !loading.value && !loadError.value && !ended.value && !controlsPanelVisible.value &&
        !catalogVisible.value && !descriptionVisible.value && positionMs.longValue in 1_000L..29_000L
    // Credits start 40 s before the end, and only for episodes over 60 s. For a 1,320,000 ms
    // episode that is from 1,280,000 ms on. Shorter clips never count as credits.
    val creditsReached = currentEpisodeReady.value && !loading.value && !loadError.value &&
        durationMs.longValue > 60_000L && positionMs.longValue >= durationMs.longValue - 40_000L

    // Hidden when autoplay is on, because the auto-next card takes over the credits in that mode.
    val skipCreditsVisible = creditsReached && !playbackFinished.value && !autoplay && !ended.value &&
        !controlsPanelVisible.value && !catalogVisible.value && !descriptionVisible.value

    LaunchedEffect(autoplay, creditsReached, playbackFinished.value, autoNextDismissed.value, ended.value) {
        when {
            // With autoplay switched off, a running auto-next card is closed at once.
            !autoplay && ended.value -> {
                ended.value = false
            }
            // Arms the auto-next card once per episode: autoNextDismissed blocks re-arming after
            // Back or a dismissal, and the !ended check keeps the countdown from resetting to 15
            // while it runs.
            autoplay && (creditsReached || playbackFinished.value) && !autoNextDismissed.value && !ended.value -> {
                countdown.intValue = 15
                ended.value = true
                controlsPanelVisible.value = false
                catalogVisible.value = false
                descriptionVisible.value = false
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(playerFocusRequester)
            .focusable()
            .onKeyEvent(
                `PlayerScreenKt$PlayerScreen$15$1`(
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
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    this.player = player
                    // The built-in controller is off; all controls are drawn by this screen and
                    // driven by key events and remote commands.
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // Keeps the display awake while the player view is attached.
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
            SkipOverlayButton(
                Icons.Default.FastForward,
                "Пропустить заставку",
                { `PlayerScreen$skipIntro`(player) }
            )
        }

        val skipCreditsContent = `PlayerScreenKt$PlayerScreen$16$8`(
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
            // The lambda gets the AnimatedVisibility scope and the current composer directly.
            skipCreditsContent(this, currentComposer, 0)
        }

        AnimatedVisibility(
            visible = loading.value && !loadError.value,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            `ComposableSingletons$PlayerScreenKt`.`lambda-1`(this, currentComposer, 0)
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
                // Shows the same countdown that the error effect counts down.
                Text(
                    "Следующая серия через ${errorCountdown.intValue} сек.",
                    color = Color(0xFFB8C0D0),
                    fontSize = 18.sp
                )
                Spacer(Modifier.height(26.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Indices 0, 1 and 2 match selectedErrorAction: retry, next and menu.
                    ErrorActionPill(Icons.Default.Refresh, "Повторить", selectedErrorAction.intValue == 0)
                    ErrorActionPill(Icons.Default.SkipNext, "Следующая", selectedErrorAction.intValue == 1)
                    ErrorActionPill(Icons.Default.Menu, "В меню", selectedErrorAction.intValue == 2)
                }
            }
        }

        val descriptionContent = `PlayerScreenKt$PlayerScreen$16$10`(
            episodeTitle, season, episode, episodeDescription, descriptionScrollState
        )
        AnimatedVisibility(
            visible = descriptionVisible.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            descriptionContent(this, currentComposer, 0)
        }

        AnimatedVisibility(
            visible = controlsPanelVisible.value,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            `ComposableSingletons$PlayerScreenKt`.`lambda-2`(this, currentComposer, 0)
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
                    // Both states of the random and auto toggles share one icon; the hint text
                    // tells them apart.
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
                    // Pill order 0–6 matches selectedControl: back 10, play/pause, forward 10,
                    // next, random, auto, menu.
                    ControlPill(Icons.Default.Replay10, "−10", selectedControl.intValue == 0)
                    ControlPill(
                        if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        "Пауза",
                        selectedControl.intValue == 1
                    )
                    ControlPill(Icons.Default.Forward10, "+10", selectedControl.intValue == 2)
                    ControlPill(Icons.Default.SkipNext, "Далее", selectedControl.intValue == 3)
                    // The last argument marks the toggle's current state, separate from being
                    // selected.
                    ControlPill(Icons.Default.Shuffle, "Рандом", selectedControl.intValue == 4, randomMode)
                    ControlPill(Icons.Default.Autorenew, "Авто", selectedControl.intValue == 5, autoplay)
                    ControlPill(Icons.Default.Menu, "Меню", selectedControl.intValue == 6)
                }
            }
        }

        // The top hint is hidden while the description, catalog or auto-next card is open, because
        // those overlays take the input.
        AnimatedVisibility(
            visible = controlsPanelVisible.value && !descriptionVisible.value && !catalogVisible.value && !ended.value,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn() + slideInVertically { -40 },
            exit = fadeOut() + slideOutVertically { -40 }
        ) {
            `ComposableSingletons$PlayerScreenKt`.`lambda-3`(this, currentComposer, 0)
        }

        AnimatedVisibility(
            visible = controlsPanelVisible.value && !catalogVisible.value && !ended.value,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 4.dp),
            enter = fadeIn() + slideInVertically { 40 },
            exit = fadeOut() + slideOutVertically { 40 }
        ) {
            `ComposableSingletons$PlayerScreenKt`.`lambda-4`(this, currentComposer, 0)
        }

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

        // Drawn last, so the auto-next card sits above every other overlay.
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
                    // ended is cleared before switching so the countdown effect stops and cannot
                    // trigger a second switch.
                    ended.value = false
                    `PlayerScreen$skipCredits`(
                        player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed,
                        playbackFinished, currentEpisodeReady, loading, positionMs, durationMs,
                        controlsPanelVisible, catalogVisible, descriptionVisible
                    )
                }
            )
        }
    }
}

/*
 * Phone side of the app: a catalog menu with a TV bar, a pairing sheet, a full-screen HLS player
 * and a remote-control pad. MobileApp holds which screen is shown, the selected season and the
 * playing episode. It sends an episode pick either to the linked TV as an OpenEpisode command or
 * to the local player. The TV link comes from RemoteControlRuntime flows, and connect, forget,
 * reconnect and send run in coroutines from the composables' scopes. The player owns its
 * ExoPlayer, polls the position, saves progress on a timer and when leaving, and keeps the
 * activity in fullscreen landscape only while it is shown.
 */
package com.dallara.fgplayer

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView
import coil.ImageLoader
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ===== [PHONE] Каталог, плеер и пульт телефона =====
enum class MobileScreen { MENU, PLAYER, REMOTE }

// State accessors for the phone's remembered values.

internal fun setScreen(screen: MutableState<MobileScreen>, value: MobileScreen) {
    // Every screen switch goes through this setter. MENU is the starting screen, and back from
    // both the player and the remote returns there.
    screen.value = value
}

internal fun setRemoteCommandError(remoteCommandError: MutableState<String?>, value: String?) {
    remoteCommandError.value = value
}

internal fun setRemoteCommandInProgress(remoteCommandInProgress: MutableState<Boolean>, value: Boolean) {
    remoteCommandInProgress.value = value
}

internal fun getSelectedSeason(selectedSeason: MutableIntState): Int {
    return selectedSeason.intValue
}

internal fun setSelectedSeason(selectedSeason: MutableIntState, value: Int) {
    selectedSeason.intValue = value
}

/**
 * The nonce is bumped last, so icon and label are in place when the hint timer restarts on it.
 * Internal rather than private: PlayerStateListener and detectPlayerTaps call it from their files.
 */
internal fun showHint(
    centerHintIcon: MutableState<ImageVector?>,
    centerHint: MutableState<String>,
    centerHintNonce: MutableIntState,
    icon: ImageVector,
    label: String
) {
    centerHintIcon.value = icon
    centerHint.value = label
    centerHintNonce.intValue += 1
}

/**
 * Signed ms: positive seeks forward. An unknown duration (negative) leaves the upper bound open.
 */
internal fun seekBy(
    player: ExoPlayer,
    centerHintIcon: MutableState<ImageVector?>,
    centerHint: MutableState<String>,
    centerHintNonce: MutableIntState,
    ms: Long
) {
    // The position is clamped to 0 and, when known, to the duration. For example, at 5 000 ms a
    // -10 000 ms seek lands on 0.
    val newPos = (player.currentPosition + ms).coerceIn(0L, player.duration.takeIf { it > 0L } ?: Long.MAX_VALUE)
    player.seekTo(newPos)
    // An ms of 0 takes the backward branch. The hint text does not depend on the size of ms.
    if (ms > 0L) {
        showHint(centerHintIcon, centerHint, centerHintNonce, Icons.Default.Forward10, "+10 сек")
    } else {
        showHint(centerHintIcon, centerHint, centerHintNonce, Icons.Default.Replay10, "-10 сек")
    }
}

private val Accent = Color(0xFF87D1F3)
private val Grey = Color(0xFF9CA3AF)
private val ErrorRed = Color(0xFFF87171)

/**
 * The padding comes after the background and border, so it insets the content inside the drawn
 * card.
 */
private fun Modifier.card(): Modifier = this
    .background(Color(0xCC101827), RoundedCornerShape(16.dp))
    .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(16.dp))
    .padding(14.dp)

@Composable
fun MobileApp(
    prefs: SharedPreferences,
    imageLoader: ImageLoader,
    episodes: Map<Int, Int>,
    epTitle: (Int, Int) -> String,
    watchProgressState: MutableState<WatchProgress?>,
    recentEpisodesState: MutableState<List<RecentEpisode>>
) {
    val screen = remember { mutableStateOf(MobileScreen.MENU) }
    // Starts on the season of the saved progress, or 1 when there is none. The effect below
    // corrects it once the catalog arrives.
    val selectedSeason = remember { mutableIntStateOf(watchProgressState.value?.season ?: 1) }
    // The episode for the local player. Only onSelect sets these, and it does so just before
    // switching to PLAYER.
    val playSeason = remember { mutableIntStateOf(1) }
    val playEpisode = remember { mutableIntStateOf(1) }
    // Shared by the command sends from this screen, so MobileRemote can disable its pad while one
    // runs and show the last error.
    val remoteCommandInProgress = remember { mutableStateOf(false) }
    val remoteCommandError = remember { mutableStateOf<String?>(null) }
    val showPairing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The reconnect runs after the permission answer whatever it is; its failure leaves no text.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Runs in this composable's scope, so a reconnect still running is cancelled when
        // MobileApp leaves composition.
        scope.launch { ReconnectAfterPermissionAction().execute() }
    }
    LaunchedEffect(Unit) {
        // Asks only when a TV is remembered but not linked. It runs once per MobileApp
        // composition.
        if (RemoteControlRuntime.rememberedTv.value != null && RemoteControlRuntime.connectedTv.value == null) {
            // NEARBY_WIFI_DEVICES exists from Android 13; older versions reconnect at once.
            if (Build.VERSION.SDK_INT >= 33) {
                permissionLauncher.launch(Manifest.permission.NEARBY_WIFI_DEVICES)
            } else {
                ReconnectAfterPermissionAction().execute()
            }
        }
    }

    // A season missing from the loaded catalog falls back to the first one.
    LaunchedEffect(episodes) {
        if (episodes.isNotEmpty() && getSelectedSeason(selectedSeason) !in episodes) {
            // Falls back to the lowest season number; for example, a saved season 7 with seasons
            // {1, 2} selects 1.
            setSelectedSeason(selectedSeason, episodes.keys.min())
        }
    }

    // With a TV linked the episode opens there, resuming from the phone's own progress; otherwise
    // the phone plays it.
    val onSelect: (Int, Int) -> Unit = { s, e ->
        if (RemoteControlRuntime.connectedTv.value != null) {
            // Finds the entry in the recent list by season and episode. With no entry, the
            // position, duration and time are all sent as 0.
            val saved = recentEpisodesState.value.firstOrNull { it.season == s && it.episode == e }
            val command = RemoteCommand.OpenEpisode(
                s, e, saved?.positionMs ?: 0L, saved?.durationMs ?: 0L, saved?.updatedAt ?: 0L
            )
            // The command is sent in the background while the remote opens at once. Its status and
            // error land in the shared states that MobileRemote shows.
            scope.launch { SendRemoteCommand(command, remoteCommandInProgress, remoteCommandError)(this) }
            setScreen(screen, MobileScreen.REMOTE)
        } else {
            // Both values are set before the screen switches, so MobilePlayer is created with the
            // picked episode.
            playSeason.intValue = s
            playEpisode.intValue = e
            setScreen(screen, MobileScreen.PLAYER)
        }
    }

    MaterialTheme(colorScheme = darkColorScheme(primary = Accent, onPrimary = Color(0xFF05070B))) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0xFF101827), Color(0xFF05070B))))
        ) {
            // Each branch leaves composition when the screen changes, which runs the disposers of
            // the player and its fullscreen settings.
            when (screen.value) {
                MobileScreen.MENU -> {
                    MobileMenu(imageLoader, episodes, epTitle, recentEpisodesState, selectedSeason, screen, showPairing, onSelect)
                    if (showPairing.value) {
                        // Drawn after the menu in the same Box, so it covers the menu.
                        PairingSheet(onClose = { showPairing.value = false })
                    }
                }
                MobileScreen.PLAYER -> MobilePlayer(
                    prefs, watchProgressState, recentEpisodesState, playSeason.intValue, playEpisode.intValue, epTitle,
                    onBack = { setScreen(screen, MobileScreen.MENU) }
                )
                MobileScreen.REMOTE -> MobileRemote(screen, remoteCommandInProgress, remoteCommandError)
            }
        }
    }
}

@Composable
private fun MobileMenu(
    imageLoader: ImageLoader,
    episodes: Map<Int, Int>,
    epTitle: (Int, Int) -> String,
    recentEpisodesState: MutableState<List<RecentEpisode>>,
    selectedSeason: MutableIntState,
    screen: MutableState<MobileScreen>,
    showPairing: MutableState<Boolean>,
    onSelect: (Int, Int) -> Unit
) {
    // Both flows drive the TV bar, which recomposes as the link state changes.
    val connectedTv by RemoteControlRuntime.connectedTv.collectAsState()
    val rememberedTv by RemoteControlRuntime.rememberedTv.collectAsState()
    // The retry status is local to the menu, so it resets whenever the menu leaves composition.
    val retryInProgress = remember { mutableStateOf(false) }
    val retryError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val season = getSelectedSeason(selectedSeason)

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Каталог", color = Color.White, fontSize = 28.sp)
        Spacer(Modifier.height(12.dp))

        // TV bar: linked, remembered but offline, or none.
        Column(Modifier.fillMaxWidth().card()) {
            // Copied into locals because delegated properties cannot be smart-cast after the null
            // checks.
            val tv = connectedTv
            val known = rememberedTv
            if (tv != null) {
                Text("Телевизор: ${tv.tvName}", color = Color.White, fontSize = 16.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { setScreen(screen, MobileScreen.REMOTE) }) { Text("Пульт") }
                    OutlinedButton(onClick = { scope.launch { DisconnectTvAction().execute() } }) { Text("Отключить") }
                }
            } else if (known != null) {
                // A restarted TV listens on a new port: discovery finds it for the retry.
                DisposableEffect(known) {
                    // Discovery runs while this branch is shown and stops when it leaves, for
                    // example once the TV links or is forgotten. It is keyed on the remembered TV,
                    // so a different TV restarts it.
                    RemoteControlRuntime.startDiscovery()
                    StopDiscoveryOnDispose()
                }
                Text("${known.tvName} не подключён", color = Grey, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled while a retry runs, so repeated taps cannot start a second one.
                    Button(
                        onClick = { scope.launch { ReconnectTvWithStatus(retryInProgress, retryError).execute() } },
                        enabled = !retryInProgress.value
                    ) { RetryButtonContent(retryInProgress) }
                    OutlinedButton(onClick = { scope.launch { ForgetTvRetryAction().execute() } }) {
                        Text("Забыть телевизор")
                    }
                }
                retryError.value?.let { Text(it, color = ErrorRed, fontSize = 14.sp) }
            } else {
                // With no TV known, the only choice offered is the pairing sheet.
                Button(onClick = { showPairing.value = true }) { Text("Подключить телевизор") }
            }
        }
        Spacer(Modifier.height(12.dp))

        // An empty map is treated as the catalog still loading.
        if (episodes.isEmpty()) {
            Text("Загружаем каталог…", color = Grey)
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Season chips appear in number order rather than map order.
                items(episodes.keys.sorted()) { s ->
                    FilterChip(
                        selected = s == season,
                        onClick = SelectSeasonAction(s, selectedSeason),
                        label = { Text("Сезон $s") }
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // weight(1f) gives the list the space left under the bar and the chips, so it scrolls
            // within that space.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Episodes are numbered 1..count. A season missing from the map gives an empty
                // list.
                items((1..(episodes[season] ?: 0)).toList()) { e ->
                    val saved = recentEpisodesState.value.firstOrNull { it.season == season && it.episode == e }
                    // A tap goes through SelectEpisodeAction with the selected-season state, which
                    // leads to onSelect. The row shows the saved position from the recent list.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = SelectEpisodeAction(onSelect, e, selectedSeason))
                            .card(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AsyncImage(
                            model = "https://media.example/static/covers/episodes/$season-$e.jpg",
                            contentDescription = null,
                            imageLoader = imageLoader,
                            modifier = Modifier.size(width = 96.dp, height = 54.dp)
                                .background(Color(0xEE111827), RoundedCornerShape(8.dp))
                        )
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text("Серия $e", color = Accent, fontSize = 13.sp)
                            Text(epTitle(season, e), color = Color.White, fontSize = 16.sp)
                            // Only episodes in the recent list show a time, and with an unknown
                            // duration only the position. For example, 125 000 ms of 1 500 000 ms
                            // reads 2:05 / 25:00.
                            saved?.let {
                                Text(
                                    if (it.durationMs > 0L) "${formatTime(it.positionMs)} / ${formatTime(it.durationMs)}"
                                    else formatTime(it.positionMs),
                                    color = Grey, fontSize = 13.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PairingSheet(onClose: () -> Unit) {
    val discoveredTvs by RemoteControlRuntime.discoveredTvs.collectAsState()
    val connectedTv by RemoteControlRuntime.connectedTv.collectAsState()
    val code = remember { mutableStateOf("") }
    val pairingInProgress = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Discovery runs for as long as the sheet is open.
    DisposableEffect(Unit) {
        RemoteControlRuntime.startDiscovery()
        StopDiscoveryOnDispose()
    }
    // A successful pairing links the TV, which closes the sheet.
    LaunchedEffect(connectedTv) {
        // Keyed on the link, so the sheet also closes at once if a TV is already linked when it
        // opens.
        if (connectedTv != null) onClose()
    }
    // System back closes the sheet instead of leaving the menu.
    BackHandler(onBack = onClose)

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xAA05070B))
            // Swallows taps so the menu underneath stays untouched while the sheet is open.
            .pointerInput(Unit) { detectTapGestures {} },
        contentAlignment = Alignment.BottomCenter
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xEE111827), RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Подключение телевизора", color = Color.White, fontSize = 20.sp)
            if (discoveredTvs.isEmpty()) {
                Text("Ищем телевизоры…", color = Grey)
            } else {
                // Found TVs are only listed here. No TV is picked; pairTvFromSheet receives only
                // the code and the status states.
                discoveredTvs.forEach { Text("Найдено: ${it.tvName}", color = Accent) }
            }
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it.filter(Char::isDigit).take(4) },
                label = { Text("Код с экрана телевизора") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            errorText.value?.let { Text(it, color = ErrorRed) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Enabled only with exactly four digits and no pairing in progress.
                Button(
                    onClick = { scope.launch { pairTvFromSheet(pairingInProgress, errorText, code) } },
                    enabled = !pairingInProgress.value && code.value.length == 4
                ) { PairingButtonContent(pairingInProgress) }
                TextButton(onClick = onClose) { Text("Отмена") }
            }
        }
    }
}

@Composable
private fun MobilePlayer(
    prefs: SharedPreferences,
    watchProgressState: MutableState<WatchProgress?>,
    recentEpisodesState: MutableState<List<RecentEpisode>>,
    season: Int,
    episode: Int,
    epTitle: (Int, Int) -> String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Remembered without keys, so the player is built once per MobilePlayer composition and a
    // change of season or episode does not rebuild it.
    val player = remember { ExoPlayer.Builder(context).build() }
    val isPlaying = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf(false) }
    val currentEpisodeReady = remember { mutableStateOf(false) }
    val positionMs = remember { mutableLongStateOf(0L) }
    // Stays at 1 until a positive duration is known. formatTime shows that as 0:00.
    val durationMs = remember { mutableLongStateOf(1L) }
    val playbackFinished = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val centerHintIcon = remember { mutableStateOf<ImageVector?>(null) }
    val centerHint = remember { mutableStateOf("") }
    val centerHintNonce = remember { mutableIntStateOf(0) }

    // Keyed on the player, so the source is set once with the season and episode known at that
    // point. The listener is added before prepare, so it sees the first state changes.
    DisposableEffect(player) {
        val listener = PlayerStateListener(
            player, isPlaying, loading, loadError, currentEpisodeReady, positionMs, durationMs,
            playbackFinished, controlsVisible, centerHintIcon, centerHint, centerHintNonce
        )
        player.addListener(listener)
        // With cross-protocol redirects allowed, the data source follows redirects between HTTP
        // and HTTPS.
        val dataSourceFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        // The stream address is built from season and episode, and the item is typed as HLS.
        val mediaItem = MediaItem.Builder()
            .setUri("https://stream.example/tv/hls?s=$season&e=$episode")
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .build()
        player.setMediaSource(HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem))
        player.prepare()
        // Same 5 s threshold as the TV: shorter saved positions start from the beginning.
        val savedPosition = recentEpisodesState.value.firstOrNull { it.season == season && it.episode == episode }?.positionMs
            ?: watchProgressState.value?.takeIf { it.season == season && it.episode == episode }?.positionMs
            ?: 0L
        // The recent list is checked first, then the single saved progress if it is for the same
        // episode, and 0 otherwise. For example, a saved 4 000 ms starts from 0, while 6 000 ms
        // seeks.
        if (savedPosition > 5_000L) player.seekTo(savedPosition)
        // Starts playing as soon as the player is ready, with no tap needed.
        player.playWhenReady = true
        // The result of PlayerDisposeEffect, which gets this scope, the player and the listener,
        // is this effect's dispose result.
        PlayerDisposeEffect(this, player, listener)
    }

    // Fullscreen landscape while the player is shown; FullscreenRestoreEffect undoes each step.
    DisposableEffect(activity) {
        activity?.let {
            // Sensor landscape allows either landscape side.
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            WindowCompat.setDecorFitsSystemWindows(it.window, false)
            WindowInsetsControllerCompat(it.window, it.window.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                // Hidden bars return briefly on an edge swipe and then hide again.
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            // The cutout mode needs API 28, so older versions skip it. The attributes are changed
            // and then assigned back so the window picks them up.
            if (Build.VERSION.SDK_INT >= 28) {
                val attrs = it.window.attributes
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                it.window.attributes = attrs
            }
        }
        // FullscreenRestoreEffect gets the same activity and is this effect's dispose result.
        FullscreenRestoreEffect(activity)
    }

    // The listener only reports on events, so the shown position is polled.
    LaunchedEffect(player) {
        // Loops until the effect is cancelled when the player leaves composition. The duration is
        // taken only when positive, so an unknown one keeps the last value.
        while (true) {
            positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            player.duration.takeIf { it > 0L }?.let { durationMs.longValue = it }
            delay(500)
        }
    }

    // Saves every 3 s while playing, once past the first 5 s.
    LaunchedEffect(player) {
        while (true) {
            // The delay comes first, so the first save happens after about 3 s. Paused playback
            // and positions of 5 s or less are not saved, and an unknown duration is stored as 0.
            delay(3_000)
            val pos = player.currentPosition.coerceAtLeast(0L)
            if (player.isPlaying && pos > 5_000L) {
                saveWatchProgress(
                    prefs, watchProgressState, recentEpisodesState, season, episode, pos,
                    player.duration.takeIf { it > 0L } ?: 0L
                )
            }
        }
    }

    // Keyed on the nonce, so a repeated hint restarts the 700 ms timer.
    LaunchedEffect(centerHintNonce.intValue) {
        // Clears only when an icon is set, so the first run, with nonce 0 and no hint, does
        // nothing.
        if (centerHintIcon.value != null) {
            delay(700)
            centerHintIcon.value = null
            centerHint.value = ""
        }
    }

    // The back button and system back both save first, using the same 5 s rule as the timer, then
    // call onBack.
    val leave = {
        val pos = player.currentPosition.coerceAtLeast(0L)
        if (pos > 5_000L) {
            saveWatchProgress(
                prefs, watchProgressState, recentEpisodesState, season, episode, pos,
                player.duration.takeIf { it > 0L } ?: 0L
            )
        }
        onBack()
    }
    BackHandler(onBack = leave)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The built-in controller is off, and the controls are drawn below. Taps on the video go
        // to detectPlayerTaps, keyed on the player.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; this.player = player } },
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(player) {
                    detectPlayerTaps(player, centerHintIcon, centerHint, centerHintNonce, controlsVisible)
                }
        )

        // The spinner hides once an error shows, even if loading is still set.
        if (loading.value && !loadError.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        }
        if (loadError.value) {
            Text(
                "Серия не загрузилась",
                color = Color.White,
                fontSize = 18.sp,
                modifier = Modifier.align(Alignment.Center).card()
            )
        }
        // The hint stays while an icon is set, which is until the 700 ms timer above clears it.
        centerHintIcon.value?.let { icon ->
            Row(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 48.dp)
                    .background(Color(0xEE111827), RoundedCornerShape(24.dp))
                    .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(24.dp))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(icon, contentDescription = null, tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Text(centerHint.value, color = Color.White)
            }
        }

        if (controlsVisible.value) {
            Column(Modifier.align(Alignment.TopStart).padding(16.dp)) {
                Text(epTitle(season, episode), color = Color.White, fontSize = 20.sp)
                Text("Сезон $season · Серия $episode", color = Accent, fontSize = 14.sp)
            }
            // Reads player.isPlaying at tap time rather than the isPlaying state, which changes
            // only through listener callbacks.
            IconButton(
                onClick = {
                    if (player.isPlaying) {
                        player.pause()
                        showHint(centerHintIcon, centerHint, centerHintNonce, Icons.Default.Pause, "Пауза")
                    } else {
                        player.play()
                        showHint(centerHintIcon, centerHint, centerHintNonce, Icons.Default.PlayArrow, "Воспроизведение")
                    }
                },
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(72.dp)
                    .background(Color(0xCC101827), RoundedCornerShape(36.dp))
            ) {
                // The icon follows the isPlaying state, so it changes once the listener reports
                // the switch.
                Icon(
                    if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying.value) "Пауза" else "Воспроизвести",
                    tint = Color.White,
                    modifier = Modifier.size(40.dp)
                )
            }
            Row(
                Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = leave) {
                    Icon(Icons.Default.ArrowBack, contentDescription = null, tint = Color.White)
                    Spacer(Modifier.width(6.dp))
                    Text("Назад", color = Color.White)
                }
                Spacer(Modifier.weight(1f))
                // Shows the polled values. Until a duration is known, the right side reads 0:00.
                Text(
                    "${formatTime(positionMs.longValue)} / ${formatTime(durationMs.longValue)}",
                    color = Color.White, fontSize = 14.sp
                )
            }
        }
    }
}

@Composable
private fun MobileRemote(
    screen: MutableState<MobileScreen>,
    remoteCommandInProgress: MutableState<Boolean>,
    remoteCommandError: MutableState<String?>
) {
    val connectedTv by RemoteControlRuntime.connectedTv.collectAsState()
    val tvPlayerState by RemoteControlRuntime.tvPlayerState.collectAsState()
    val scope = rememberCoroutineScope()
    // Each press launches its own send in this screen's scope. enabled follows the shared
    // in-progress flag.
    val send: (RemoteCommand) -> Unit = { command ->
        scope.launch { SendRemoteCommand(command, remoteCommandInProgress, remoteCommandError)(this) }
    }
    val enabled = !remoteCommandInProgress.value

    // System back returns to the catalog and keeps the TV linked.
    BackHandler { setScreen(screen, MobileScreen.MENU) }

    // Scrolls so nothing is clipped on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { setScreen(screen, MobileScreen.MENU) }) { Text("К каталогу", color = Accent) }
            Spacer(Modifier.width(8.dp))
            Text(connectedTv?.tvName ?: "Телевизор не подключён", color = Color.White, fontSize = 20.sp)
        }

        Column(Modifier.fillMaxWidth().card()) {
            // The card shows details only when the TV reports an active player, and otherwise says
            // nothing is playing.
            val state = tvPlayerState?.takeIf { it.active }
            if (state == null) {
                Text("Ничего не воспроизводится", color = Grey)
            } else {
                Text("Сезон ${state.season} · Серия ${state.episode}", color = Color.White, fontSize = 18.sp)
                Text("${formatTime(state.positionMs)} / ${formatTime(state.durationMs)}", color = Accent)
                Text(
                    when {
                        // An error takes priority over loading, and loading over playing.
                        state.loadError -> "Ошибка загрузки"
                        state.loading -> "Загрузка…"
                        state.isPlaying -> "Воспроизведение"
                        else -> "Пауза"
                    },
                    color = Grey
                )
            }
        }

        // D-pad: arrows around OK, Back below.
        Button(onClick = { send(RemoteCommand.Up) }, enabled = enabled) {
            Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Вверх")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { send(RemoteCommand.Left) }, enabled = enabled) {
                Icon(Icons.Default.KeyboardArrowLeft, contentDescription = "Влево")
            }
            Button(onClick = { send(RemoteCommand.Select) }, enabled = enabled) { Text("OK") }
            Button(onClick = { send(RemoteCommand.Right) }, enabled = enabled) {
                Icon(Icons.Default.KeyboardArrowRight, contentDescription = "Вправо")
            }
        }
        Button(onClick = { send(RemoteCommand.Down) }, enabled = enabled) {
            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Вниз")
        }
        OutlinedButton(onClick = { send(RemoteCommand.Back) }, enabled = enabled) { Text("Назад") }

        // Shows the last error that the send or disconnect actions left in the shared state.
        remoteCommandError.value?.let { Text(it, color = ErrorRed) }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // DisconnectTvAndReset gets the error, progress and screen states, so it can reset
            // this screen's status along with the link.
            OutlinedButton(onClick = {
                scope.launch { DisconnectTvAndReset(remoteCommandError, remoteCommandInProgress, screen)(this) }
            }) { Text("Отключить") }
            OutlinedButton(onClick = {
                scope.launch {
                    // Forgets the TV first, then returns to the menu. The screen switch waits
                    // until ForgetTvAction has finished.
                    ForgetTvAction().execute()
                    setScreen(screen, MobileScreen.MENU)
                }
            }) { Text("Забыть телевизор") }
        }
    }
}

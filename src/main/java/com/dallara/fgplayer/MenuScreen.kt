/*
 * Draws the TV main menu: a blurred season backdrop, a row of action cards, a season row or grid,
 * and slide-in panels for episodes, settings, recent episodes and phone pairing, plus a
 * short-lived hint after a setting changes. Which panel is open is held in local remembered flags.
 * The caller owns the season, the episode and every setting, and hears of each choice through
 * callbacks. Remote keys on the episode panel move focusedEpisode, which feeds a conflated channel
 * that a long-running effect turns into animated scrolls. Delayed effects move focus back to the
 * button that opened a panel once it closes, and others preload cover images around the current
 * season and episode.
 */
package com.dallara.fgplayer

import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

@Composable
fun MenuScreen(
    imageLoader: ImageLoader,
    season: Int,
    episode: Int,
    episodes: Map<Int, Int>,
    autoplay: Boolean,
    maxSeason: Int,
    randomMode: Boolean,
    watchProgress: WatchProgress,
    onClearProgress: () -> Unit,
    episodeViewMode: EpisodeViewMode,
    onEpisodeViewModeToggle: () -> Unit,
    getEpisodeProgress: (Int, Int) -> Float?,
    recentEpisodes: List<RecentEpisode>,
    onRecentSelect: (Int, Int) -> Unit,
    hasProgress: Boolean,
    onContinueWatch: () -> Unit,
    onSeasonSelect: (Int) -> Unit,
    onEpisodeSelect: (Int) -> Unit,
    onAutoplayToggle: () -> Unit,
    epTitle: (Int, Int) -> String,
    onRandomToggle: () -> Unit,
    onRandomPlay: () -> Unit
) {
    // Episodes can stay open beneath settings, which the Menu key can open from inside the episode
    // panel. For that reason the BackHandler below closes the other panels before it closes
    // episodes.
    var showEpisodes by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showRecent by remember { mutableStateOf(false) }
    var showPhonePairing by remember { mutableStateOf(false) }
    // Set the first time the pairing dialog opens. It keeps the phone-button focus restore from
    // firing on first composition, when showPhonePairing already starts false.
    var phonePairingOpenedOnce by remember { mutableStateOf(false) }
    // The paired device's name labels the phone card. A null device shows the connect prompt
    // instead.
    val pairedRemoteDevice by RemoteControlRuntime.pairedRemoteDevice.collectAsState()
    // 1-based number of the highlighted episode in the open panel. Arrow keys and tile focus both
    // write it, the producer effect reads it to scroll, and tiles compare against it to draw the
    // selection.
    var focusedEpisode by remember { mutableIntStateOf(1) }
    // The season whose cover is drawn behind the menu. It is seeded from season only on first
    // composition. After that it follows focus across season tiles, so the backdrop changes before
    // a season is picked.
    var backgroundSeason by remember { mutableIntStateOf(season) }
    // The hint text plus a counter. Bumping the counter restarts the 1200 ms clear effect even
    // when the same text is shown twice in a row.
    var menuHint by remember { mutableStateOf<String?>(null) }
    var menuHintNonce by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    val firstSeasonFocusRequester = remember { FocusRequester() }
    val menuFocusRequester = remember { FocusRequester() }
    val episodePanelFocusRequester = remember { FocusRequester() }
    val settingsButtonFocusRequester = remember { FocusRequester() }
    val recentButtonFocusRequester = remember { FocusRequester() }
    val phoneButtonFocusRequester = remember { FocusRequester() }

    // The row and grid states for episodes are kept separately. Only the one matching
    // episodeViewMode is attached to a list and scrolled by the effects.
    val seasonListState = rememberLazyListState()
    val episodeListState = rememberLazyListState()
    val episodeGridState = rememberLazyGridState()
    // Очередь индексов для прокрутки панели серий: держит только последний запрос
    val scrollJobs = remember(showEpisodes, season, episodeViewMode) { Channel<Int>(Channel.CONFLATED) }

    // These record the uptime and native key code of each key-down that the episode panel's
    // preview handler sees.
    var lastEpisodeNavAt by remember { mutableLongStateOf(0L) }
    var lastEpisodeNavKeyCode by remember { mutableIntStateOf(-1) }

    // Consumer side of scrollJobs. The effect is keyed on the channel, which is recreated whenever
    // showEpisodes, season or view mode change, so the loop restarts with the current mode
    // captured. The offsets are in pixels. In the grid, the -40 applies only from index 4, the
    // second row of four. For example, focused episode 6 gives index 5 and a scroll with offset
    // -40, while index 0 scrolls flush.
    LaunchedEffect(scrollJobs) {
        // With the panel closed, this coroutine ends without reading. The channel is then dropped
        // by the next remember key change.
        if (!showEpisodes) return@LaunchedEffect
        for (targetIndex in scrollJobs) {
            if (episodeViewMode == EpisodeViewMode.ROW) {
                episodeListState.animateScrollToItem(targetIndex, if (targetIndex != 0) -80 else 0)
            } else {
                episodeGridState.animateScrollToItem(targetIndex, if (targetIndex >= 4) -40 else 0)
            }
        }
    }

    // Producer side: sends the 0-based index of the focused episode, clamped into the season. For
    // example, with 22 episodes and focusedEpisode 25 it sends 21. The coerceAtLeast(0) keeps the
    // upper bound from dropping below 0 when a season reports 0 episodes, since coerceIn rejects a
    // max below its min.
    LaunchedEffect(showEpisodes, season, focusedEpisode, episodeViewMode, scrollJobs) {
        if (!showEpisodes) return@LaunchedEffect
        val count = episodes[season] ?: 1
        scrollJobs.trySend((focusedEpisode - 1).coerceIn(0, (count - 1).coerceAtLeast(0)))
    }

    // Enqueues a request only to warm the loader's cache. The result is not displayed or kept.
    fun preloadImage(loader: ImageLoader, context: Context, url: String) {
        loader.enqueue(ImageRequest.Builder(context).data(url).build())
    }

    // Warms episode covers from episode-2 to episode+4, clamped to [1, count]. Episode 1 of 20
    // loads 1..5, and episode 19 loads 17..20. If the episode number is past the season's count,
    // the range is empty and nothing is loaded.
    LaunchedEffect(season, episode) {
        val count = episodes[season] ?: 1
        val start = (episode - 2).coerceAtLeast(1)
        val end = (episode + 4).coerceAtMost(count)
        for (ep in start..end) {
            preloadImage(imageLoader, context, "https://media.example/static/covers/episodes/$season-$ep.jpg")
        }
    }
    // Warms the backdrop season and its neighbours. At the edges, prev or next equals
    // backgroundSeason, so the same URL is enqueued twice. For example, season 1 gives prev 1.
    LaunchedEffect(backgroundSeason) {
        val prev = (backgroundSeason - 1).coerceAtLeast(1)
        val next = (backgroundSeason + 1).coerceAtMost(maxSeason)
        preloadImage(imageLoader, context, "https://media.example/static/covers/seasons/$prev.jpg")
        preloadImage(imageLoader, context, "https://media.example/static/covers/seasons/$backgroundSeason.jpg")
        preloadImage(imageLoader, context, "https://media.example/static/covers/seasons/$next.jpg")
    }

    // This handler is enabled only while some panel is open; otherwise Back falls through to outer
    // handlers. Each press closes one layer, in the order pairing, settings, recent, then
    // episodes.
    BackHandler(showEpisodes || showSettings || showRecent || showPhonePairing) {
        if (showPhonePairing) {
            showPhonePairing = false
            return@BackHandler
        }
        if (showSettings) {
            showSettings = false
            return@BackHandler
        }
        if (showRecent) {
            showRecent = false
            return@BackHandler
        }
        showEpisodes = false
    }

    // This also runs on first composition, because showSettings starts false. runCatching absorbs
    // the exception requestFocus throws when the settings button's requester is not attached.
    LaunchedEffect(showSettings) {
        if (showSettings) return@LaunchedEffect
        delay(180)
        runCatching { settingsButtonFocusRequester.requestFocus() }
    }

    // Same restore for the recent button. Like the settings effect, it runs on first composition
    // too.
    LaunchedEffect(showRecent) {
        if (showRecent) return@LaunchedEffect
        delay(180)
        runCatching { recentButtonFocusRequester.requestFocus() }
    }

    // Unlike the two effects above, this restore only happens after the dialog has actually been
    // opened once.
    LaunchedEffect(showPhonePairing) {
        if (showPhonePairing) {
            phonePairingOpenedOnce = true
            return@LaunchedEffect
        }
        if (phonePairingOpenedOnce) {
            delay(180)
            runCatching { phoneButtonFocusRequester.requestFocus() }
        }
    }

    // Local helper shared by the settings callbacks. It sets the text, then bumps the counter so
    // the clear effect restarts.
    fun showMenuHint(message: String) {
        menuHint = message
        menuHintNonce += 1
    }

    // Keyed on the counter, so a new hint cancels the pending clear of the previous one. On first
    // composition the counter is 0 and the hint is null, so nothing happens.
    LaunchedEffect(menuHintNonce) {
        if (menuHint != null) {
            delay(1200)
            menuHint = null
        }
    }

    // At startup this runs after the 180 ms focus restores above (250 + 80 ms), so the first
    // season tile ends up focused. The early return keeps focus inside the settings panel when
    // episodes close while settings are open. The seasons row is scrolled to the current season
    // before focusing, but only in ROW mode. maxSeason restarts it when the catalog's tiles arrive.
    LaunchedEffect(showEpisodes, season, episodeViewMode, maxSeason) {
        delay(250)
        if (!showEpisodes) {
            if (showSettings) return@LaunchedEffect
            if (episodeViewMode == EpisodeViewMode.ROW) {
                seasonListState.scrollToItem((season - 1).coerceAtLeast(0))
            }
            delay(80)
            runCatching { firstSeasonFocusRequester.requestFocus() }
        } else {
            // Carries the playing episode number into the opened season, clamped to its count. For
            // example, with episode 18 playing, opening a 13-episode season focuses episode 13.
            // Writing focusedEpisode also wakes the producer effect, which queues an animated
            // scroll on top of the jump below.
            val count = episodes[season] ?: 1
            focusedEpisode = episode.coerceIn(1, count)
            if (episodeViewMode == EpisodeViewMode.ROW) {
                episodeListState.scrollToItem((focusedEpisode - 1).coerceAtLeast(0))
            } else {
                episodeGridState.scrollToItem((focusedEpisode - 1).coerceAtLeast(0))
            }
            // Focus moves to the panel only after the list has jumped to the focused tile.
            delay(120)
            runCatching { episodePanelFocusRequester.requestFocus() }
        }
    }

    // While episodes are shown, the top section moves up 210 dp and dims to 0.18 alpha, leaving
    // the lower area to the episode panel.
    val topOffset by animateDpAsState(
        if (showEpisodes) (-210).dp else 0.dp,
        label = "topOffset"
    )

    val topAlpha by animateFloatAsState(
        if (showEpisodes) 0.18f else 1f,
        label = "topAlpha"
    )

    // onKeyEvent sees only keys that focused children did not consume. The episode panel's handler
    // returns false for Menu, so Menu still reaches here and can open settings over the episodes.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(menuFocusRequester)
            .background(Brush.verticalGradient(listOf(Color(0xFF101827), Color(0xFF05070B))))
            .onKeyEvent { event ->
                // Кнопка «Меню» пульта открывает/закрывает настройки, если не открыта другая панель
                if (event.type == KeyEventType.KeyDown && event.key == Key.Menu && !showRecent && !showPhonePairing) {
                    showSettings = !showSettings
                    true
                } else {
                    false
                }
            }
            .focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        // Cross-fades covers over 450 ms whenever backgroundSeason changes. The lambda parameter
        // shadows the outer season inside this block.
        AnimatedContent(
            targetState = backgroundSeason,
            transitionSpec = { fadeIn(tween(450)) togetherWith fadeOut(tween(450)) },
            label = "seasonBackgroundFade"
        ) { season ->
            AsyncImage(
                model = "https://media.example/static/covers/seasons/$season.jpg",
                contentDescription = null,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize().blur(15.dp),
                contentScale = ContentScale.Crop
            )
        }

        // A dark vertical gradient laid over the blurred cover, getting denser toward the bottom.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color(0x6605070B), Color(0xAA05070B), Color(0xDD05070B)))
            )
        )

        Column(
            Modifier
                .fillMaxWidth()
                .offset(y = topOffset)
                .graphicsLayer { this.alpha = topAlpha }
                .padding(42.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("FAMILY GUY", color = Color.White, fontSize = 44.sp)
                Spacer(Modifier.width(20.dp))
                // Uses 0 as the count when the season is missing from the map, while the episode
                // lists fall back to 1.
                Text(
                    text = if (showEpisodes) "Сезон $season · ${episodes[season] ?: 0} серий" else "Выбери сезон",
                    color = Color(0xFF87D1F3), fontSize = 22.sp
                )
            }
            Spacer(Modifier.height(28.dp))

            // Строка кнопок действий
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The continue card appears only when the saved position is over 5,000 ms. For
                // example, 4,999 ms hides it and 5,001 ms shows it.
                if (watchProgress.positionMs > 5_000) {
                    MenuActionCard(
                        Icons.Default.PlayArrow,
                        "${episodeCompactLabel(watchProgress.season, watchProgress.episode)} · ${formatTime(watchProgress.positionMs)}",
                        false,
                        false,
                        Modifier.width(230.dp),
                        onContinueWatch
                    )
                }

                MenuActionCard(
                    Icons.Default.Casino,
                    "Случайная",
                    false,
                    false,
                    Modifier.width(190.dp),
                    onRandomPlay
                )

                // Shows as selected while the pairing dialog is open. Its focus requester is the
                // target of the restore effect after the dialog closes.
                MenuActionCard(
                    Icons.Default.PhoneAndroid,
                    pairedRemoteDevice?.deviceName?.let { "Телефон: $it" } ?: "Подключить телефон",
                    showPhonePairing,
                    false,
                    Modifier
                        .width(260.dp)
                        .focusRequester(phoneButtonFocusRequester),
                    { showPhonePairing = true }
                )

                // The recent and settings buttons carry the requesters that the delayed
                // focus-restore effects target.
                MenuIconCard(Icons.Default.History, selected = showRecent, onClick = { showRecent = true }, modifier = Modifier.focusRequester(recentButtonFocusRequester))

                MenuIconCard(Icons.Default.Settings, selected = showSettings, onClick = { showSettings = true }, modifier = Modifier.focusRequester(settingsButtonFocusRequester))
            }

            Spacer(Modifier.height(34.dp))
            Text("Сезоны", color = Color(0xFF9CA3AF), fontSize = 20.sp)
            Spacer(Modifier.height(12.dp))

            // The season layout follows episodeViewMode too. The row uses seasonListState, which
            // the startup effect scrolls. The five-column grid has no remembered state, so it is
            // never scrolled by code.
            if (episodeViewMode == EpisodeViewMode.ROW) {
                LazyRow(state = seasonListState, horizontalArrangement = Arrangement.spacedBy(18.dp), modifier = Modifier) {
                    // While episodes are open, the highlight follows backgroundSeason, which a
                    // click sets to the opened season. Otherwise it marks the playing season. Only
                    // tile 1 carries firstSeasonFocusRequester. A click opens episodes and reports
                    // the season.
                    items((1..maxSeason).toList()) { index ->
                        val isFocusedByPlayback = !showEpisodes && index == season
                        SeasonTile(
                            imageLoader = imageLoader,
                            number = index,
                            selected = if (showEpisodes) index == backgroundSeason else isFocusedByPlayback,
                            focusRequester = if (index == 1) firstSeasonFocusRequester else null,
                            onClick = {
                                showEpisodes = true; backgroundSeason = index; onSeasonSelect(index)
                            },
                            onFocus = { backgroundSeason = index }
                        )
                    }
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(5),
                    modifier = Modifier.fillMaxWidth().height(520.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Same tiles as the row, fixed at 180 dp wide in five columns.
                    items((1..maxSeason).toList()) { index ->
                        val isFocusedByPlayback = !showEpisodes && index == season
                        SeasonTile(
                            imageLoader = imageLoader,
                            number = index,
                            selected = if (showEpisodes) index == backgroundSeason else isFocusedByPlayback,
                            focusRequester = if (index == 1) firstSeasonFocusRequester else null,
                            modifier = Modifier.width(180.dp),
                            onClick = {
                                showEpisodes = true; backgroundSeason = index; onSeasonSelect(index)
                            },
                            onFocus = { backgroundSeason = index }
                        )
                    }
                }
            }
        }

        // Whenever any panel is open, a full-size, transparent, focusable box is placed above the
        // menu content, because it is drawn after it.
        val hasOverlay = showEpisodes || showSettings || showRecent || showPhonePairing
        AnimatedVisibility(
            visible = hasOverlay,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Transparent)
                    .focusable()
            )
        }

        // The episode panel sits at the bottom and slides in from half its own height.
        AnimatedVisibility(
            visible = showEpisodes,
            enter = fadeIn() + slideInVertically { it / 2 },
            exit = fadeOut() + slideOutVertically { it / 2 },
            modifier = Modifier.align(Alignment.BottomStart).padding(start = 42.dp, end = 42.dp, bottom = 42.dp)
        ) {
            // Because this is a preview handler, it gets arrow keys before the tiles, and
            // returning true stops default focus movement. The highlight is therefore driven by
            // focusedEpisode rather than by tile focus. Key-up and unhandled keys return false and
            // pass on.
            Column(
                Modifier
                    .focusRequester(episodePanelFocusRequester)
                    .focusable()
                    .onPreviewKeyEvent { event ->
                        // Навигация пультом по сериям: фокус двигается через focusedEpisode
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Count falls back to 1, so a missing season still allows episode 1.
                        val count = episodes[season] ?: 1
                        lastEpisodeNavAt = SystemClock.uptimeMillis()
                        lastEpisodeNavKeyCode = event.nativeKeyEvent.keyCode
                        when (event.key) {
                            Key.DirectionLeft -> {
                                // Left and Right step one episode, clamped to [1, count]. For
                                // example, at episode 1, Left stays at 1.
                                focusedEpisode = (focusedEpisode - 1).coerceAtLeast(1)
                                true
                            }
                            Key.DirectionRight -> {
                                focusedEpisode = (focusedEpisode + 1).coerceAtMost(count)
                                true
                            }
                            Key.DirectionUp -> {
                                // The step of 4 matches the four-column episode grid below. Up
                                // closes the panel in row mode or from the grid's first row;
                                // otherwise it moves up a row. For example, 7 becomes 3, while 3
                                // closes the panel.
                                if (episodeViewMode == EpisodeViewMode.ROW || focusedEpisode <= 4) {
                                    showEpisodes = false
                                } else {
                                    focusedEpisode -= 4
                                }
                                true
                            }
                            Key.DirectionDown -> {
                                // Down is consumed but does nothing in row mode. In the grid it
                                // moves down a row, clamped to the last episode. For example, with
                                // 22 episodes, 20 becomes 22.
                                if (episodeViewMode != EpisodeViewMode.ROW) {
                                    focusedEpisode = (focusedEpisode + 4).coerceAtMost(count)
                                }
                                true
                            }
                            // Center and Enter play the highlighted episode through
                            // onEpisodeSelect.
                            Key.DirectionCenter, Key.Enter -> {
                                onEpisodeSelect(focusedEpisode)
                                true
                            }
                            else -> false
                        }
                    }
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Серии сезона $season", color = Color.White, fontSize = 28.sp)
                    Spacer(Modifier.width(14.dp))
                    Text("Back/↑ — к сезонам", color = Color(0xFF6B7280), fontSize = 16.sp)
                }
                Spacer(Modifier.height(18.dp))

                if (episodeViewMode == EpisodeViewMode.ROW) {
                    LazyRow(
                        state = episodeListState,
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        contentPadding = PaddingValues(vertical = 8.dp),
                        modifier = Modifier.height(344.dp)
                    ) {
                        // Row items are keyed by episode number; the grid items below are not
                        // keyed.
                        items((1..(episodes[season] ?: 1)).toList(), key = { it }) { ep ->
                            EpisodeTile(
                                imageLoader = imageLoader,
                                season = season,
                                number = ep,
                                title = epTitle(season, ep),
                                selected = ep == focusedEpisode,
                                progress = getEpisodeProgress(season, ep),
                                focusRequester = null,
                                onClick = { onEpisodeSelect(ep) },
                                onFocus = { focusedEpisode = ep }
                            )
                        }
                    }
                } else {
                    // Four fixed columns, matching the ±4 steps in the key handler and the index-4
                    // offset rule in the scroll consumer.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier.fillMaxWidth().height(430.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        state = episodeGridState
                    ) {
                        items((1..(episodes[season] ?: 1)).toList()) { ep ->
                            EpisodeTile(
                                imageLoader = imageLoader,
                                season = season,
                                number = ep,
                                title = epTitle(season, ep),
                                selected = ep == focusedEpisode,
                                progress = getEpisodeProgress(season, ep),
                                focusRequester = null,
                                onClick = { onEpisodeSelect(ep) },
                                onFocus = { focusedEpisode = ep }
                            )
                        }
                    }
                }
            }
        }

        // The centered pairing dialog scales in from 0.94. Dismissing it clears the flag, which
        // starts the phone-button focus restore.
        AnimatedVisibility(
            visible = showPhonePairing,
            enter = fadeIn() + scaleIn(initialScale = 0.94f),
            exit = fadeOut() + scaleOut(targetScale = 0.94f),
            modifier = Modifier.align(Alignment.Center)
        ) {
            TvPairingDialog(onDismiss = { showPhonePairing = false })
        }

        AnimatedVisibility(
            visible = showSettings,
            enter = fadeIn() + slideInHorizontally { it },
            exit = fadeOut() + slideOutHorizontally { it },
            modifier = Modifier.align(Alignment.CenterEnd)
        ) {
            // Each toggle first calls the caller's handler, then builds its hint from the value
            // captured before the toggle, so the text names the new state. For example, with
            // autoplay true, pressing the toggle shows "Автопереход выключен".
            SettingsPanel(
                autoplay = autoplay,
                randomMode = randomMode,
                hasProgress = hasProgress,
                onAutoplayToggle = {
                    onAutoplayToggle()
                    val message = if (autoplay) "Автопереход выключен" else "Автопереход включён"
                    showMenuHint(message)
                },
                episodeViewMode = episodeViewMode,
                onEpisodeViewModeToggle = {
                    onEpisodeViewModeToggle()
                    val message = if (episodeViewMode == EpisodeViewMode.ROW) "Вид каталога: сетка" else "Вид каталога: лента"
                    showMenuHint(message)
                },
                onRandomToggle = {
                    onRandomToggle()
                    val message = if (randomMode) "После серии: по порядку" else "После серии: случайно"
                    showMenuHint(message)
                },
                onClearProgress = {
                    onClearProgress()
                    showMenuHint("Продолжить просмотр сброшено")
                },
                onClose = { showSettings = false }
            )
        }

        AnimatedVisibility(
            visible = showRecent,
            enter = fadeIn() + slideInHorizontally { it },
            exit = fadeOut() + slideOutHorizontally { it },
            modifier = Modifier.align(Alignment.CenterEnd)
        ) {
            // Choosing a recent episode closes the panel before handing the season and episode to
            // the caller.
            RecentPanel(
                imageLoader = imageLoader, episodes = recentEpisodes, epTitle = epTitle,
                onSelect = { s, e -> showRecent = false; onRecentSelect(s, e) },
                onClose = { showRecent = false }
            )
        }

        // A toast near the top centre, shown while a hint is set.
        AnimatedVisibility(
            visible = menuHint != null,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 36.dp),
            enter = fadeIn() + slideInVertically { -30 },
            exit = fadeOut() + slideOutVertically { -30 }
        ) {
            Box(
                modifier = Modifier
                    .background(Color(0xEE111827), RoundedCornerShape(24.dp))
                    .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(24.dp))
                    .padding(horizontal = 26.dp, vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // During the exit animation menuHint is already null, so orEmpty renders an empty
                // string instead of failing.
                Text(menuHint.orEmpty(), color = Color.White, fontSize = 20.sp)
            }
        }
    }
}

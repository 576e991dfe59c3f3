/*
 * Starts the app: it opens the "fgplayer" preferences and an image loader, checks whether the
 * device is in television UI mode, and starts the matching side of RemoteControlRuntime before any
 * UI is set. The catalog is loaded off the main thread into three remembered maps keyed by season:
 * episode counts, titles and descriptions. Watch progress and the recent list are read from
 * preferences once and handed down as MutableState, so the screens can change them in place. On a
 * TV, TvApp chooses between MenuScreen and PlayerScreen and works out the next episode, with a
 * short transition card between them. On a phone, MobileApp takes over; onDestroy shuts the
 * runtime down.
 */
package com.dallara.fgplayer

import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// ===== [APP] Старт: каталог, состояние, ТВ или телефон =====
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("fgplayer", MODE_PRIVATE)
        val imageLoader = createImageLoader(this)
        // The type bits are masked out first, so only the device type decides. A TV in night mode
        // still matches, because the night bits lie outside UI_MODE_TYPE_MASK.
        val tv = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        // The runtime side is chosen once in onCreate, and onDestroy below pairs each start with
        // one shutdown.
        if (tv) RemoteControlRuntime.startTv(this) else RemoteControlRuntime.startPhone(this)
        setContent {
            // Maps season number to episode count. It stays empty until the background load below
            // sets it, so both layouts first render with no catalog.
            val episodesState = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
            val titles = remember { mutableStateOf<Map<Int, Map<Int, String>>>(emptyMap()) }
            val descriptions = remember { mutableStateOf<Map<Int, Map<Int, String>>>(emptyMap()) }
            val watchProgressState = remember { mutableStateOf(loadWatchProgress(prefs)) }
            val recentEpisodesState = remember { mutableStateOf(loadRecentEpisodes(prefs)) }
            // Keyed on Unit, so the catalog loads once when this content is first composed and not
            // on each recomposition. Both fetches run in order on Dispatchers.IO.
            LaunchedEffect(Unit) {
                withContext(Dispatchers.IO) {
                    val seasons = fetchSeasons(prefs)
                    val (t, d) = fetchEpisodes(prefs)
                    titles.value = t
                    descriptions.value = d
                    // The episode counts are written after titles and descriptions, so a screen
                    // that sees a non-empty catalog already has its titles.
                    episodesState.value = seasons
                }
            }
            // Falls back to "Серия N", as fetchEpisodes does for an episode without a title.
            val epTitle = { s: Int, e: Int -> titles.value[s]?.get(e) ?: "Серия $e" }
            // Both layouts sit in a dark Material theme. MobileApp nests its own dark scheme with
            // an accent primary inside this one.
            MaterialTheme(colorScheme = darkColorScheme()) {
                if (tv) {
                    // TvApp receives episodesState itself and hands it on to
                    // RemoteCommandCollector, along with the descriptions that only the TV player
                    // shows. MobileApp gets the current map and recomposes when it changes.
                    TvApp(prefs, imageLoader, episodesState, epTitle, descriptions.value, watchProgressState, recentEpisodesState)
                } else {
                    MobileApp(prefs, imageLoader, episodesState.value, epTitle, watchProgressState, recentEpisodesState)
                }
            }
        }
    }

    /**
     * The runtime is shut down before the activity's own teardown runs.
     */
    override fun onDestroy() {
        RemoteControlRuntime.shutdown()
        super.onDestroy()
    }
}

/**
 * Root of the TV layout. The season and episode come from preferences, and remote commands from
 * RemoteControlRuntime.tvCommands are collected for as long as this is composed. Opening an
 * episode goes through openPlayerWithTransition, which receives the transition states. Whenever
 * transitionVisibleState turns true, the effect below keeps the card up for 1.2 s and then swaps
 * it for the player.
 */
@Composable
private fun TvApp(
    prefs: SharedPreferences,
    imageLoader: ImageLoader,
    episodesState: MutableState<Map<Int, Int>>,
    epTitle: (Int, Int) -> String,
    descriptions: Map<Int, Map<Int, String>>,
    watchProgressState: MutableState<WatchProgress?>,
    recentEpisodesState: MutableState<List<RecentEpisode>>
) {
    // Season 1 and episode 1 are used when nothing is stored. onSeasonSelect writes the season
    // back as soon as it changes.
    val seasonState = remember { mutableIntStateOf(prefs.getInt("season", 1)) }
    val episodeState = remember { mutableIntStateOf(prefs.getInt("episode", 1)) }
    // These transition states name the episode on the card. They are kept apart from seasonState
    // and episodeState.
    val transitionSeasonState = remember { mutableIntStateOf(1) }
    val transitionEpisodeState = remember { mutableIntStateOf(1) }
    val transitionVisibleState = remember { mutableStateOf(false) }
    val playerOpen = remember { mutableStateOf(false) }
    val autoplay = remember { mutableStateOf(prefs.getBoolean("autoplay", true)) }
    val randomMode = remember { mutableStateOf(prefs.getBoolean("randomMode", false)) }
    // With no stored value the mode is ROW. valueOf throws on a stored string that is not an
    // EpisodeViewMode constant name.
    val episodeViewMode = remember {
        mutableStateOf(EpisodeViewMode.valueOf(prefs.getString("episodeViewMode", null) ?: EpisodeViewMode.ROW.name))
    }
    val episodes = episodesState.value
    val season = seasonState.intValue
    val episode = episodeState.intValue
    val recent = recentEpisodesState.value

    // Collects for as long as TvApp is composed. The collector gets the catalog, the progress
    // states and every state that open() passes to openPlayerWithTransition.
    LaunchedEffect(Unit) {
        RemoteControlRuntime.tvCommands.collect(
            RemoteCommandCollector(
                episodesState, recentEpisodesState, prefs, watchProgressState, transitionSeasonState,
                transitionEpisodeState, transitionVisibleState, seasonState, episodeState
            )
        )
    }
    // The transition card stays briefly, then the player takes over.
    LaunchedEffect(transitionVisibleState.value) {
        // The false written below changes the key again, which restarts this effect, and that run
        // does nothing. If the flag drops before 1.2 s, the running effect is cancelled and the
        // player stays closed.
        if (transitionVisibleState.value) {
            delay(1_200)
            playerOpen.value = true
            transitionVisibleState.value = false
        }
    }

    fun open(s: Int, e: Int) = openPlayerWithTransition(
        transitionSeasonState, transitionEpisodeState, transitionVisibleState, seasonState, episodeState, prefs, s, e
    )
    // Picks a season that has at least one episode, then an episode uniformly in 1..count. It
    // returns null when no season has episodes, as before the catalog loads. Seasons are equally
    // likely whatever their size: with {1→10, 2→2}, episode 2/1 has a 1/2 × 1/2 = 1/4 chance.
    fun randomEpisode(): Pair<Int, Int>? = episodes.filterValues { it > 0 }.entries.randomOrNull()
        ?.let { it.key to (1..it.value).random() }
    // Gives the share watched, taken from the recent list only. It returns null when the episode
    // is not listed or its duration is 0 or less. For example, 300 000 ms of 1 200 000 ms gives
    // 0.25.
    fun progressOf(s: Int, e: Int): Float? = recent.firstOrNull { it.season == s && it.episode == e }
        ?.takeIf { it.durationMs > 0L }?.let { (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) }
    fun saveProgress(s: Int, e: Int, pos: Long, dur: Long) =
        saveWatchProgress(prefs, watchProgressState, recentEpisodesState, s, e, pos, dur)
    // Flips the flag and stores the new value under key straight away. apply() writes the
    // preferences asynchronously.
    fun toggle(state: MutableState<Boolean>, key: String) {
        state.value = !state.value
        prefs.edit().putBoolean(key, state.value).apply()
    }

    // An opened episode resumes where it was left: the recent list holds the phone's point too
    // when RemoteCommandCollector took it.
    val startPositionMs = recent.firstOrNull { it.season == season && it.episode == episode }?.positionMs ?: 0L
    // The next episode in order: the next one in the season, then the next season's first, then
    // back to the start; in random mode one picked ahead so the card can show it.
    val randomNext = remember(season, episode, episodes) { randomEpisode() }
    // Sorted season numbers, used both for wrapping to the start and for maxSeason.
    val seasonsInOrder = episodes.keys.sorted()
    // Example with {1→3, 2→2}: at 1/3 the next is 2/1, and at 2/2 there is no later season, so it
    // wraps to 1/1. With an empty catalog, the last branch gives the current season with episode
    // 1.
    val next = when {
        randomMode.value && randomNext != null -> randomNext
        episode < (episodes[season] ?: 0) -> season to episode + 1
        else -> (seasonsInOrder.firstOrNull { it > season } ?: seasonsInOrder.firstOrNull() ?: season) to 1
    }

    // The player replaces the menu rather than stacking on it, so onBackToMenu brings MenuScreen
    // back from the same states.
    Box(Modifier.fillMaxSize().background(Color(0xFF05070B))) {
        if (playerOpen.value) {
            // Picks from the episode list and the next-episode action both go through open(), so
            // they show the transition card just like picks from the menu. A null progress reaches
            // the player as 0.
            PlayerScreen(
                imageLoader = imageLoader,
                season = season,
                episode = episode,
                episodeTitle = epTitle(season, episode),
                episodeDescription = descriptions[season]?.get(episode).orEmpty(),
                autoplay = autoplay.value,
                startPositionMs = startPositionMs,
                nextSeason = next.first,
                maxSeason = seasonsInOrder.lastOrNull() ?: 0,
                nextEpisodeNumber = next.second,
                nextEpisodeTitle = epTitle(next.first, next.second),
                onProgressSave = ::saveProgress,
                randomMode = randomMode.value,
                episodes = episodes,
                onBackToMenu = { playerOpen.value = false },
                onRandomToggle = { toggle(randomMode, "randomMode") },
                onAutoplayToggle = { toggle(autoplay, "autoplay") },
                epTitle = epTitle,
                watchedEpisodes = recent,
                getEpisodeProgress = { s, e -> progressOf(s, e) ?: 0f },
                onEpisodePick = ::open,
                onNextEpisode = { open(next.first, next.second) }
            )
        } else {
            // With nothing saved, watchProgress falls back to a zero entry for the current
            // episode, and hasProgress tells MenuScreen whether real progress exists.
            // onContinueWatch does nothing without saved progress, even when the recent list has
            // entries.
            MenuScreen(
                imageLoader = imageLoader,
                season = season,
                episode = episode,
                episodes = episodes,
                autoplay = autoplay.value,
                maxSeason = seasonsInOrder.lastOrNull() ?: 0,
                randomMode = randomMode.value,
                watchProgress = watchProgressState.value ?: WatchProgress(season, episode, 0L, 0L),
                onClearProgress = { clearWatchProgress(prefs, watchProgressState, recentEpisodesState) },
                episodeViewMode = episodeViewMode.value,
                onEpisodeViewModeToggle = {
                    episodeViewMode.value =
                        if (episodeViewMode.value == EpisodeViewMode.ROW) EpisodeViewMode.GRID else EpisodeViewMode.ROW
                    prefs.edit().putString("episodeViewMode", episodeViewMode.value.name).apply()
                },
                getEpisodeProgress = ::progressOf,
                recentEpisodes = recent,
                onRecentSelect = ::open,
                hasProgress = watchProgressState.value != null || recent.isNotEmpty(),
                onContinueWatch = { watchProgressState.value?.let { open(it.season, it.episode) } },
                onSeasonSelect = { s ->
                    seasonState.intValue = s
                    prefs.edit().putInt("season", s).apply()
                },
                onEpisodeSelect = { e -> open(season, e) },
                onAutoplayToggle = { toggle(autoplay, "autoplay") },
                epTitle = epTitle,
                onRandomToggle = { toggle(randomMode, "randomMode") },
                onRandomPlay = { randomEpisode()?.let { (s, e) -> open(s, e) } }
            )
        }

        // Drawn after the screen in the same Box, so the card sits on top of whichever screen is
        // showing.
        AnimatedVisibility(
            visible = transitionVisibleState.value,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Reads the transition states, not seasonState and episodeState, so the card names the
            // episode being opened.
            val s = transitionSeasonState.intValue
            val e = transitionEpisodeState.intValue
            Column(
                modifier = Modifier
                    .background(Color(0xEE111827), RoundedCornerShape(30.dp))
                    .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(30.dp))
                    .padding(horizontal = 42.dp, vertical = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(episodeLabel(s, e), color = Color(0xFF87D1F3), fontSize = 20.sp)
                Spacer(Modifier.height(8.dp))
                Text(epTitle(s, e), color = Color.White, fontSize = 30.sp)
            }
        }
    }
}

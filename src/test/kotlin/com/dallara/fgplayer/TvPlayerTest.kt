package com.dallara.fgplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.atomic.AtomicBoolean

/** The TV player: playing an episode from the menu with the D-pad, and the load-error card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvPlayerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()
    /**
     * The same preferences file the app saves settings and progress to, read directly by the
     * assertions.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("fgplayer", 0)

    /**
     * Depth-first search of the view tree for the first PlayerView; null if there is none.
     */
    private fun find(v: View): PlayerView? = v as? PlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    private val player: Player get() = find(activity.window.decorView)!!.player!!
    private fun pos() = player.currentPosition
    private fun playing(s: Int, e: Int) =
        find(activity.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri.toString().endsWith("s=$s&e=$e")
    private fun key(vararg codes: Int) = compose.press(activity, *codes)
    private fun right(n: Int) = repeat(n) { key(KEYCODE_DPAD_RIGHT) }
    private fun saved() = loadWatchProgress(prefs)?.positionMs
    /**
     * The loader is any indeterminate progress bar on screen.
     */
    private fun loaderShows() = compose.onAllNodes(
        SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
    ).fetchSemanticsNodes().isNotEmpty()

    private var writes: ObserverHandle? = null

    /**
     * Compose's own applier of snapshot writes runs on a dispatcher that a later test's fresh main
     * looper no longer serves, so key handlers' writes would wait for an unrelated recomposition:
     * writes are applied here on the main looper instead.
     */
    @Before fun applyWrites() {
        val main = Handler(Looper.getMainLooper())
        val queued = AtomicBoolean(false)
        writes = Snapshot.registerGlobalWriteObserver {
            // At most one post is pending however many writes arrive; the flag is cleared before
            // sending, so writes made while sending queue another.
            if (queued.compareAndSet(false, true)) main.post { queued.set(false); Snapshot.sendApplyNotifications() }
        }
    }

    @After fun close() {
        writes?.dispose()
        app.pause().stop().destroy()
    }

    /** Waits until episode [e] of season [s] is the player's, then gives the player its focus. */
    private fun awaitEpisode(s: Int, e: Int, maxMs: Long = 30_000) {
        compose.waitFor("S${s}E$e", maxMs) { playing(s, e) }
        compose.advance(300)
    }

    private fun awaitRunning() {
        // Over 1 s played means frames are really running, not just loaded.
        compose.waitFor("playback", 60_000) { pos() > 1_000 }
        compose.advance(300)
    }

    /** Starts the TV app and opens the episode from the menu: Enter on the season, Enter on the episode. */
    private fun play(s: Int, e: Int) {
        // A TV is never in touch mode (native graphics would start in it).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        app = startApp()
        // App time runs only with advance(): the countdowns keep to it.
        compose.mainClock.autoAdvance = false
        compose.waitForText("Сезон 2", 60_000)
        compose.advance(600)
        // From the first season tile, s − 1 Rights reach season s; the same holds below for
        // episodes.
        right(s - 1)
        key(KEYCODE_ENTER)
        compose.advance(600)
        right(e - 1)
        key(KEYCODE_ENTER)
        awaitEpisode(s, e)
    }

    @Test
    fun playsFromTheMenuAndTheControlsWork() {
        play(1, 1)
        awaitRunning()
        assertFalse(loaderShows())
        // Skip intro shows up to 29 s; Enter jumps there.
        assertTrue(compose.shows("Пропустить заставку"))
        key(KEYCODE_ENTER)
        // Skip intro seeks to exactly 29 s; the read may come up to a second later.
        assertTrue(pos() in 29_000L..29_999L)
        compose.advance(1_500)
        assertFalse(compose.shows("Пропустить заставку"))
        // The controls open on play/pause; each hint is left its 700 ms.
        key(KEYCODE_DPAD_DOWN)
        assertTrue(compose.shows("↑ — описание серии"))
        key(KEYCODE_ENTER)
        assertFalse(player.playWhenReady)
        compose.advance(700)
        key(KEYCODE_ENTER)
        assertTrue(player.playWhenReady && compose.shows("Воспроизведение"))
        compose.advance(700)
        var p = pos()
        key(KEYCODE_DPAD_LEFT, KEYCODE_ENTER)
        // Only 9 s are required, so time played between the two reads does not fail the check.
        assertTrue(pos() < p - 9_000 && compose.shows("-10 сек"))
        compose.advance(700)
        p = pos()
        key(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER)
        assertTrue(pos() > p + 9_000 && compose.shows("+10 сек"))
        compose.advance(700)
        // From +10 the next-episode control comes first, so two Rights reach random.
        key(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER)
        assertTrue(compose.shows("Рандом включён") && prefs.getBoolean("randomMode", false))
        compose.advance(700)
        key(KEYCODE_DPAD_RIGHT, KEYCODE_ENTER)
        assertTrue(compose.shows("Автопереход выключен") && !prefs.getBoolean("autoplay", true))
        key(KEYCODE_DPAD_RIGHT, KEYCODE_ENTER)
        compose.waitForText("Выбери сезон", 2_000)
    }

    /** Real text measuring on a narrow screen with large fonts: the stub's one sentence can scroll. */
    @Test @Config(qualifiers = "w400dp-h900dp-port-television", fontScale = 2f) @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun descriptionOpensAboveTheControlsAndDownScrollsIt() {
        val text = "В старый дом на окраине въезжает странный жилец"
        play(1, 1)
        // The first Up from the controls reaches the progress row only; the description needs a
        // second Up.
        key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP)
        assertFalse(compose.shows(text))
        key(KEYCODE_DPAD_UP)
        assertTrue(compose.shows(text))
        val range = {
            compose.onNode(
                SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and
                    hasAnyDescendant(hasText(text, substring = true)), useUnmergedTree = true
            ).fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange]
        }
        // The description starts at the top yet has room to scroll.
        assertTrue(range().value() == 0f && range().maxValue() > 0f)
        key(KEYCODE_DPAD_DOWN)
        compose.advance(500)
        assertTrue(range().value() > 0f && compose.shows(text))
    }

    @Test
    fun nextAndTheInPlayerCatalogPlayOtherEpisodes() {
        play(1, 1)
        key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER)
        compose.waitForText("Короткий ролик", 1_000)
        awaitEpisode(1, 2)
        // The catalog opens on the seasons row at the episode playing; seasons stop at 1.
        key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT)
        assertTrue(compose.shows("Серии сезона 1"))
        // Episodes stop at the season's 4.
        key(KEYCODE_DPAD_DOWN)
        right(3)
        key(KEYCODE_ENTER)
        compose.waitForText("Ключ от чердака", 1_000)
        awaitEpisode(1, 4)
        // Seasons stop at 3, whose 3 episodes cap the cursor's 4.
        key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        right(3)
        assertTrue(compose.shows("Серии сезона 3"))
        // The cursor's episode 4 is capped to season 3's last, 3, so Left lands on episode 2.
        key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_ENTER)
        compose.waitForText("Старый друг", 1_000)
        awaitEpisode(3, 2)
    }

    @Test
    fun autoNextCardCountsDown15sAndPlaysTheNext() {
        play(1, 1)
        awaitRunning()
        // Paused at 29 s, then seeks on the progress row: no card before the credits (80 s).
        key(KEYCODE_ENTER, KEYCODE_DPAD_DOWN, KEYCODE_ENTER, KEYCODE_DPAD_UP)
        // Each Right on the progress row is +10 s: 29 s + 5 × 10 = 79 s, just short of the 80 s
        // credits.
        right(5)
        compose.advance(500)
        assertFalse(compose.shows("через"))
        // A sixth step takes it to 89 s, into the credits.
        right(1)
        compose.waitForText("через 15 сек", 1_000)
        assertTrue(compose.shows("Короткий ролик"))
        // App time runs a little ahead of advance(): 11 s of it leave the card up, 4 s more end it.
        compose.advance(11_000)
        assertTrue(compose.shows("через") && playing(1, 1))
        awaitEpisode(1, 2, 4_000)
    }

    @Test
    fun backDismissesTheCardThenLeavesWithTheProgressSaved() {
        play(1, 1)
        awaitRunning()
        key(KEYCODE_ENTER)
        // Enter skips the intro to 29 s; six Rights of +10 s reach 89 s, past the 80 s credits.
        right(6)
        compose.waitForText("через", 1_000)
        key(KEYCODE_BACK)
        assertFalse(compose.shows("через"))
        // 16 s outlasts the 15 s countdown: with the card dismissed, the episode must not change.
        compose.advance(16_000)
        assertTrue(playing(1, 1) && !compose.shows("через"))
        val left = pos()
        key(KEYCODE_BACK)
        compose.waitForText("Выбери сезон", 2_000)
        // The point saved on leaving is at least where playback stood just before Back.
        assertTrue(saved()!! >= left)
        assertTrue(compose.shows("S1 · E1 · " + formatTime(saved()!!)))
    }

    @Test
    fun withAutoplayOffSkipCreditsPlaysTheNextAndShortEpisodesHaveNoCredits() {
        prefs.edit().putBoolean("autoplay", false).commit()
        play(1, 1)
        awaitRunning()
        key(KEYCODE_ENTER)
        right(6)
        compose.waitForText("Следующая серия", 1_000)
        assertFalse(compose.shows("через"))
        key(KEYCODE_ENTER)
        awaitEpisode(1, 2)
        // 20 s: under the 60 s that credits need.
        awaitRunning()
        assertFalse(compose.shows("Следующая серия"))
    }

    @Test
    fun progressIsSavedOnlyPast5sAndBeforeTheLast10s() {
        play(1, 1)
        compose.waitFor("a save") { saved() != null }
        assertTrue(saved()!! > 5_000)
        // Paused, then on the progress row 110 s on: into the last 10 s.
        key(KEYCODE_DPAD_DOWN, KEYCODE_ENTER, KEYCODE_DPAD_UP)
        // Eleven Rights are 110 s on from a paused point under 10 s, so the position falls between
        // 110 and 120 s.
        right(11)
        assertTrue(pos() in 110_001L..119_999L)
        compose.advance(4_000)
        // Four more seconds give any save time to run; the stored point stays the earlier one,
        // below 110 s.
        assertTrue(saved()!! < 110_000)
    }

    @Test
    fun loadErrorCardRetriesLeavesOrPlaysTheNextAfter5s() {
        play(2, 3)
        compose.waitForText("Серия не загрузилась")
        assertTrue(compose.shows("через 5 сек"))
        compose.advance(2_000)
        assertFalse(compose.shows("через 5 сек"))
        // Left stops at retry: the episode loads again, fails again, and the countdown starts anew.
        key(KEYCODE_DPAD_LEFT, KEYCODE_ENTER)
        // Retry shows the loader at once.
        assertTrue(loaderShows())
        compose.advance(1_000)
        assertFalse(compose.shows("Серия не загрузилась"))
        compose.waitForText("Серия не загрузилась", 15_000)
        assertTrue(compose.shows("через 5 сек"))
        // Right stops at the menu.
        right(3)
        key(KEYCODE_ENTER)
        compose.waitForText("Выбери сезон", 2_000)
        // Once more from the menu, now on season 2, episode 3; no key for 5 s: the next episode.
        compose.advance(600)
        key(KEYCODE_DPAD_RIGHT, KEYCODE_ENTER)
        compose.advance(600)
        key(KEYCODE_ENTER)
        compose.waitForText("Серия не загрузилась")
        // 3.5 s into the 5 s countdown the failed episode is still the player's; the next must
        // come within 3 s more.
        compose.advance(3_500)
        assertTrue(playing(2, 3))
        awaitEpisode(2, 4, 3_000)
        assertTrue(compose.shows("Гроза"))
    }

}
